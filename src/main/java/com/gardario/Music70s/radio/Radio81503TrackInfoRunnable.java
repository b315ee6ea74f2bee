/*
 * Runnable that fills Radio81503's track-info fields from a single AudioItem and opens dialog 2,
 * using no lookup result.
 */
package com.gardario.Music70s.radio;

final class Radio81503TrackInfoRunnable implements Runnable {
   final Radio81503 radio;
   final AudioItem item;

   Radio81503TrackInfoRunnable(Radio81503 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback that opens the same track-info dialog as a successful lookup, with only title and
      // description filled.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      // Here prepareTrackInfoDialog runs before the fields are filled; Radio81503TrackInfoCallback
      // calls it only after refreshTrackInfoViews.
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The views are refreshed only once every field holds its new value, so no mix of old and
      // new details is shown.
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
