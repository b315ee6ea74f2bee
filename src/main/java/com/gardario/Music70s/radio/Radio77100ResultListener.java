/*
 * Passes a ShoutcastInfoTask result for one item to showTrackInfo; on error, only two status codes
 * save the text in the radio's lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77100ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77100 radio;
    final AudioItem item;

    Radio77100ResultListener(Radio77100 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        // Any other status is dropped without effect.
        if (status == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || status == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            this.radio.lastBadHtml = html;
        }
    }
}
