/*
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * emptied and dialog 3 removed first.
 */
package com.gardario.Music70s.radio;

final class Radio77098TrackInfoRunnable implements java.lang.Runnable {

	final AudioItem item;
	final Radio77098 radio;
	
	Radio77098TrackInfoRunnable(Radio77098 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Prepared before the fields are assigned.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
