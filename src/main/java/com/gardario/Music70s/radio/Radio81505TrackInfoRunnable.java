/*
 * Shows dialog 2 for one item with only its title and description, after clearing track info and
 * blanking artist, album, year and the shoutcast field.
 */
package com.gardario.Music70s.radio;

final class Radio81505TrackInfoRunnable implements Runnable {

    final Radio81505 radio;
    final AudioItem item;

    Radio81505TrackInfoRunnable(Radio81505 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here saveListState() precedes the field assignments; in the matching callback it comes
        // after updateNowPlayingUi().
        radio.saveListState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
