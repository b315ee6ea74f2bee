/*
 * Fills the trackInfo fields of the given Radio77117 from the stored item and a lookup result,
 * then refreshes the views, sets showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77117TrackInfoCallback implements TrackInfoListener {
    final Radio77117 radio;
    final AudioItem item;

    Radio77117TrackInfoCallback(Radio77117 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, while the title and description still
        // come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
