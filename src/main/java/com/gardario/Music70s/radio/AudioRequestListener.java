/*
 * Hands Shoutcast lookup results for one AudioItem back to Radio81504. Metadata goes to
 * showTrackInfo. Only the two status-page error codes record the reported URL in lastBadHtml; any
 * other error is ignored.
 */
package com.gardario.Music70s.radio;

final class AudioRequestListener implements ShoutcastInfoTask.ResultListener {
    final Radio81504 radio;
    final AudioItem item;
    AudioRequestListener(Radio81504 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only these two error codes keep the reported text.
        if (   status == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE
            || status == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            radio.lastBadHtml = url;
        }
    }
}
