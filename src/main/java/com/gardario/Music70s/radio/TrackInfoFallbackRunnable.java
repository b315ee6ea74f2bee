/*
 * Shows dialog 2 on a Radio207170 screen with only the item's title and description: it removes
 * dialog 3, clears earlier info, and sets the artist, album, year and stream fields to empty
 * strings before refreshing the views.
 */
package com.gardario.Music70s.radio;

	final class TrackInfoFallbackRunnable implements Runnable
	{
		final Radio207170 radio;
		final AudioItem item;

		TrackInfoFallbackRunnable (final Radio207170 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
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

			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
