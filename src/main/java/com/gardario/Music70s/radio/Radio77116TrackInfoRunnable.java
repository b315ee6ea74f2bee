/*
 * Shows only the stored item's title and description in dialog 2 of the given Radio77116, all
 * other track info fields empty, after dialog 3 is removed.
 */
package com.gardario.Music70s.radio;

final class Radio77116TrackInfoRunnable
    implements Runnable {

    final Radio77116 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // prepareTrackInfoDialog comes before the field writes here, the reverse of the callback
        // class.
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

    Radio77116TrackInfoRunnable(Radio77116 outer, AudioItem audioitem) {
        radio = outer;
        item = audioitem;
    }
}
