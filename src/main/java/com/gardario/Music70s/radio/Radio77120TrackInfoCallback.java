package com.gardario.Music70s.radio;

final class Radio77120TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Radio77120 outer$;
	
	Radio77120TrackInfoCallback(Radio77120 radio, AudioItem item) {
		this.outer$ = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer$.removeDialog(3);
		this.outer$.clearTrackInfo();
		String title = this.item.title;
		this.outer$.trackTitle = title;
		// Null info clears artist, album and year so the previous track's values do not show.
		if (info != null) {
			this.outer$.trackArtist = info.artist;
			this.outer$.trackAlbum = info.album;
			this.outer$.trackYear = info.year;
		} else {
			this.outer$.trackArtist = "";
			this.outer$.trackAlbum = "";
			this.outer$.trackYear = "";
		}
		this.outer$.trackShoutcast = "";
		this.outer$.trackDescription = this.item.description;
		// Every field must be set before this call, since refreshTrackInfoViews shows the fields as they
		// stand.
		this.outer$.refreshTrackInfoViews();
		this.outer$.showingTrackInfo = true;
		this.outer$.prepareTrackInfoDialog();
		this.outer$.showDialog(2);
	}
}
