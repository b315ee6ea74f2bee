package com.gardario.Music70s.radio;

/**
 * Fills the same fields as TrackInfoLoadedCallback, but only title and description carry values,
 * both taken from the item.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio81499 radio;

	final AudioItem item;

	/**
	 * Constructor.
	 */
	TrackInfoFallbackRunnable(Radio81499 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dismiss progress bar dialog
		// and show dialog that contains track info.
		radio.removeDialog(3);

		Radio81499.access$5200(radio);
		Radio81499.access$5400(radio);

		// Set track info to display just the currently selected audio item.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio81499.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
