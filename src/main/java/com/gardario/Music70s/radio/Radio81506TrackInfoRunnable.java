/*
 * Shows dialog 2 for one item without looked-up data, so only trackInfoTitle and
 * trackInfoDescription get values, both from the item.
 */
package com.gardario.Music70s.radio;

final class Radio81506TrackInfoRunnable
   implements Runnable {
   final Radio81506 radio;
   final AudioItem item;

   Radio81506TrackInfoRunnable(Radio81506 radio81506, AudioItem audioitem) {
      this.radio = radio81506;
      this.item = audioitem;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      // In this path prepareTrackInfoDialog() runs right after clearTrackInfo(), before any field
      // is assigned.
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
