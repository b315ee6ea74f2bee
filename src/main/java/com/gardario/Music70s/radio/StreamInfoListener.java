package com.gardario.Music70s.radio;

/**
 * Passes stream info results for one item back to the Radio77142 screen.
 */
final class StreamInfoListener implements com.gardario.Music70s.radio.ShoutcastInfoTask.ResultListener {
	final Radio77142 radio;
	final AudioItem item;
	
	StreamInfoListener(Radio77142 radio2, AudioItem item2) {
		this.radio = radio2;
		this.item = item2;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Other error statuses are
		// ignored.
		if (status == -3) {
			radio.lastBadHtml = html;
		}
		if (status == -1) {
			radio.lastBadHtml = html;
		}
	}
}
