/*
 * Copies a TrackInfo lookup result for one item into the radio's track-info fields, refreshes the
 * views, and swaps dialog 3 for dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio102830TrackInfoCallback implements TrackInfoListener {
	final Radio102830 radio;
	private final AudioItem item;

	Radio102830TrackInfoCallback(Radio102830 radio102830, AudioItem audioitem) {
		this.radio = radio102830;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.radio.removeDialog(3);

		this.radio.clearTrackInfo();

		this.radio.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year empty. Title and description always come
		// from the item, and the Shoutcast field is always blanked.
		if (trackinfo != null)
		{
			this.radio.trackInfoArtist = trackinfo.artist;
			this.radio.trackInfoAlbum = trackinfo.album;
			this.radio.trackInfoYear = trackinfo.year;					
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;

		this.radio.refreshTrackInfoViews();

		this.radio.showingTrackInfo = true;

		this.radio.prepareTrackInfoDialog();
		
		this.radio.showDialog(2);		

	}

}
