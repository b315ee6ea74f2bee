/*
 * Copies the item's title and description and, when present, the result's artist, album and year
 * into the radio, then refreshes its views and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio207169TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;

	Radio207169TrackInfoCallback(Radio207169 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null info leaves artist, album and year as empty strings.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		// Set before showDialog(2), so it already reads true when the dialog is shown.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio207169 radio;
}
