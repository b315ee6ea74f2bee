/*
 * TrackInfoListener bound to one item on a Radio77131. It closes dialog 3 and writes the item's
 * title and description and the result's artist, album and year, then marks and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77131TrackInfoCallback implements TrackInfoListener {
	final Radio77131 radio;
	final AudioItem item;

	Radio77131TrackInfoCallback(Radio77131 radio77131, AudioItem audioitem) {
		this.radio = radio77131;
		this.item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Without a result those three fields become empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
