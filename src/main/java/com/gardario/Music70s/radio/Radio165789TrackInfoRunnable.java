/*
 * Opens dialog 2 for an item without lookup data, after closing dialog 3; only title and
 * description are filled in.
 */
package com.gardario.Music70s.radio;

final class Radio165789TrackInfoRunnable implements Runnable {
	final Radio165789 owner;
	final AudioItem item;
	Radio165789TrackInfoRunnable(Radio165789 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// This runs before any field below is set, whereas the callback runs it after the views
		// are refreshed.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
