/*
 * Passes a metadata result for one item to showTrackInfo, and on error stores the first argument
 * in lastBadHtml for the two status-page error codes only.
 */
package com.gardario.Music70s.radio;

final class Radio81502ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio81502 outer;
	final AudioItem item;

	Radio81502ResultListener(Radio81502 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String stream, int httpResponseCode) {
		// Other codes are ignored, so lastBadHtml keeps whatever the last matching error stored.
		if (httpResponseCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || httpResponseCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			outer.lastBadHtml = stream;
		}
	}

}
