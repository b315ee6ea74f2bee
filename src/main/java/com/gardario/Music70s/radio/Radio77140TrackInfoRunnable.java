/*
 * Shows Radio77140's track-info dialog for an AudioItem with no lookup data. Title and description
 * come from the item and every other field is an empty string.
 */
package com.gardario.Music70s.radio;

final class Radio77140TrackInfoRunnable implements Runnable
	{
	final Radio77140 radio;
	final AudioItem item;
	
	Radio77140TrackInfoRunnable(final Radio77140 radio, final AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@java.lang.Override
	public final void run()
		{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are refreshed only after all six fields are set, so they show these values rather
		// than whatever was there before.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		}
	}
