package com.gardario.Music70s.radio;

final class Radio77115ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77115 radio;
	final AudioItem item;
	
	Radio77115ResultListener(Radio77115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.radio.showTrackInfo(this.item, metadata);
	}

	/**
	 * Other error codes are ignored, leaving lastBadHtml as it was.
	 */
	@Override
	public final void onError(String info, int errorCode) {
		// Only error codes -3 and -1 keep the message.
		if ((errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE)
			|| (errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS)) {
			this.radio.lastBadHtml = info;
		}
	}
}
