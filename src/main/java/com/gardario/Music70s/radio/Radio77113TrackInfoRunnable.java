/*
 * Shows the item's own title and description in dialog 2 of the given Radio77113, with every other
 * track info field empty, after removing dialog 3.
 */
package com.gardario.Music70s.radio;

final class Radio77113TrackInfoRunnable implements Runnable {
    final Radio77113 radio;
    final AudioItem item;

    Radio77113TrackInfoRunnable(Radio77113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here prepareTrackInfoDialog is called before the fields are written, while the callback
        // class calls it after refreshTrackInfoViews.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
