package com.gardario.Music70s.radio;

final class Radio81507TrackInfoRunnable implements Runnable {
	
	final Radio81507 this$0;
    final AudioItem item;

	Radio81507TrackInfoRunnable(Radio81507 paramRadio81507, AudioItem paramAudioItem) {
		
		this$0 = paramRadio81507;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		
		// Fallback that shows dialog 2 with only the item's title and description.
		this$0.removeDialog(3);

		// Unlike the track-info callback, access$5400 runs here before the fields are filled.
		this$0.clearTrackInfo();

		this$0.prepareTrackInfoDialog();
		
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		this$0.refreshTrackInfoViews();
		
		this$0.showingTrackInfo = true;
		
		this$0.showDialog(2);
	}
}
