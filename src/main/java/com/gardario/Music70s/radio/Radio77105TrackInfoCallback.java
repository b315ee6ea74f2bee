/*
 * Copies track details into a Radio77105 and then calls showDialog(2). The title and description
 * come from the AudioItem. Artist, album and year come from the TrackInfo passed to onTrackInfo,
 * or become empty strings when it is null.
 */
package com.gardario.Music70s.radio;

		final class Radio77105TrackInfoCallback
			implements TrackInfoListener
		{

			final Radio77105 activity;
			final AudioItem item;

			@Override
			public final void onTrackInfo(TrackInfo trackInfo)
			{
				activity.removeDialog(3);
				activity.clearTrackInfo();
				activity.trackInfoTitle = item.title;
				if (trackInfo != null)
				{
					activity.trackInfoArtist = trackInfo.artist;
					activity.trackInfoAlbum = trackInfo.album;
					activity.trackInfoYear = trackInfo.year;
				} else
				{
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
				}
				// Set to empty in both branches, so no text from an earlier lookup stays in this
				// field.
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.refreshTrackInfoViews();
				activity.showingTrackInfo = true;
				activity.prepareTrackInfoDialog();
				activity.showDialog(2);
			}

			Radio77105TrackInfoCallback(Radio77105 activity, AudioItem item)
			{
				super();
				this.activity = activity;
				this.item = item;
			}

		}
