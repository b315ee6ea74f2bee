/*
 * Sends ShoutcastInfoTask metadata, paired with the item captured when the listener was built, to
 * the radio's showTrackInfo.
 */
package com.gardario.Music70s.radio;

final class Radio207167ResultListener implements ShoutcastInfoTask.ResultListener {

    final Radio207167 radio;
    final AudioItem item;

    Radio207167ResultListener(Radio207167 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only these two result codes record the returned text in lastBadHtml; all other codes
        // leave the radio untouched.
        if (resultCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || resultCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            radio.lastBadHtml = html;
        }
    }
}
