/*
 * Sends a metadata result for one item to showTrackInfoDialog, and on error keeps the HTML only
 * for ERROR_NO_STATUS_PAGE and ERROR_NOT_STATUS.
 */
package com.gardario.Music70s.radio;

final class Radio81507ResultListener implements ShoutcastInfoTask.ResultListener {
	
	final Radio81507 radio;
    final AudioItem item;
    
	Radio81507ResultListener(Radio81507 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		
		radio.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String info, int code) {
		
		// Other error codes are dropped, leaving lastBadHtml as it was.
		if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
			radio.lastBadHtml = info;
	}
}
