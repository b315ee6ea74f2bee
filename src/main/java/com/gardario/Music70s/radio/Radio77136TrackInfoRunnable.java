/*
 * Fills the track info fields of a Radio77136 activity from one audio item and shows dialog 2,
 * without any looked-up metadata.
 */
package com.gardario.Music70s.radio;

final class Radio77136TrackInfoRunnable
	implements Runnable
{
	final AudioItem audioItem;

	Radio77136TrackInfoRunnable(Radio77136 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only this item's title and description; every other field is
		// blanked.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, whereas
		// Radio77136TrackInfoCallback calls it after refreshTrackInfoViews.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio77136 radio;
}
