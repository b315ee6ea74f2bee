/*
 * Forwards a ShoutcastInfoTask outcome to Radio77121. A result goes to showTrackInfo with the
 * stored item. An error keeps its text in lastBadHtml only for the two status-page codes.
 */
package com.gardario.Music70s.radio;

final class Radio77121ResultListener implements ShoutcastInfoTask.ResultListener {
	Radio77121ResultListener(Radio77121 radio77121, AudioItem item) {
		this.radio = radio77121;
		this.item = item;
	}

	@Override
	public final void onError(String xmlString, int responseCode) {
		if(responseCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || responseCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			radio.lastBadHtml = xmlString;
		}
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	final Radio77121 radio;
	final AudioItem item;
}
