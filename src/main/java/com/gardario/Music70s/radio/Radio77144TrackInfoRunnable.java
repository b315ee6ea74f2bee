/*
 * Opens dialog 2 on Radio77144 for one item when only that item's own title and description are
 * available.
 */
package com.gardario.Music70s.radio;

final class Radio77144TrackInfoRunnable implements Runnable {
	final Radio77144 radio;
	final AudioItem item;
	Radio77144TrackInfoRunnable(final Radio77144 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// Same fields as a null result in Radio77144TrackInfoCallback, except prepareTrackInfoDialog runs before
		// the fields are set.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Runs after every field is set and before showDialog(2), so the dialog opens with this
		// item's values instead of older ones.
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
