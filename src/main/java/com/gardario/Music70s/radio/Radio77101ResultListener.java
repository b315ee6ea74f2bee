package com.gardario.Music70s.radio;

// Listener for the results of a stream info request
final class Radio77101ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77101 radio;
    final AudioItem item;

    Radio77101ResultListener( Radio77101 radio,  AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult( TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError( String html, int errorCode) {
        // Only codes -3 and -1 store the response in lastBadHtml; any other error code is ignored.
        if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            // Keep the response that caused the error
            radio.lastBadHtml = html;
        }
    }
}
