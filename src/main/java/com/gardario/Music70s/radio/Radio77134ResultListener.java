package com.gardario.Music70s.radio;

final class Radio77134ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio77134 this$0;
	final AudioItem val$item;
	
	Radio77134ResultListener(Radio77134 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}
	
	@Override
	public final void onError(String result, int errState) {
		// Only error states -3 and -1 keep the returned text. Other errors are dropped.
		if (errState == -3 || errState == -1) {
			this.this$0.lastBadHtml = result;
		}
	}
}
