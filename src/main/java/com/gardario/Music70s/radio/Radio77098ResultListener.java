/*
 * Passes one item's ShoutcastInfoTask outcome back to its radio. Metadata goes to showTrackInfo,
 * and matching errors store their text in lastFailedUrl.
 */
package com.gardario.Music70s.radio;

final class Radio77098ResultListener implements ShoutcastInfoTask.ResultListener {
	final AudioItem item;
	final Radio77098 radio;
	
	Radio77098ResultListener (Radio77098 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackMetadata info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the failing URL; every other code is ignored.
		switch (code) {
		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_NOT_STATUS:
			radio.lastFailedUrl = url;
			break;
		// Other codes leave lastFailedUrl holding whatever an earlier error stored.
		default:
			break;
		}		
	}
}
