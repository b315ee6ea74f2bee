package com.gardario.Music70s.radio;

/**
 * Shows track info using only the item's title and description, with artist, album, year and
 * shoutcast cleared. Widget states are refreshed before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable  {
	final Radio77142 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio77142 radio2, AudioItem item2) {
		this.radio = radio2;
	this.item = item2;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopProgressIndicator();
		radio.setControlWidgetStates();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.enableViewSongInfoDescription();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
