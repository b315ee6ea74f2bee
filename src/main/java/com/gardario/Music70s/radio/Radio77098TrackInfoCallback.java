/*
 * Shows a fetched TrackInfo for one item in the radio's dialog 2, with title and description taken
 * from the item.
 */
package com.gardario.Music70s.radio;

final class Radio77098TrackInfoCallback implements TrackInfoListener {
	
	final AudioItem item;
	final Radio77098 radio;
	
	Radio77098TrackInfoCallback(Radio77098 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null info yields empty artist, album and year.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		// Called only after the fields are set and the views refreshed.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
	
}
