package com.gardario.Music70s.radio;

/**
 * Fills Radio77124's track info fields from one item and shows dialog 2. A null info still shows
 * the dialog, with artist, album and year empty.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	/* Fields -------------------------------------------------------------------------------- */

	/** The owning instance. */
	final Radio77124			radio;

	/** The audio item being queried. */
	final AudioItem			item;


	/* Constructor --------------------------------------------------------------------------- */

	/**
	 * Creates an instance.
	 *
	 * @param radio Radio77124 instance
	 * @param item the audio item
	 */
	TrackInfoLoadedCallback(Radio77124 radio, AudioItem item) {
		super();

		this.radio = radio;
		this.item = item;
	}


	/* Instance methods ---------------------------------------------------------------------- */

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Remove dialog that gives the appearance that we're
		// still loading

		radio.removeDialog(3);
		radio.clearTrackInfoLoading();

		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Cleared on every call so an earlier value does not appear for this item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoDisplay();
		// The fields and display are set before dialog 2 is shown.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
