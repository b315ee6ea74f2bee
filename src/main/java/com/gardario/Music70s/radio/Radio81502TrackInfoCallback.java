/*
 * Fills Radio81502's track-info fields from a lookup result and the held item, then refreshes the
 * views, prepares dialog 2 and shows it.
 */
package com.gardario.Music70s.radio;

final class Radio81502TrackInfoCallback implements TrackInfoListener {
	final Radio81502 outer;
	final AudioItem item;

	Radio81502TrackInfoCallback(Radio81502 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
