package com.gardario.Music70s.radio;

final class Radio102831ResultListener implements ShoutcastInfoTask.ResultListener {
	final AudioItem val$item;
	final Radio102831 this$0;

	Radio102831ResultListener( Radio102831 radio, AudioItem item ) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onResult( TrackMetadata metadata ) {
		this.this$0.showTrackInfo( this.val$item, metadata );
	}

	@Override
	public final void onError( String html, int code ) {
		// The HTML is kept in lastBadHtml only for codes -3 and -1. Other codes are ignored.
		if ( code == -3 || code == -1 ) {
			this.this$0.lastBadHtml = html;
		}
	}
}
