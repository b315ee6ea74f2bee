/*
 * Turns a track-info lookup result for one item into the radio's track-info fields and shows
 * dialog 2 once the views are refreshed and the dialog is prepared.
 */
package com.gardario.Music70s.radio;

final class Radio81499TrackInfoCallback implements TrackInfoListener
{
	final Radio81499 radio;

	final AudioItem item;

	/**
	 * Constructor.
	 */
	Radio81499TrackInfoCallback(Radio81499 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo tid)
	{
		// Dismiss progress bar dialog
		// and show dialog that contains track info.
		radio.removeDialog(3);

		radio.clearTrackInfo();

		// Set track info
		radio.trackInfoTitle = item.title;
		// A null result is not treated as an error: the dialog is still shown, and only title and
		// description carry values.
		if (tid != null)
		{
			radio.trackInfoArtist = tid.artist;
			radio.trackInfoAlbum = tid.album;
			radio.trackInfoYear = tid.year;
		}
		else
		{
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
