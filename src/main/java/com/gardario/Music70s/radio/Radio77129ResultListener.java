/*
 * Carries one AudioItem through a ShoutcastInfoTask lookup so the result is shown for that item;
 * failures are only recorded here, never displayed.
 */
package com.gardario.Music70s.radio;

final class Radio77129ResultListener implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Radio77129 radio;

    Radio77129ResultListener(Radio77129 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        // The item bound at construction is passed, not whichever item the radio holds when the
        // result arrives.
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml; any other code drops it.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            this.radio.lastBadHtml = html;
        }
    }
}
