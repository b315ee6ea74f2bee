/*
 * Handles ShoutcastInfoTask results for one AudioItem. Metadata goes to the radio for display, and
 * for the two status-page errors the returned HTML is kept in radio.lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class StreamInfoListener implements com.gardario.Music70s.radio.ShoutcastInfoTask.ResultListener {
	final Radio77142 radio;
	final AudioItem item;
	
	StreamInfoListener(Radio77142 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
			radio.lastBadHtml = html;
		}
		if (status == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			radio.lastBadHtml = html;
		}
	}
}
