/*
 * Bound to one item and its Radio77133; run clears dialog 3 and shows dialog 2 without any
 * looked-up data.
 */
package com.gardario.Music70s.radio;

/**
 * Shows the track info dialog with only the title and description of the audio item.
 */
final class Radio77133TrackInfoRunnable implements Runnable {

    final Radio77133 parent;
    final AudioItem item;

    Radio77133TrackInfoRunnable(final Radio77133 parent, final AudioItem ai) {
        super();
        this.parent = parent;
        item = ai;
    }

    @Override
    public final void run() {
        parent.removeDialog(3);
        parent.clearTrackInfo();
        // Unlike Radio77133TrackInfoCallback, prepareTrackInfoDialog runs here before the
        // trackInfo fields are written and before refreshTrackInfoViews is called, so any work it
        // does sees the previous values.
        parent.prepareTrackInfoDialog();
        parent.trackInfoTitle = item.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;

        parent.refreshTrackInfoViews();
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }
}
