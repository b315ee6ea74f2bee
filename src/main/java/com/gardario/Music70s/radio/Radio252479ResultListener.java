package com.gardario.Music70s.radio;

/**
 * Result listener bound to one radio and one item.
 */
final class Radio252479ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio252479 radio;
	final AudioItem item;

	Radio252479ResultListener(Radio252479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// only these error codes keep their message
		if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
			// Other error codes are dropped and lastBadHtml is left unchanged.
			radio.lastBadHtml = message;
		}
	}  
}
