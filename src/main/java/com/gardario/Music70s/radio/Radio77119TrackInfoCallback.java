/*
 * Shows a lookup result for one AudioItem in the track info dialog of the given Radio77119. It
 * removes dialog 3 and clears the old info. It fills title and description from the item and
 * artist, album and year from the result, then refreshes the views and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77119TrackInfoCallback implements TrackInfoListener {
    final Radio77119 radio;
    final AudioItem item;

    Radio77119TrackInfoCallback(Radio77119 radio77119, AudioItem audioItem) {
        this.radio = radio77119;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so nothing from an earlier
        // track remains.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog and showDialog(2) run.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
