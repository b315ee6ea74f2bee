/*
 * Adapts ShoutcastInfoTask outcomes for one item to a Radio77133. Success calls showTrackInfo, and
 * failure shows nothing to the user.
 */
package com.gardario.Music70s.radio;

/**
 * Receives {@link TrackMetadata} and shows it for the given audio item.
 */
final class Radio77133ResultListener implements ShoutcastInfoTask.ResultListener {

    final Radio77133 parent;
    final AudioItem item;

    Radio77133ResultListener(final Radio77133 parent, final AudioItem ai) {
        super();
        this.parent = parent;
        item = ai;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        parent.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only the two status-page codes store the html argument in lastBadHtml; other codes leave
        // it as it was.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS) {
            parent.lastBadHtml = html;
        }
    }
}
