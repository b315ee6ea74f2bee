/*
 * Shows dialog 2 for one AudioItem without lookup data, taking only its title and description and
 * blanking the rest.
 */
package com.gardario.Music70s.radio;

final class Radio77126TrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Here the dialog is prepared before the fields are set; refreshTrackInfoViews still runs
		// after them.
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

	final AudioItem item;
	final Radio77126 radio;

	Radio77126TrackInfoRunnable(Radio77126 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
