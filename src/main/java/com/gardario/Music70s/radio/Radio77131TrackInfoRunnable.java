/*
 * Runnable that opens dialog 2 on a Radio77131 for one item without lookup data, after removing
 * dialog 3. prepareTrackInfoDialog runs before the fields are set, and artist, album, year and
 * shoutcast are left blank.
 */
package com.gardario.Music70s.radio;

final class Radio77131TrackInfoRunnable implements Runnable {
	final Radio77131 radio;
	final AudioItem item;

	Radio77131TrackInfoRunnable(Radio77131 radio77131, AudioItem audioitem) {
		this.radio = radio77131;
		this.item = audioitem;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
