/*
 * Relays a ShoutcastInfoTask's outcome for one AudioItem to a Radio77106. A result goes to
 * onTrackInfoLoaded with that item. Error codes other than the two checked below are ignored.
 */
package com.gardario.Music70s.radio;

final class Radio77106ResultListener implements ShoutcastInfoTask.ResultListener {
	
	Radio77106ResultListener(final Radio77106 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result_code) {
		// keep the raw response for these result codes
		if (result_code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result_code == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		radio.onTrackInfoLoaded(item, metadata);
	}

	final Radio77106 radio;
	final AudioItem item;
}
