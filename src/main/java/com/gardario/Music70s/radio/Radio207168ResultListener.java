/*
 * Forwards a ShoutcastInfoTask result for one audio item to the radio's showTrackInfo and, for two
 * error codes, records the error message in the radio's lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio207168ResultListener implements ShoutcastInfoTask.ResultListener {

    final Radio207168 radio;
    final AudioItem item;
    
    Radio207168ResultListener(Radio207168 addressTrackInfoActivity, AudioItem audioItem) {
        radio = addressTrackInfoActivity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        radio.showTrackInfo(item, trackMetadata);
    }
 
    @Override
    public final void onError(String message, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged and does nothing else.
        if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            radio.lastBadHtml = message;
        }
    }
}
