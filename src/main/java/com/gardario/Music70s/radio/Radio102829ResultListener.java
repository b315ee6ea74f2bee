/*
 * ShoutcastInfoTask listener tied to one Radio102829 activity and AudioItem: results go to
 * showTrackInfo, and the two status-page errors store the returned HTML in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio102829ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio102829 outer;
    final AudioItem item;

    Radio102829ResultListener(Radio102829 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int httpRespCode) {
        if (httpRespCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || httpRespCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            outer.lastBadHtml = html;
        }
    }
}
