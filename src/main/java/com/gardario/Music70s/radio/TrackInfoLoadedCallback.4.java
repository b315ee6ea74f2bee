package com.gardario.Music70s.radio;

final class TrackInfoLoadedCallback implements TrackInfoListener {
  final Radio77135 owner;
  final AudioItem item;
  TrackInfoLoadedCallback(Radio77135 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    Radio77135.access$5200(owner);
    owner.trackInfoTitle = item.title;
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      // Without info, artist, album and year become empty strings rather than null.
      owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio77135.access$5000(owner);
    // Every trackInfo field is set before showingTrackInfo and showDialog, so the dialog sees
    // complete values.
    owner.showingTrackInfo = true;
    Radio77135.access$5400(owner);
    owner.showDialog(2);
  }
}
