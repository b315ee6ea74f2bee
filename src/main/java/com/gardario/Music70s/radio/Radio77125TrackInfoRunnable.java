/*
 * Runnable that shows the track-info dialog on a Radio77125 for one item without any looked-up
 * data. It removes dialog 3, fills the title and description from the item, blanks artist, album,
 * year and shoutcast, sets showingTrackInfo and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77125TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio77125 outer;
    Radio77125TrackInfoRunnable(Radio77125 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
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
