/*
 * Receives track info for an item and shows it in the radio's track-info dialog: dialog 3 is
 * removed, the fields are reset and filled from the item and the info, and dialog 2 is shown.
 */
package com.gardario.Music70s.radio;

final class InfoLoadedCallback
implements TrackInfoListener
{
	final Radio252476 radio;
	final AudioItem item;


	InfoLoadedCallback(Radio252476 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;

		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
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
