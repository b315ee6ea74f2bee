/*
 * Displays dialog 2 for one AudioItem from the item alone, with no lookup result.
 */
package com.gardario.Music70s.radio;

		final class Radio77128TrackInfoRunnable implements Runnable {
			final Radio77128 radio;
			final AudioItem item;
			Radio77128TrackInfoRunnable(Radio77128 radio,	AudioItem item) {
				this.radio = radio;
				this.item = item;
			}

			@Override
			public final void run() {
				// Fallback that shows only the item's title and description. The other fields are
				// blank.
				radio.removeDialog(3);
				radio.clearTrackInfo();
				radio.prepareTrackInfoDialog();
				radio.trackInfoTitle = item.title;
				// The chained assignment sets artist, album, year and shoutcast all to the empty
				// string, since each assignment yields the assigned value.
				radio.trackInfoArtist =
				radio.trackInfoAlbum =
				radio.trackInfoYear =
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.refreshTrackInfoViews();
				// showingTrackInfo is set before showDialog(2) is called.
				radio.showingTrackInfo = true;
				radio.showDialog(2);
			}
		}
