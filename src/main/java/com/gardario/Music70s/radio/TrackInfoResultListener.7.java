package com.gardario.Music70s.radio;

/**
 * Passes StreamInfoTask2 results for one item to Radio77124. Success shows the track info. Errors
 * never show anything.
 */
final class TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	/* Fields -------------------------------------------------------------------------------- */

	/** The owning instance. */
	final Radio77124			radio;

	/** The audio item being queried. */
	final AudioItem				item;


	/* Constructor --------------------------------------------------------------------------- */

	/**
	 * Creates an instance.
	 *
	 * @param radio Radio77124 instance
	 * @param item audio item
	 */
	TrackInfoResultListener(Radio77124 radio, AudioItem item) {
		super();

		this.radio = radio;
		this.item = item;
	}


	/* Instance methods ---------------------------------------------------------------------- */

	@Override
	public final void onStreamInfoLoaded(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStreamInfoError(String html, int languageCode) {
		// Only codes -3 and -1 keep the returned text

		if (languageCode == -3 || languageCode == -1) {
			// For other codes the text is discarded and lastBadHtml keeps its previous value.
			radio.lastBadHtml = html;
		}
	}
}
