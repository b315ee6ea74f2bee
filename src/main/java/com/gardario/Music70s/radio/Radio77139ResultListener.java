/*
 * Receives the outcome of a ShoutcastInfoTask for one AudioItem on Radio77139. A result goes to
 * showTrackInfo with the stored item.
 */
package com.gardario.Music70s.radio;

final class Radio77139ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio77139 radio;
	final AudioItem item;
	
	/** Constructor */
	Radio77139ResultListener(Radio77139 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		this.radio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only these two codes store the page in lastBadHtml; any other code is ignored and leaves
		// the earlier value in place.
		if (statusCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE 
				|| statusCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			this.radio.lastBadHtml = html;
		}
	}
}
