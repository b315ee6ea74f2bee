package com.gardario.Music70s.radio;

final class Radio77131$17 implements Runnable {
	final Radio77131 radio;
	final AudioItem item;

	Radio77131$17(Radio77131 radio77131, AudioItem audioitem) {
		this.radio = radio77131;
		this.item = audioitem;
	}

	/**
	 * Shows the track dialog with only the item's own title and description; the other fields are
	 * blanked.
	 */
	@Override
	public void run() {
		radio.removeDialog(3);
		Radio77131.access$5200(radio);
		Radio77131.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77131.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
