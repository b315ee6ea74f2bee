/*
 * Shows a lookup result for one AudioItem in dialog 2 of the given Radio77115. It fills the
 * trackInfo fields, refreshes the views and sets showingTrackInfo before preparing and showing the
 * dialog.
 */
package com.gardario.Music70s.radio;

final class Radio77115TrackInfoCallback implements TrackInfoListener {
    final Radio77115 radio;
	final AudioItem item;
	
	Radio77115TrackInfoCallback(Radio77115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		this.radio.removeDialog(3);
		radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null TrackInfo gives empty artist, album and year. The title and description always
		// come from the stored item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
