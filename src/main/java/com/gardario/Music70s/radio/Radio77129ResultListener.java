package com.gardario.Music70s.radio;

final class Radio77129ResultListener implements ShoutcastInfoTask.ResultListener {
    final AudioItem val$item;
    final Radio77129 this$0;

    Radio77129ResultListener(Radio77129 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String html, int metaint) {
        // Only codes -3 and -1 keep the html in lastBadHtml; any other code drops it.
        if (metaint == -3 || metaint == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
