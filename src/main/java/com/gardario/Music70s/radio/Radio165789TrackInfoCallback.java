/*
 * Copies a TrackInfo lookup result into the owner's track-info fields, refreshes the views, and
 * replaces dialog 3 with dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio165789TrackInfoCallback implements TrackInfoListener {
	final Radio165789 owner;
	final AudioItem item;
	Radio165789TrackInfoCallback(Radio165789 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null lookup leaves artist, album and year as empty strings. Title and description
		// always come from the item.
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
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
