/*
 * Receives a ShoutcastInfoTask result for one audio item. Metadata goes to the activity's
 * showTrackInfo with that item, and only some errors store the returned html in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77137ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio77137 radio;
	final AudioItem item;

	Radio77137ResultListener(Radio77137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		// The item fixed at construction is passed, so the dialog describes the track that was
		// asked about.
		this.radio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html; other codes are ignored.
		if(errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			this.radio.lastBadHtml = html;
		}

	}
}
