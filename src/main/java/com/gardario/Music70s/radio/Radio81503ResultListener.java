/*
 * Routes the outcome of a metadata lookup for one item: a result goes to showTrackInfo, and an
 * error's HTML is kept in lastBadHtml only for ERROR_NO_STATUS_PAGE and ERROR_NOT_STATUS.
 */
package com.gardario.Music70s.radio;

final class Radio81503ResultListener implements ShoutcastInfoTask.ResultListener {
   final Radio81503 radio;
   final AudioItem item;

   Radio81503ResultListener(Radio81503 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.radio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only the most recent matching HTML survives, since each match overwrites the field.
      if(errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
         this.radio.lastBadHtml = html;
      }

   }
}
