package com.gardario.Music70s.radio;

final class FallbackInfoRunnable implements Runnable {
  final Radio77135 owner;
  final AudioItem item;
  FallbackInfoRunnable(Radio77135 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio77135.access$5200(owner);
    Radio77135.access$5400(owner);
    owner.trackInfoTitle = item.title;
    // Same fields as a track-info result with no info: title and description from the item,
    // everything else blank.
    owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio77135.access$5000(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
};
