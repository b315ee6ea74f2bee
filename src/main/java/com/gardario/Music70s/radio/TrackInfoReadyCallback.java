package com.gardario.Music70s.radio;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Radio77109 activity;
	final AudioItem audioItem;

	TrackInfoReadyCallback(Radio77109 radio77109, AudioItem audioitem) {
		super();
		activity = radio77109;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and any pending load cancelled before dialog 2 is shown.
		activity.removeDialog(3);
		activity.cancelTrackInfoLoad();
		activity.trackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year blank instead of keeping old values.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
