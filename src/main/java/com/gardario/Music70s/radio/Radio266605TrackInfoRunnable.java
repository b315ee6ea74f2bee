/*
 * Removes dialog 3 and shows dialog 2 with the item's title and description, artist, album, year
 * and shoutcast set to empty strings.
 */
package com.gardario.Music70s.radio;

final class Radio266605TrackInfoRunnable
	implements Runnable
{
	 final Radio266605 radio;
	 final AudioItem item;

	Radio266605TrackInfoRunnable(Radio266605 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Runs before any field is assigned.
		radio.prepareTrackInfoDialog();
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
