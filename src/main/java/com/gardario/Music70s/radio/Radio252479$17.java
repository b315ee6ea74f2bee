package com.gardario.Music70s.radio;

/**
 * Fallback that shows only the item's title and url, with the other info fields cleared.
 */
final class Radio252479$17 implements Runnable {
	final Radio252479 radio;
	final AudioItem item;

	Radio252479$17(Radio252479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio252479.access$5200(radio);
		Radio252479.access$5400(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoDescription = "";
		radio.infoUrl = item.url;
		Radio252479.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
