package com.gardario.Music70s.radio;

final class Radio77137$16 implements TrackInfoCallback {
	final Radio77137 radio;
	final AudioItem item;

	Radio77137$16(Radio77137 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.radio.removeDialog(3);
		Radio77137.hideProgress(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are cleared so values from an earlier track
		// are not shown.
		if(trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		// Always cleared here; the description always comes from the item.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Runs after every trackInfo field is set, since it reads them.
		Radio77137.prepareTrackDialog(this.radio);
		this.radio.showingTrackInfo = true;
		Radio77137.updateSeekUi(this.radio);
		this.radio.showDialog(2);
	}
}
