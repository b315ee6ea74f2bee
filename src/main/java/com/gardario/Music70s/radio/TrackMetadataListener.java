/*
 * Handles ShoutcastInfoTask results for one AudioItem: metadata goes to showTrackInfo on the
 * radio, while an error records the raw response only for the two status-page error codes and is
 * otherwise ignored.
 */
package com.gardario.Music70s.radio;

final class  TrackMetadataListener implements ShoutcastInfoTask.ResultListener {
    final Radio77110 radio;
    final AudioItem item;

    TrackMetadataListener(Radio77110 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        radio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String rawResponse, int errorCode) {
        if (
                errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE
                || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            radio.lastBadHtml = rawResponse;
        }
    }
}
