package com.gardario.Music70s.radio;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio77103 activity;
    final AudioItem  audioItem;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        Radio77103.hideTrackInfoLoading(activity);
        activity.trackInfoTitle = audioItem.title;
        // When info is null, the artist, album and year are set to empty strings, so no values
        // from an earlier track stay in the views.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The fields are filled before the views are refreshed and the state is saved. The dialog
        // is shown last.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio77103.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Radio77103.saveTrackInfoState(activity);
        activity.showDialog(2);
    }

    TrackInfoDialogCallback( final Radio77103 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
