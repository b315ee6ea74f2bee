/*
 * Shows dialog 2 for one item with only its title and description, with no lookup result involved.
 */
package com.gardario.Music70s.radio;

final class Radio81508TrackInfoRunnable
	implements Runnable
{
	final Radio81508 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// prepareTrackInfoDialog() runs before the fields are set, the reverse of
		// Radio81508TrackInfoCallback.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Radio81508TrackInfoRunnable(Radio81508 radio81508, AudioItem audioitem)
	{
		activity = radio81508;
		item = audioitem;
	}
}
