/*
 * Opens dialog 2 on Radio77141 using only the item's own title and description. Artist, album,
 * year and shoutcast are set to empty strings, so no values from an earlier track remain.
 */
package com.gardario.Music70s.radio;

final class Radio77141TrackInfoRunnable implements Runnable {
  
  final Radio77141 owner;
  final AudioItem item;
  
  Radio77141TrackInfoRunnable(Radio77141 radio, AudioItem item) {
    owner = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Every field is assigned before the views are refreshed and dialog 2 is shown.
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
