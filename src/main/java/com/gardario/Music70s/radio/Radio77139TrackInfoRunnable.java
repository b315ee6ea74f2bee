/*
 * Opens the Radio77139 track-info dialog for an AudioItem with no lookup data. Title and
 * description come from the item and artist, album, year and Shoutcast text are empty strings.
 */
package com.gardario.Music70s.radio;

final class Radio77139TrackInfoRunnable implements Runnable {
	final Radio77139 radio;
	final AudioItem item;
	
	/** Constructor */
	Radio77139TrackInfoRunnable(Radio77139 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3: getting track info; dialog 2: viewing track info.
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoDescription = this.item.description;
		// By this refresh every text field except trackInfoShoutcast has been set, and that field
		// is blanked just before dialog 2 opens.
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoShoutcast = "";
		this.radio.showDialog(2);
	}
}
