package com.gardario.Music70s.radio;

final class Radio102829TrackInfoRunnable implements Runnable {
    final Radio102829 outer;
    final AudioItem item;

    Radio102829TrackInfoRunnable(Radio102829 activity, AudioItem itm) {
        outer = activity;
        item = itm;
    }

    @Override
    public final void run() {
        // Shows the title and description only, with every other field blank. Unlike
        // Radio102829TrackInfoCallback, prepareTrackInfoDialog() runs before the fields are filled.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
