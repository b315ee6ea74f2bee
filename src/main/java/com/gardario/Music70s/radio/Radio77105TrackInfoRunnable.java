/*
 * Fills a Radio77105's track-info fields from an AudioItem alone, leaving artist, album, year and
 * Shoutcast empty, then calls showDialog(2).
 */
package com.gardario.Music70s.radio;

		final class Radio77105TrackInfoRunnable
			implements Runnable
		{

			final Radio77105 activity;
			final AudioItem item;

			@Override
			public final void run()
			{
				activity.removeDialog(3);
				activity.clearTrackInfo();
				// Unlike the TrackInfo callback, prepareTrackInfoDialog runs here before the
				// fields are set rather than after.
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

			Radio77105TrackInfoRunnable(Radio77105 activity, AudioItem item)
			{
				super();
				this.activity = activity;
				this.item = item;
			}

		}
