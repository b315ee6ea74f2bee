package com.gardario.Music70s.radio;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio252478 owner;
	final AudioItem item;

	TrackInfoCallback(final Radio252478 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * All track fields are filled before logTrackInfo and showDialog(2), which read them.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelMessage();
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year to empty strings. The dialog then has only
		// the title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.logTrackInfo();
		owner.showingTrackInfo = true;
		owner.hideBuffering();
		owner.showDialog(2);
	}

}
