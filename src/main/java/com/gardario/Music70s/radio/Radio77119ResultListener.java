package com.gardario.Music70s.radio;

/**
 * Passes stream metadata for the captured item back to the activity.
 */
final class Radio77119ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77119 this$0;
    final AudioItem val$item;

    Radio77119ResultListener(Radio77119 radio77119, AudioItem audioItem) {
        this.this$0 = radio77119;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String msg, int result) {
        // Only results -3 and -1 keep the message. All other results are ignored.
        if (result == -3 || result == -1) {
            this.this$0.lastBadHtml = msg;
        }
    }
}
