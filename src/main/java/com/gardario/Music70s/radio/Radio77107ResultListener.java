/*
 * Relays a ShoutcastInfoTask's outcome for one AudioItem to a Radio77107. A result goes to
 * showTrackInfo with that item. An error's text is kept only for the two codes tested below; other
 * codes are dropped.
 */
package com.gardario.Music70s.radio;

final class Radio77107ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77107 outer;
    
    final AudioItem item;
    
	Radio77107ResultListener(Radio77107 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

    @Override
    public final void onResult(TrackMetadata result) {
    	outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int httpStatus) {
    	// keep the error message for these result codes
    	if ( httpStatus == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || httpStatus == ShoutcastInfoTask.ERROR_NOT_STATUS ) {
    		outer.lastBadHtml = message;
    	}
    }
}
