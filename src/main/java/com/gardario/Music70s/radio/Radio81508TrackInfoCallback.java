/*
 * Copies a lookup result and the held item into Radio81508's track-info fields, then refreshes the
 * views, prepares dialog 2 and shows it. The constructor sits after the method but only stores the
 * two final fields.
 */
package com.gardario.Music70s.radio;

final class Radio81508TrackInfoCallback
	implements TrackInfoListener
{
	final Radio81508 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	Radio81508TrackInfoCallback(Radio81508 radio81508, AudioItem audioitem)
	{
		activity = radio81508;
		item = audioitem;
	}
}
