/*
 * Forwards the outcome of a ShoutcastInfoTask lookup for one item to the radio. Metadata goes to
 * showTrackInfo along with the stored item. An error can only record the returned HTML in the
 * radio's lastBadHtml field.
 */
package com.gardario.Music70s.radio;

final class Radio77104ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77104 radio;
    final AudioItem item;
    
    Radio77104ResultListener(final Radio77104 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        // The item is kept in this listener because the result carries only metadata.
        this.radio.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only error codes -3 and -1 record the returned HTML; other codes leave lastBadHtml
        // unchanged.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
