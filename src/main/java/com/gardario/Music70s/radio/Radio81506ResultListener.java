/*
 * A successful lookup is passed straight to showTrackInfo with the held item, and errors only
 * update lastBadHtml.
 */
package com.gardario.Music70s.radio;

/**
 * Handles the results of a track metadata lookup for an AudioItem.
 */
final class Radio81506ResultListener
   implements ShoutcastInfoTask.ResultListener {
   final Radio81506 radio;
   final AudioItem item;

   Radio81506ResultListener(Radio81506 radio81506, AudioItem audioitem) {
      this.radio = radio81506;
      this.item = audioitem;
   }

   @Override
   public final void onResult(TrackMetadata trackmetadata) {
      this.radio.showTrackInfo(this.item, trackmetadata);
   }

   @Override
   public final void onError(String html, int error) {
      switch (error) {
         case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
         // Both status-page codes store the HTML and then fall through into default, which just
         // returns; every other code returns without touching lastBadHtml.
         case ShoutcastInfoTask.ERROR_NOT_STATUS: {
            this.radio.lastBadHtml = html;
         }
         default: {
            return;
         }
      }
   }
}
