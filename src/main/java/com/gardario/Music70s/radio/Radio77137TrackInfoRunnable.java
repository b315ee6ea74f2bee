/*
 * Shows dialog 2 of a Radio77137 activity for one audio item with only its title and description,
 * while artist, album, year and the shoutcast text are blanked.
 */
package com.gardario.Music70s.radio;

final class Radio77137TrackInfoRunnable implements Runnable {
	final Radio77137 radio;
	final AudioItem item;

	Radio77137TrackInfoRunnable(Radio77137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// Called before the fields are filled, whereas Radio77137TrackInfoCallback calls it after
		// refreshTrackInfoViews.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		// Set before showDialog, as in the path that has track info.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
