/*
 * Carries one AudioItem for a Radio165789 stream-info lookup. onResult hands the item and metadata
 * to showTrackInfo, and onError stores the text only for the two status-page codes.
 */
package com.gardario.Music70s.radio;

final class Radio165789ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio165789 owner;
	final AudioItem item;
	Radio165789ResultListener(Radio165789 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url in lastBadHtml; other codes are ignored.
		switch (errorCode) {
		// Both codes fall through to the same store.
		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_NOT_STATUS:
			owner.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
