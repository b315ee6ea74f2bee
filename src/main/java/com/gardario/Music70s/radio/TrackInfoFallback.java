package com.gardario.Music70s.radio;

/**
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty.
 */
final class TrackInfoFallback implements Runnable {
	/* Fields -------------------------------------------------------------------------------- */

	/** Owning instance. */
	final Radio77124			radio;

	/** The audio item info is being requested on. */
	final AudioItem			item;


	/* Constructor --------------------------------------------------------------------------- */

	/**
	 * Creates an instance.
	 *
	 * @param radio Radio77124 instance
	 * @param item the audio item
	 */
	TrackInfoFallback(Radio77124 radio, AudioItem item) {
		super();

		this.radio = radio;
		this.item = item;
	}


	/* Instance methods ---------------------------------------------------------------------- */

	@Override
	public final void run() {
		// Remove dialog that gives the appearance that we're
		// still loading metadata

		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Unlike TrackInfoLoadedCallback, prepareTrackInfoDialog runs here before the fields are
		// filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
