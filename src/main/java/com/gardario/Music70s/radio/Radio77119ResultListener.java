/*
 * Sends a Shoutcast lookup outcome to Radio77119. A result is shown through showTrackInfo with the
 * stored item. An error message is saved in lastBadHtml only for the two status-page codes.
 */
package com.gardario.Music70s.radio;

final class Radio77119ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77119 radio;
    final AudioItem item;

    Radio77119ResultListener(Radio77119 radio77119, AudioItem audioItem) {
        this.radio = radio77119;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.radio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String msg, int result) {
        if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            this.radio.lastBadHtml = msg;
        }
    }
}
