/*
 * Receives a ShoutcastInfoTask result for one audio item. Metadata goes to the activity's
 * showTrackInfo with that item, and only some errors store the returned text in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77134ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio77134 radio;
	final AudioItem item;
	
	Radio77134ResultListener(Radio77134 radio, AudioItem item) {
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
	public final void onError(String result, int errState) {
		// Only error states -3 and -1 keep the returned text. Other errors are dropped.
		if (errState == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errState == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			this.radio.lastBadHtml = result;
		}
	}
}
