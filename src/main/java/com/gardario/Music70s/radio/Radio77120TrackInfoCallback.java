/*
 * Turns a lookup result into dialog 2 of the given Radio77120, writing its trackTitle, trackArtist
 * and related fields. Dialog 3 is removed first, and showingTrackInfo is set before the dialog is
 * prepared and shown.
 */
package com.gardario.Music70s.radio;

final class Radio77120TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Radio77120 radio;
	
	Radio77120TrackInfoCallback(Radio77120 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackTitle = this.item.title;
		// With a null result artist, album and year are set to empty strings. Title and
		// description come from the item.
		if (info != null) {
			this.radio.trackArtist = info.artist;
			this.radio.trackAlbum = info.album;
			this.radio.trackYear = info.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		// Every field must be set before this call, since refreshTrackInfoViews shows the fields as they
		// stand.
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
