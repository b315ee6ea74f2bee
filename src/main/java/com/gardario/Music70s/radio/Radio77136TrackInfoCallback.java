/*
 * TrackInfoListener bound to one item on a Radio77136. It closes dialog 3, stores the item's title
 * and description with the result's artist, album and year, and clears the shoutcast text, then
 * marks and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77136TrackInfoCallback
	implements TrackInfoListener
{
	final AudioItem audioItem;

	Radio77136TrackInfoCallback(Radio77136 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = audioItem.title;
		// A null result gives empty strings for artist, album and year.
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
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio77136 radio;
}
