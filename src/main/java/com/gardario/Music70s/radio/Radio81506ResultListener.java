package com.gardario.Music70s.radio;

/**
 * Handles the results of a track metadata lookup for an AudioItem.
 */
final class Radio81506ResultListener
   implements ShoutcastInfoTask.ResultListener {
   final Radio81506 this$0;
   final AudioItem val$item;

   Radio81506ResultListener(Radio81506 radio81506, AudioItem audioitem) {
      this.this$0 = radio81506;
      this.val$item = audioitem;
   }

   @Override
   public final void onResult(TrackMetadata trackmetadata) {
      this.this$0.showTrackInfo(this.val$item, trackmetadata);
   }

   @Override
   public final void onError(String html, int error) {
      // Only error codes -3 and -1 keep the returned page in lastBadHtml; -1 then falls through to
      // the default return, and any other code is dropped.
      switch (error) {
         case -3:
         case -1: {
            this.this$0.lastBadHtml = html;
         }
         default: {
            return;
         }
      }
   }
}
