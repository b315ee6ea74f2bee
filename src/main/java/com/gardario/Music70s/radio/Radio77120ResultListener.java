package com.gardario.Music70s.radio;

final class Radio77120ResultListener implements ShoutcastInfoTask.ResultListener {

	final AudioItem item;
	final Radio77120 outer$;
	
	Radio77120ResultListener(Radio77120 radio, AudioItem item) {
		this.outer$ = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		this.outer$.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String reason, int responseCode) {
		// Only these two codes record the reason. Any other error is ignored.
		if (responseCode == -3 || responseCode == -1) {
			this.outer$.lastBadHtml = reason;
		}
	}
}
