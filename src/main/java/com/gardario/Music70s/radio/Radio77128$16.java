package com.gardario.Music70s.radio;

		final class Radio77128$16 implements TrackInfoCallback {
			final Radio77128 radio;
			final AudioItem item;
			Radio77128$16(Radio77128 radio,	AudioItem item) {
				this.radio = radio;
				this.item = item;
			}

			@Override
			public final void onTrackInfoLoaded(TrackInfo trackinfo) {
				// Dialog 3 is removed before dialog 2 is shown.
				radio.removeDialog(3);
				radio.cancelAutoDismissing();
				radio.trackInfoTitle = item.title;
				
				if(trackinfo != null) {
					radio.trackInfoArtist = trackinfo.artist;
					radio.trackInfoAlbum = trackinfo.album;
					radio.trackInfoYear = trackinfo.year;
				} else {
					// A null trackinfo blanks these fields so values from a previous item never
					// show.
					radio.trackInfoArtist =
					radio.trackInfoAlbum =
					radio.trackInfoYear = "";
				}
				
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				
				// Widths are computed only after every field has been set.
				radio.calculateViewsWidths();
				radio.showingTrackInfo = true;
				radio.prepareTrackInfoDialog();
				radio.showDialog(2);
			}
		}
