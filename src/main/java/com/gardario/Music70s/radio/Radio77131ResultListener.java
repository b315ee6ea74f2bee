/*
 * Connects a ShoutcastInfoTask to a Radio77131 for one item. Results go to showTrackInfo, and
 * selected errors are remembered in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77131ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio77131 radio;
	final AudioItem item;
	
	Radio77131ResultListener(Radio77131 radio77131, AudioItem audioitem) {
		this.radio = radio77131;
		this.item = audioitem;
	}

	@Override
	public void onResult(TrackMetadata tm) {
		radio.showTrackInfo(
				item,
				tm);
	}

	@Override
	public void onError(String badHtml, int httpResult) {
		// Both status-page codes store the same value, and any other code changes nothing.
		if (httpResult == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
			radio.lastBadHtml = badHtml;
		} else if (httpResult == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			radio.lastBadHtml = badHtml;
		}
	}
}
