/*
 * Shows dialog 2 for one item when no track info is available: after dialog 3 is removed, only the
 * item's title and description are set and the other four fields are blanked.
 */
package com.gardario.Music70s.radio;

final class Radio81507TrackInfoRunnable implements Runnable {
	
	final Radio81507 radio;
    final AudioItem item;

	Radio81507TrackInfoRunnable(Radio81507 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);

		// Unlike the track-info callback, prepareTrackInfoDialog() runs here before the fields are
		// filled.
		radio.clearTrackInfo();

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
