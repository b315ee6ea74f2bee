/*
 * Shows dialog 2 for an item that has no lookup data. Only title and description are filled; every
 * other track-info field is set to an empty string.
 */
package com.gardario.Music70s.radio;

final class Radio102830TrackInfoRunnable implements Runnable {
	final Radio102830 radio;
	private final AudioItem item;

	Radio102830TrackInfoRunnable(Radio102830 radio102830, AudioItem audioitem) {
		this.radio = radio102830;
		this.item = audioitem;
	}

	@Override
	public final void run() {

		// Same sequence as Radio102830TrackInfoCallback for a null result, except that prepareTrackInfoDialog
		// runs earlier.
		this.radio.removeDialog(3);

		this.radio.clearTrackInfo();

		// So prepareTrackInfoDialog runs before any field below is assigned and before
		// showingTrackInfo becomes true.
		this.radio.prepareTrackInfoDialog();

		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;

		this.radio.refreshTrackInfoViews();

		this.radio.showingTrackInfo = true;

		this.radio.showDialog(2);

	}

}
