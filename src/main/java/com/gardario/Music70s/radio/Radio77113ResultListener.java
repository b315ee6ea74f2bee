/*
 * Passes a ShoutcastInfoTask outcome to Radio77113. A result goes to showTrackInfo with the stored
 * item. An error keeps its message in lastBadHtml only for the two status-page codes.
 */
package com.gardario.Music70s.radio;

final class Radio77113ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77113 radio;
    final AudioItem item;

    Radio77113ResultListener(Radio77113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String msg, int status) {
        if (status == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || status == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            radio.lastBadHtml = msg;
        }
    }
}
