package com.gardario.Music70s.radio;

final class Radio77121TrackInfoRunnable implements Runnable {
	Radio77121TrackInfoRunnable(Radio77121 radio77121, AudioItem audioitem) {
		this.radio = radio77121;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Same outcome as a null lookup result, except that prepareTrackInfoDialog runs before the
		// fields are filled.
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

	final Radio77121 radio;
	final AudioItem item;
}
