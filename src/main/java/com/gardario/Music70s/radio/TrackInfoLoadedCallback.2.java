package com.gardario.Music70s.radio;

final class  TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio77110 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio77110 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio77110.clearTrackInfoState(radio);
        radio.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank.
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
        radio.trackInfoDescription = this.item.description;
        // The fields are all set before the views are refreshed, so the dialog shows this item's
        // values.
        Radio77110.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio77110.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
