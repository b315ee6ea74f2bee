package com.gardario.Music70s.radio;

final class Radio102831TrackInfoCallback implements TrackInfoListener {
	final AudioItem val$item;
	final Radio102831 this$0;

	Radio102831TrackInfoCallback( Radio102831 radio, AudioItem item ) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info ) {
		this.this$0.removeDialog( 3 );
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null info still opens dialog 2. Artist, album and year are set to empty so that values
		// from an earlier track are not shown.
		if ( info != null ) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Cleared on every result, because this callback never fills it.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog( 2 );
	}
}
