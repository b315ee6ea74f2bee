package com.gardario.Music70s.radio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio77103 activity;
    final AudioItem  audioItem;

    @Override
	public final void run() {
        activity.removeDialog(3);
        Radio77103.hideTrackInfoLoading(activity);
        Radio77103.saveTrackInfoState(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio77103.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ShowTrackInfoRunnable( final Radio77103 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
