package com.gardario.Music70s.radio;

/**
 * Fills the track info fields from the result, or with empty strings when the result is null, then
 * shows dialog 2.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback  {
	final Radio77142 radio;
	final AudioItem item;
	
	TrackInfoReadyCallback(Radio77142 radio2, AudioItem item2) {
		this.radio = radio2;
		this.item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.stopProgressIndicator();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared. Title and description come from the item, not
		// from the result.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.enableViewSongInfoDescription();
		radio.showingTrackInfo = true;
		radio.setControlWidgetStates();
		radio.showDialog(2);
	}
}
