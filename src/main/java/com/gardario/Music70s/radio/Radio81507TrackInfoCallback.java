package com.gardario.Music70s.radio;

final class Radio81507TrackInfoCallback implements TrackInfoListener {
	
	final Radio81507 this$0;
    final AudioItem item;

	Radio81507TrackInfoCallback(Radio81507 paramRadio81507, AudioItem paramAudioItem) {
		
		this$0 = paramRadio81507;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is dismissed before dialog 2 is shown with the track info.
		this$0.removeDialog(3);

		this$0.clearTrackInfo();
		
		this$0.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		
		} else {
			
			// Blanks these so values from an earlier track do not show when no track info came
			// back.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		// Always cleared here, whether or not track info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		this$0.refreshTrackInfoViews();
		
		this$0.showingTrackInfo = true;

		this$0.prepareTrackInfoDialog();
		
		this$0.showDialog(2);
	}
}
