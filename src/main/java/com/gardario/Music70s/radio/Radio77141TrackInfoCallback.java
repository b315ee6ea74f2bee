/*
 * Runs when a TrackInfo lookup ends for an AudioItem on Radio77141. It removes dialog 3, resets
 * and refills the track-info fields, refreshes the views and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77141TrackInfoCallback implements TrackInfoListener {
  
  final Radio77141 owner;
  final AudioItem item;
  
  Radio77141TrackInfoCallback(Radio77141 radio, AudioItem item) {
    owner = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo track) {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null track gives empty artist, album and year so the views show blanks; title and
    // description always come from the item.
    if (track != null) {
      owner.trackInfoArtist = track.artist;
      owner.trackInfoAlbum = track.album;
      owner.trackInfoYear = track.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    // showingTrackInfo is set before the dialog is prepared and shown, so the flag is already true
    // when dialog 2 opens.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
