/*
 * Fills the radio's track-info fields from a TrackInfo lookup for one item, refreshes the views,
 * and swaps dialog 3 for dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio165788TrackInfoCallback implements TrackInfoListener
{
	final Radio165788 radio;
	final AudioItem item;

	Radio165788TrackInfoCallback(Radio165788 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Without a result, artist, album and year are blanked. With a result, those three fields
		// are taken from it unchanged.
		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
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
