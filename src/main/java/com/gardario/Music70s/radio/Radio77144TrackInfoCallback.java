/*
 * Fills the radio's track-info fields from a lookup result and the item, refreshes the views, then
 * prepares and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77144TrackInfoCallback implements TrackInfoListener {
	final Radio77144 radio;
	final AudioItem item;
	Radio77144TrackInfoCallback(final Radio77144 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// With a null result the dialog still opens, with artist, album and year empty.
		if (info != null) {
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
		// Here prepareTrackInfoDialog() follows refreshTrackInfoViews(), while the matching
		// runnables in other radio classes call it before the fields are filled.
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
