package com.gardario.Music70s.radio;

	// Shows the track info dialog with only the item's own details
	final class Radio77123TrackInfoRunnable implements Runnable {
		final Radio77123 outer;
		final AudioItem item;

		Radio77123TrackInfoRunnable(Radio77123 radio, AudioItem item)
		{
			outer = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same display as a null track info result, using only the item's own title and
			// description.
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.prepareTrackInfoDialog();
			// Set the display vars:
			// The track...
			outer.trackInfoTitle = item.title;
			// ...and its metadata
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			
			// save the displayed info
			outer.refreshTrackInfoViews();

			// and display
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
