/*
 * Shows the track-info dialog for an item with no lookup data. Every field except title and
 * description is set to an empty string.
 */
package com.gardario.Music70s.radio;

final class Radio165788TrackInfoRunnable implements Runnable
{
	final Radio165788 radio;
	final AudioItem item;

	Radio165788TrackInfoRunnable(Radio165788 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// This is prepared right after clearTrackInfo, before the item's values are set and before
		// showingTrackInfo becomes true.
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
