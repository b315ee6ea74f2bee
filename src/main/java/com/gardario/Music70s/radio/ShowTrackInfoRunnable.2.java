package com.gardario.Music70s.radio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio77103 activity;
    final AudioItem  audioItem;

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

    ShowTrackInfoRunnable( final Radio77103 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
