/*
 * Loads a TrackInfo lookup result into the radio's track-info fields, refreshes the views, and
 * replaces dialog 3 with dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio207167TrackInfoCallback implements TrackInfoListener {

    final Radio207167 radio;
    final AudioItem item;

    Radio207167TrackInfoCallback(Radio207167 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null lookup leaves artist, album and year as empty strings. A non-null one has those
        // fields copied unchanged.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // showingTrackInfo is set to true after the refresh but before prepareTrackInfoDialog and
        // showDialog are called.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
