/*
 * Carries a ShoutcastInfoTask outcome back to Radio81505: metadata is passed to showTrackInfo,
 * while chosen errors store their html in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio81505ResultListener implements ShoutcastInfoTask.ResultListener {

    final Radio81505 radio;
    final AudioItem item;

    Radio81505ResultListener(Radio81505 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResult(TrackMetadata track) {
        // The item captured at construction is paired with the metadata, so each result is shown
        // for the item this listener was built for.
        radio.showTrackInfo(item, track);
    }

    @Override
    public void onError(String badHtml, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other error codes are ignored.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            radio.lastBadHtml = badHtml;
        }
    }
}
