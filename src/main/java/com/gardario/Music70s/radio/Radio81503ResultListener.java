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
      // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
      // ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
