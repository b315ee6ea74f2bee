/*
 * Both callbacks dispatch on whichever owner field the constructor set. onResult hands the
 * metadata to that owner's showTrackInfo.
 */
package com.gardario.Music70s.radio;

/**
 * Passes stream metadata for one audio item back to its owner. One constructor per station screen
 * it serves.
 */
final class TrackResultListener implements ShoutcastInfoTask.ResultListener {

    final AudioItem item;
    Radio252478 owner252478;
    Radio77135 owner77135;

    TrackResultListener(final Radio252478 owner, AudioItem item) {
        this.owner252478 = owner;
        this.item = item;
    }

    TrackResultListener(Radio77135 owner, AudioItem item) {
        this.owner77135 = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        if (owner252478 != null) {
            owner252478.showTrackInfo(item, trackMetadata);
        } else if (owner77135 != null) {
            owner77135.showTrackInfo(item, trackMetadata);
        }
    }

    @Override
    public final void onError(final String html, int what) {
        if (owner252478 != null) {
            // Only the two not-a-status-page codes store the HTML on the owner. Any other code is
            // ignored, the same way for both screens.
            if ((what == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) || (what == ShoutcastInfoTask.ERROR_NOT_STATUS)) {
                owner252478.lastBadHtml = html;
            }
        } else if (owner77135 != null) {
            if ( (what == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE)
                || (what == ShoutcastInfoTask.ERROR_NOT_STATUS) ) {
                owner77135.lastBadHtml = html;
            }
        }
    }

}
