/*
 * Fills a Radio252478 screen's track info fields from the item's title and description alone,
 * blanking the other fields, then shows dialog 2. Unlike TrackInfoCallback, it calls
 * prepareTrackInfoDialog before setting the fields.
 */
package com.gardario.Music70s.radio;

final class TrackInfoRunnable implements Runnable {

	final Radio252478 owner;
	final AudioItem item;

	TrackInfoRunnable(final Radio252478 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fields are set before refreshTrackInfoViews and showDialog(2), which read them.
		owner.removeDialog(3);
		owner.clearTrackInfo();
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
