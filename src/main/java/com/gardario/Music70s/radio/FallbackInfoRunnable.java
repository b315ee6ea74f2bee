/*
 * Shows track info for one AudioItem on its owner: removes dialog 3, resets the fields, fills only
 * title and description, then shows dialog 2.
 */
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
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Views refresh after every field is set, so they show this item's values.
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
};
