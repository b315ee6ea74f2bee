package com.gardario.Music70s.radio;

	// Displays the track info dialog once the track info has been retrieved
	final class Radio77123TrackInfoCallback implements TrackInfoListener {
		final Radio77123 outer;
		final AudioItem item;

		Radio77123TrackInfoCallback(Radio77123 radio, AudioItem item)
		{
			outer = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Convert the retrieved track info into
			// a displayable form.
			outer.removeDialog(3);
			outer.clearTrackInfo();

			outer.trackInfoTitle = item.title;
			// With null track info, artist, album and year are blanked and the dialog shows only
			// the title and description.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}

			// The shoutcast field is always cleared here.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			
			// save the displayed info
			outer.refreshTrackInfoViews();
			
			// and display
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	}
