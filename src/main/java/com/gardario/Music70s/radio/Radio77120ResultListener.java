/*
 * Passes a ShoutcastInfoTask outcome for the AudioItem captured at construction to its Radio77120.
 * Metadata goes to showTrackInfo with that item, and errors may set lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77120ResultListener implements ShoutcastInfoTask.ResultListener {

	final AudioItem item;
	final Radio77120 radio;
	
	Radio77120ResultListener(Radio77120 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		this.radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String reason, int responseCode) {
		// Only these two codes record the reason. Any other error is ignored.
		if (responseCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || responseCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			this.radio.lastBadHtml = reason;
		}
	}
}
