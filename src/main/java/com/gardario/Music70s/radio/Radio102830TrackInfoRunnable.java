package com.gardario.Music70s.radio;

/**
 * Shows the track info from the item alone, with artist, album and year left blank.
 */
final class Radio102830TrackInfoRunnable implements Runnable {
	final Radio102830 this$0;
	private final AudioItem item;

	Radio102830TrackInfoRunnable(Radio102830 radio102830, AudioItem audioitem) {
		this.this$0 = radio102830;
		this.item = audioitem;
	}

	@Override
	public final void run() {

		// Same sequence as Radio102830TrackInfoCallback for a null result, except that prepareTrackInfoDialog
		// runs earlier.
		this.this$0.removeDialog(3);

		this.this$0.clearTrackInfo();

		this.this$0.prepareTrackInfoDialog();

		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;

		this.this$0.refreshTrackInfoViews();

		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);

	}

}
