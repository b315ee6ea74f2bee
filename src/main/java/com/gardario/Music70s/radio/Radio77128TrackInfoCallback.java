/*
 * TrackInfoListener bound to one item on a Radio77128. When the lookup ends it closes dialog 3 and
 * copies the item's title and description and the result's artist, album and year into the radio,
 * then marks and shows dialog 2.
 */
package com.gardario.Music70s.radio;

		final class Radio77128TrackInfoCallback implements TrackInfoListener {
			final Radio77128 radio;
			final AudioItem item;
			Radio77128TrackInfoCallback(Radio77128 radio,	AudioItem item) {
				this.radio = radio;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackinfo) {
				radio.removeDialog(3);
				radio.clearTrackInfo();
				radio.trackInfoTitle = item.title;
				
				if(trackinfo != null) {
					radio.trackInfoArtist = trackinfo.artist;
					radio.trackInfoAlbum = trackinfo.album;
					radio.trackInfoYear = trackinfo.year;
				} else {
					// One chained assignment sets all three fields to the empty string when no
					// info came back.
					radio.trackInfoArtist =
					radio.trackInfoAlbum =
					radio.trackInfoYear = "";
				}
				
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				
				// The views are refreshed only after every field has been set.
				radio.refreshTrackInfoViews();
				radio.showingTrackInfo = true;
				radio.prepareTrackInfoDialog();
				radio.showDialog(2);
			}
		}
