/*
 * Fills the Radio77139 track-info fields when a TrackInfo lookup ends, refreshes the views and
 * opens dialog 2. Title and description always come from the AudioItem, while artist, album and
 * year come from the lookup when it returned one.
 */
package com.gardario.Music70s.radio;

final class Radio77139TrackInfoCallback implements TrackInfoListener {
	final Radio77139 radio;
	final AudioItem item;
	
	/** Constructor */
	Radio77139TrackInfoCallback(Radio77139 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3: getting track info; dialog 2: viewing track info.
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		
		this.radio.trackInfoTitle = this.item.title;

		// On null the three fields become empty strings rather than null, so the views show
		// blanks.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on this path whether or not the lookup returned data.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		// Views are refreshed only after all six fields are set, and the flag is raised before
		// dialog 2 is shown.
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
