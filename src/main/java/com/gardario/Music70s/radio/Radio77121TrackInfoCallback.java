/*
 * Fills the trackInfo fields of the given Radio77121 from the stored item and a lookup result,
 * then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77121TrackInfoCallback implements TrackInfoListener {
	Radio77121TrackInfoCallback(Radio77121 radio77121, AudioItem audioitem) {
		this.radio = radio77121;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result empties artist, album and year, and the item's title and description are
		// used in both cases.
		if(result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio77121 radio;
	final AudioItem item;
}
