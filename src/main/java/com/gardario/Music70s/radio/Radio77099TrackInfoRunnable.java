/*
 * Shows the track info dialog with just the item's title and description, clearing artist, album,
 * year and shoutcast.
 */
package com.gardario.Music70s.radio;

final class Radio77099TrackInfoRunnable implements Runnable {
	final Radio77099 radio;
	final AudioItem item;

	Radio77099TrackInfoRunnable(Radio77099 radio, AudioItem audioitem)
	{
		super();
		this.radio = radio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);	// wait dialog
		radio.clearTrackInfo();
		// Prepared before the fields are set, unlike in Radio77099TrackInfoCallback.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);	// track info dialog
	}
}
