/*
 * Opens dialog 2 for an item that has no lookup data. It fills only title and description and
 * blanks artist, album, year and Shoutcast.
 */
package com.gardario.Music70s.radio;

final class Radio102831TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio102831 radio;

	Radio102831TrackInfoRunnable( Radio102831 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog( 3 );
		this.radio.clearTrackInfo();
		// Unlike the callback, this runs before the fields are assigned, so it sees them just
		// after clearTrackInfo.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog( 2 );
	}
}
