/*
 * Fallback Runnable for Radio77120 that removes dialog 3 and opens dialog 2 with only the captured
 * item's title and description. Artist, album, year and the Shoutcast field are set to empty
 * strings.
 */
package com.gardario.Music70s.radio;

final class Radio77120TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio77120 radio;
	
	Radio77120TrackInfoRunnable(Radio77120 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// This runs before the track fields below are assigned.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		// Fields above must be set first, because refreshTrackInfoViews shows them as they stand.
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
