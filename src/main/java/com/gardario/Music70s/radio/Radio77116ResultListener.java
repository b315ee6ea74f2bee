/*
 * Forwards a Shoutcast lookup to Radio77116. A result is shown with the stored item through
 * showTrackInfo. An error message is kept in lastBadHtml only for the two status-page codes.
 */
package com.gardario.Music70s.radio;

final class Radio77116ResultListener implements com.gardario.Music70s.radio.ShoutcastInfoTask.ResultListener {

    final Radio77116 radio;
    final AudioItem item;
    @Override
    public final void onResult(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String html, int responseCode) {
        if(responseCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || responseCode == ShoutcastInfoTask.ERROR_NOT_STATUS)
            radio.lastBadHtml = html;
    }
    Radio77116ResultListener(Radio77116 outer, AudioItem audioitem) {
        radio = outer;
        item = audioitem;
    }
}
