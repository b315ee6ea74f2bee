/*
 * Fills the radio's track info fields from the item alone and opens dialog 2, leaving artist,
 * album, year and shoutcast empty; run() removes dialog 3 first.
 */
package com.gardario.Music70s.radio;

final class Radio207167TrackInfoRunnable implements Runnable {

    final Radio207167 radio;
    final AudioItem item;

    Radio207167TrackInfoRunnable(Radio207167 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // prepareTrackInfoDialog() runs here before any field is assigned.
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
