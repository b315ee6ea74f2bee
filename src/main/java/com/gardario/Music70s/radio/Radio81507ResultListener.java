package com.gardario.Music70s.radio;

/**
 * Passes a stream-info result back to Radio81507 for the given item.
 */
final class Radio81507ResultListener implements ShoutcastInfoTask.ResultListener {
	
	final Radio81507 this$0;
    final AudioItem item;
    
	Radio81507ResultListener(Radio81507 paramRadio81507, AudioItem paramAudioItem) {
		
		this$0 = paramRadio81507;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		
		this$0.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String info, int code) {
		
		// Only codes -3 and -1 keep `info` as lastBadHtml; other error codes are ignored.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = info;
	}
}
