package com.gardario.Music70s.radio;

		/**
		 * Used when no track info is available. Shows dialog 2 with only the item's title and
		 * description, with the other fields blank.
		 */
		final class TrackInfoFallback
			implements Runnable
		{

			final Radio77105 activity;
			final AudioItem item;

			@Override
			public final void run()
			{
				activity.removeDialog(3);
				activity.stopTrackInfoLoading();
				activity.setDismissHandler();
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.flipViewsForTrackInfoDialog();
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}

			TrackInfoFallback(Radio77105 activity, AudioItem item)
			{
				super();
				this.activity = activity;
				this.item = item;
			}

		}
