/*
 * Copies a lookup result and the item's title and description into Radio81505's track-info fields,
 * then shows dialog 2. This class refreshes through updateNowPlayingUi() and calls saveListState()
 * where the other callbacks call prepareTrackInfoDialog().
 */
package com.gardario.Music70s.radio;

final class Radio81505TrackInfoCallback implements TrackInfoListener {

    final Radio81505 radio;
    final AudioItem item;

    Radio81505TrackInfoCallback(Radio81505 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        // saveListState() runs after the fields and showingTrackInfo are set, whereas
        // Radio81505TrackInfoRunnable calls it before filling them.
        radio.saveListState();
        radio.showDialog(2);
    }
}
