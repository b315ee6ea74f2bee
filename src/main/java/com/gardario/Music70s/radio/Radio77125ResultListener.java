/*
 * Relays a ShoutcastInfoTask lookup for one AudioItem back to its Radio77125 screen, where results
 * go to showTrackInfo.
 */
package com.gardario.Music70s.radio;

final class Radio77125ResultListener implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Radio77125 outer;

    Radio77125ResultListener(Radio77125 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only the no-status-page and not-status codes keep the received string in lastBadHtml,
        // and every other code is dropped.
        if ((code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) || (code == ShoutcastInfoTask.ERROR_NOT_STATUS)) {
            outer.lastBadHtml = url;
            return;
        }
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }
}
