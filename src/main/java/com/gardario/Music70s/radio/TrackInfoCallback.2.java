package com.gardario.Music70s.radio;

final class TrackInfoCallback implements StreamInfoTask2.ResultListener {
    final Radio77114 radio;
    final AudioItem item;

    TrackInfoCallback(Radio77114 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        radio.onTrackInfoRequestComplete(item, trackMetadata);
    }

    @Override
    public final void onStatus(String html, int trackMetadataStatusCode) {
        // Only status codes -3 and -1 keep the HTML in radio.lastBadHtml. Other codes leave the
        // earlier value in place.
        if (trackMetadataStatusCode == -3 || trackMetadataStatusCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
