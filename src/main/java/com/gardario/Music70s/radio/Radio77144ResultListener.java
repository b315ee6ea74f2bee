/*
 * Forwards a successful metadata lookup for one item to the radio's showTrackInfo, and on failure
 * keeps the returned HTML only for the two status-page error codes.
 */
package com.gardario.Music70s.radio;

final class Radio77144ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio77144 radio;
	final AudioItem item;
	
	Radio77144ResultListener(final Radio77144 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		this.radio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Any other error code leaves lastBadHtml unchanged, and a later matching error overwrites
		// the earlier one.
		if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || 
				errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			this.radio.lastBadHtml = html;
		}
	}
}
