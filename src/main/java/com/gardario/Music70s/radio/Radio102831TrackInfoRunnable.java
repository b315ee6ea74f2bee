package com.gardario.Music70s.radio;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is cleared so
 * that no earlier values remain.
 */
final class Radio102831TrackInfoRunnable implements Runnable {
	final AudioItem val$item;
	final Radio102831 this$0;

	Radio102831TrackInfoRunnable( Radio102831 radio, AudioItem item ) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog( 3 );
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog( 2 );
	}
}
