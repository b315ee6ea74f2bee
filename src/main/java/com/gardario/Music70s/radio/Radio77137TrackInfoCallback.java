/*
 * TrackInfoListener bound to one item on a Radio77137. Once the lookup finishes it removes dialog
 * 3 and copies the item's title and description and the result's artist, album and year, then
 * clears the shoutcast text and marks and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77137TrackInfoCallback implements TrackInfoListener {
	final Radio77137 radio;
	final AudioItem item;

	Radio77137TrackInfoCallback(Radio77137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// Without a result those three fields become empty strings.
		if(trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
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
		this.radio.showDialog(2);
	}
}
