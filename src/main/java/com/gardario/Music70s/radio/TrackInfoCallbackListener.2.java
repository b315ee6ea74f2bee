package com.gardario.Music70s.radio;

final class TrackInfoCallbackListener implements TrackInfoListener {

	final AudioItem item;

	final Radio77122 radio;

	TrackInfoCallbackListener(final Radio77122 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Swaps dialog 3 for dialog 2. A null trackInfo blanks artist, album and year, and the
	 * shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.clearTrackInfo();

		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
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
