package com.gardario.Music70s.radio;

/**
 * Fills the same fields as Radio81499TrackInfoCallback, but only title and description carry values,
 * both taken from the item.
 */
final class Radio81499TrackInfoRunnable implements Runnable
{
	final Radio81499 radio;

	final AudioItem item;

	/**
	 * Constructor.
	 */
	Radio81499TrackInfoRunnable(Radio81499 radio, AudioItem item)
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

		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();

		// Set track info to display just the currently selected audio item.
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
