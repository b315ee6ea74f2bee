/*
 * Shows dialog 2 in place of dialog 3 using only the item's title and description, with artist,
 * album, year and Shoutcast blank.
 */
package com.gardario.Music70s.radio;

final class Radio77106TrackInfoRunnable implements Runnable {

	Radio77106TrackInfoRunnable(final Radio77106 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The dialog is prepared before the fields are filled, and showDialog(2) still comes last.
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

	final Radio77106 radio;
	final AudioItem item;

}
