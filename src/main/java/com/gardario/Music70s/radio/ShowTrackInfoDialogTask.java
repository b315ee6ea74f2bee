/*
 * Runnable that resets the activity's track info to the audio item's title and description, with
 * artist, album, year and shoutcast blank. It then removes dialog 3, shows dialog 2 and sets
 * showingTrackInfo.
 */
package com.gardario.Music70s.radio;

final class ShowTrackInfoDialogTask implements Runnable {
	final Radio77109 activity;
	final AudioItem audioItem;

	ShowTrackInfoDialogTask(Radio77109 radio, AudioItem item) {
		super();
		activity = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
