/*
 * Turns a TrackInfo lookup result into the radio's track-info fields, then refreshes the views and
 * shows dialog 2 in place of dialog 3.
 */
package com.gardario.Music70s.radio;

final class Radio102831TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Radio102831 radio;

	Radio102831TrackInfoCallback( Radio102831 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info ) {
		this.radio.removeDialog( 3 );
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result makes artist, album and year empty strings. A non-null result's fields are
		// copied as they are, even when they are null.
		if ( info != null ) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog( 2 );
	}
}
