/*
 * Fills the radio's track info fields for one item, from the TrackInfo result when it is non-null,
 * then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.gardario.Music70s.radio;

final class Radio266605TrackInfoCallback
	implements TrackInfoListener
{
	 final Radio266605 radio;
	 final AudioItem item;

	Radio266605TrackInfoCallback(Radio266605 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Null trackinfo gives empty artist, album and year.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} 
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always empty on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
