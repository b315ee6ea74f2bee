package com.gardario.Music70s.radio;

final class Radio77120TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio77120 outer$;
	
	Radio77120TrackInfoRunnable(Radio77120 radio, AudioItem item) {
		this.outer$ = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer$.removeDialog(3);
		this.outer$.clearTrackInfo();
		this.outer$.prepareTrackInfoDialog();
		String title = this.item.title;
			this.outer$.trackTitle = title;
		this.outer$.trackArtist = "";
		this.outer$.trackAlbum = "";
		this.outer$.trackYear = "";
		this.outer$.trackShoutcast = "";
		this.outer$.trackDescription = this.item.description;
		// Fields above must be set first, because refreshTrackInfoViews shows them as they stand.
		this.outer$.refreshTrackInfoViews();
		this.outer$.showingTrackInfo = true;
		this.outer$.showDialog(2);
	}
}
