package com.gardario.Music70s.radio;

/**
 * Bound to one AudioItem; a result is passed to the outer activity together with that item.
 */
final class Radio77116ResultListener implements com.gardario.Music70s.radio.ShoutcastInfoTask.ResultListener {

    final Radio77116 this$0;
    final AudioItem val$item;
    @Override
    public final void onResult(TrackMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }
    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the HTML in lastBadHtml; other errors are ignored.
        if(responseCode == -3 || responseCode == -1)
            this$0.lastBadHtml = html;
    }
    Radio77116ResultListener(Radio77116 outer, AudioItem audioitem) {
        this$0 = outer;
        val$item = audioitem;
    }
}
