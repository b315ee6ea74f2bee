/*
 * Handles a ShoutcastInfoTask result for one item: metadata goes to showTrackInfo, and on error
 * the HTML is kept in lastBadHtml only for the two status-page error codes.
 */
package com.gardario.Music70s.radio;

final class Radio165790ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio165790 radio;
    final AudioItem item;
    Radio165790ResultListener (Radio165790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult (TrackMetadata metadata) {
        radio.showTrackInfo (item, metadata);
    }
    
    @Override
    public final void onError (String html, int response) {
        if (response == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE
                || response == ShoutcastInfoTask.ERROR_NOT_STATUS)
            radio.lastBadHtml = html;
    }
}
