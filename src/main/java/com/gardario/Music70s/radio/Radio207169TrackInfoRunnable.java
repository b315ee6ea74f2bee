/*
 * Shows dialog 2 with the item's title and description only, clearing the other fields to empty
 * strings, once dialog 3 is removed.
 */
package com.gardario.Music70s.radio;

final class Radio207169TrackInfoRunnable implements Runnable
{
	final Radio207169 radio;
	final AudioItem item;

	Radio207169TrackInfoRunnable(Radio207169 radio, AudioItem CurrentAudioitem)
	{
		this.radio = radio;
		item = CurrentAudioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Runs before the fields are set, whereas the callback variant calls it afterwards.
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
