/*
 * Fills the radio's track info from the item and, if non-null, the TrackInfo result, then
 * refreshes the views and opens dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio252479TrackInfoCallback implements TrackInfoListener {
	final Radio252479 radio;
	final AudioItem item;

	Radio252479TrackInfoCallback(Radio252479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dismiss the progress dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null info gives empty artist, album and year rather than a null dereference.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = ""; 
			radio.trackInfoYear = "";
		}
		radio.trackInfoDescription = item.description;
		radio.trackInfoShoutcast = "";
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		// prepareTrackInfoDialog() comes after refreshTrackInfoViews() and just before
		// showDialog(2).
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
