package com.gardario.Music70s.radio;

final class Radio77134TrackInfoRunnable implements Runnable {
	final Radio77134 this$0;
	final AudioItem val$item;
	
	Radio77134TrackInfoRunnable(Radio77134 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		// Same display as the track-info callback, with every looked-up field blank. Here
		// prepareTrackInfoDialog runs before the fields are filled.
		this.this$0.removeDialog(3);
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
		this.this$0.showDialog(2);
	}
}
