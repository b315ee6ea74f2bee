/*
 * Converts a TrackInfoListener callback into the radio's track info display: dialog 3 removed,
 * fields filled from the item and result, views refreshed, dialog 2 shown.
 */
package com.gardario.Music70s.radio;

final class Radio77100TrackInfoCallback implements TrackInfoListener {
    final Radio77100 radio;
    final AudioItem item;

    Radio77100TrackInfoCallback(Radio77100 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // Null info leaves artist, album and year as empty strings rather than reading through
        // null.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // prepareTrackInfoDialog() follows refreshTrackInfoViews() and the flag update.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
