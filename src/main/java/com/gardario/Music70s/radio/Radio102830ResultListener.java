/*
 * Passes ShoutcastInfoTask metadata, along with the item captured at construction, to the radio's
 * showTrackInfo.
 */
package com.gardario.Music70s.radio;

final class Radio102830ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio102830 radio;
	private final AudioItem item;

	Radio102830ResultListener(Radio102830 radio102830, AudioItem audioitem) {
		this.radio = radio102830;
		this.item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		this.radio.showTrackInfo(this.item, trackmetadata);
	}

	@Override
	public final void onError(String message, int error) {
		// Only these two error codes store the message in lastBadHtml; any other code is ignored.
		if (error == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || error == ShoutcastInfoTask.ERROR_NOT_STATUS)
			this.radio.lastBadHtml = message;
	}
}
