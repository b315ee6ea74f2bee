package com.gardario.Music70s.radio;

/**
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty.
 */
final class TrackInfoFallback implements Runnable {
	/* Fields -------------------------------------------------------------------------------- */

	/** Owning instance. */
	Radio77124			radio77124;
	Radio77122			radio77122;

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

		this.radio77124 = radio;
		this.item = item;
	}

	TrackInfoFallback(final Radio77122 radio, final AudioItem item) {
		this.radio77122 = radio;
		this.item = item;
	}


	/* Instance methods ---------------------------------------------------------------------- */

	@Override
	public final void run() {
		if (radio77124 != null) {
			final Radio77124 radio = radio77124;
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
		} else if (radio77122 != null) {
			final Radio77122 radio = radio77122;
			// Shows the same dialog as a null-info callback but with only the title and description,
			// preparing the dialog before filling the fields.
			radio.removeDialog(3);

			radio.clearTrackInfo();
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
}
