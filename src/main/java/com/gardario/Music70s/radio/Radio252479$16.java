package com.gardario.Music70s.radio;

/**
 * Fills the info fields for one item and shows dialog 2.
 */
final class Radio252479$16 implements TrackInfoCallback {
	final Radio252479 radio;
	final AudioItem item;

	Radio252479$16(Radio252479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dismiss the progress dialog
		radio.removeDialog(3);
		Radio252479.access$5200(radio);
		radio.infoTitle = item.title;
		// A null trackInfo clears artist, album and year so values from an earlier track don't
		// show.
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = ""; 
			radio.infoYear = "";
		}
		radio.infoDescription = "";
		radio.infoUrl = item.url;
		Radio252479.access$5000(radio);
		// Set before showDialog(2) so the flag already holds when the dialog is built.
		radio.showingTrackInfo = true;
		Radio252479.access$5400(radio);
		radio.showDialog(2);
	}
}
