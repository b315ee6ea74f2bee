package com.gardario.Music70s.radio;

final class TrackInfoResultListener implements TrackInfoHandler {
    final Radio77114 radio;
    final AudioItem item;

    TrackInfoResultListener(Radio77114 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, as in the other track-info callbacks.
        radio.removeDialog(3);
        radio.invalidateDisplayedTrackInfo();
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
        radio.showTrackInfo();
        // Set only after showTrackInfo has filled in the display.
        radio.showingTrackInfo = true;
        radio.enableNotifyingTrackInfo();
        radio.showDialog(2);
    }
}
