/*
 * Fills Radio81507's track-info fields from a lookup result and the held item, then refreshes the
 * views, prepares dialog 2 and shows it.
 */
package com.gardario.Music70s.radio;

final class Radio81507TrackInfoCallback implements TrackInfoListener {
	
	final Radio81507 radio;
    final AudioItem item;

	Radio81507TrackInfoCallback(Radio81507 radio, AudioItem item) {
		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);

		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.title;
		
		// With no result, artist, album and year are blanked, but the dialog still opens with the
		// item's title and description.
		if (trackInfo != null) {
			
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		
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
}
