package com.gardario.Music70s.radio;

/**
 * Fills the track info fields from a lookup result and then shows dialog 2.
 */
final class Radio102830TrackInfoCallback implements TrackInfoListener {
	final Radio102830 this$0;
	private final AudioItem item;

	Radio102830TrackInfoCallback(Radio102830 radio102830, AudioItem audioitem) {
		this.this$0 = radio102830;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);

		this.this$0.clearTrackInfo();

		this.this$0.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (trackinfo != null)
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;					
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Title and description always come from the item, and the shoutcast field is always
		// cleared here.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;

		this.this$0.refreshTrackInfoViews();

		this.this$0.showingTrackInfo = true;

		this.this$0.prepareTrackInfoDialog();
		
		this.this$0.showDialog(2);		

	}

}
