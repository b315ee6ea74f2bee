package com.gardario.Music70s.radio;

final class TrackInfoLoadedCallback implements TrackInfoListener
{
	final Radio81499 radio;

	final AudioItem item;

	/**
	 * Constructor.
	 */
	TrackInfoLoadedCallback(Radio81499 radio, AudioItem item)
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

		Radio81499.access$5200(radio);

		// Set track info
		radio.trackInfoTitle = item.title;
		// Title and description always come from the item. Artist, album and year fall back to
		// empty strings when tid is null, so they are never null.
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

		Radio81499.access$5000(radio);

		// Set before showDialog(2), together with all track info fields.
		radio.showingTrackInfo = true;

		Radio81499.access$5400(radio);
		radio.showDialog(2);
	}
}
