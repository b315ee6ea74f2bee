/*
 * Fills Radio77103's track-info fields when a TrackInfo result arrives and shows its track-info
 * dialog. Unlike ShowTrackInfoRunnable, it takes artist, album and year from the result.
 */
package com.gardario.Music70s.radio;

final class TrackInfoDialogCallback implements TrackInfoListener {
    final Radio77103 activity;
    final AudioItem  audioItem;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(Radio77103.PROGRESS_DIALOG);
        activity.clearTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year as empty strings, and the title and
        // description still come from audioItem.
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
        // The fields are filled before the views are refreshed and the dialog prepared. The dialog
        // is shown last.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Radio77103.TRACK_INFO_DIALOG);
    }

    TrackInfoDialogCallback( final Radio77103 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
