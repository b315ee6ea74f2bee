package com.gardario.Music70s.radio;

/**
 * Forwards metadata for this item to the radio screen.
 */
final class TrackInfoResultListener implements StreamInfoTask2.ResultListener {

	final AudioItem item;

	final Radio77122 radio;

	TrackInfoResultListener(final Radio77122 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		radio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(final String html, final int error) {
		// Only these two error codes keep the returned HTML; all others are ignored.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = html;
		}
	}

}
