package com.gardario.Music70s.radio;

final class TrackInfoFallback implements Runnable {
	
	final AudioItem item;

	final Radio77122 radio;

	TrackInfoFallback(final Radio77122 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows the same dialog as a null-info callback but with only the title and description,
	 * preparing the dialog before filling the fields.
	 */
	@Override
	public final void run() {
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
