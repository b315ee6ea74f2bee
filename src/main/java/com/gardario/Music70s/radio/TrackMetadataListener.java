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
        // Only error codes -1 and -3 keep the raw response in lastBadHtml; other failures are
        // ignored.
        if (
                errorCode == -3
                || errorCode == -1) {
            radio.lastBadHtml = rawResponse;
        }
    }
}
