package com.gardario.Music70s.radio;

/**
 * Forwards a stream-info result for one item to the radio. Only some errors are kept.
 */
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
    public final void onError(String metadata, int status) {
        // Only these two error codes keep the reported text.
        if (   status == -3
            || status == -1) {
            // The text is stored for later use. The radio is not otherwise told about the error.
            radio.lastBadHtml = metadata;
        }
    }
}
