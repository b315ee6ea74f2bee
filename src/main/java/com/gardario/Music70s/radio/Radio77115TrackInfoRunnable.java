/*
 * Fills the track info of the given Radio77115 from the stored AudioItem alone, with empty artist,
 * album, year and Shoutcast text, and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77115TrackInfoRunnable implements Runnable {
    final Radio77115 radio;
	final AudioItem item;
	
	Radio77115TrackInfoRunnable(Radio77115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Called before the fields are filled, unlike the callback class, which prepares after
		// refreshing the views.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
