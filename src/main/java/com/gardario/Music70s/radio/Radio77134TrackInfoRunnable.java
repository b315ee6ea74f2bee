package com.gardario.Music70s.radio;

final class Radio77134TrackInfoRunnable implements Runnable {
	final Radio77134 radio;
	final AudioItem item;
	
	Radio77134TrackInfoRunnable(Radio77134 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same display as the track-info callback, with every looked-up field blank. Here
		// prepareTrackInfoDialog runs before the fields are filled.
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
