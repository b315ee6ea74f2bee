/*
 * Routes a ShoutcastInfoTask outcome for one item to the radio: results go to showTrackInfo, and
 * two error codes store the returned text in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio266604ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio266604 radio;
    final AudioItem item;
    Radio266604ResultListener(final Radio266604 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onResult (final TrackMetadata info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
	public final void onError (final String html, final int errorCode) {
        // Other codes are ignored, leaving lastBadHtml as it was.
        if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS)
            this.radio.lastBadHtml = html;
    }

}
