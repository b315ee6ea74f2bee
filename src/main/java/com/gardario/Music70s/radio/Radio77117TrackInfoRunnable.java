/*
 * Fills the track info of the given Radio77117 from the stored item only, with empty artist,
 * album, year and Shoutcast text, then shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77117TrackInfoRunnable implements Runnable {
    final Radio77117 radio;
    final AudioItem item;

    Radio77117TrackInfoRunnable(Radio77117 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // prepareTrackInfoDialog runs before the fields are set, unlike in the callback, where it
        // runs after refreshTrackInfoViews.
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
