/*
 * Relays a ShoutcastInfoTask outcome to Radio77117. A result goes to postMetadataLoad with the
 * stored item. An error message is stored in lastBadHtml only for the two status-page codes.
 */
package com.gardario.Music70s.radio;

final class Radio77117ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77117 radio;
    final AudioItem item;

    Radio77117ResultListener(Radio77117 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        radio.postMetadataLoad(item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || status == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            radio.lastBadHtml = html;
        }
    }
}
