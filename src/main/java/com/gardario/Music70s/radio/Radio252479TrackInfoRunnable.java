package com.gardario.Music70s.radio;

/**
 * Fallback that shows only the item's title and description, with the other info fields cleared.
 */
final class Radio252479TrackInfoRunnable implements Runnable {
	final Radio252479 radio;
	final AudioItem item;

	Radio252479TrackInfoRunnable(Radio252479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoShoutcast = "";
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
