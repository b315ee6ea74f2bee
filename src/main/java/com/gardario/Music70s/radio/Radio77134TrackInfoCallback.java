/*
 * TrackInfoListener bound to one item on a Radio77134. After the lookup it closes dialog 3 and
 * copies the item's title and description and the result's artist, album and year, then marks and
 * shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77134TrackInfoCallback implements TrackInfoListener {
	final Radio77134 radio;
	final AudioItem item;
	
	Radio77134TrackInfoCallback(Radio77134 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result blanks those three fields.
		if (trackInfo != null) {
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
