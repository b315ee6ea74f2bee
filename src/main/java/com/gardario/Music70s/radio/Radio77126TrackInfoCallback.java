/*
 * TrackInfoListener bound to one item on a Radio77126. When the lookup reports, it closes dialog 3
 * and stores the item's title and description with the looked-up artist, album and year, then
 * marks and opens dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77126TrackInfoCallback
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves those three fields as empty strings rather than null.
		if ( info != null )
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else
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

	final AudioItem item;
	final Radio77126 radio;

	Radio77126TrackInfoCallback(Radio77126 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
