package com.gardario.Music70s.radio;

/**
 * Shows looked-up track details for one item, swapping dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Radio81504 radio;
    final AudioItem item;
    TrackInfoCallback(Radio81504 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearAudioMetadata();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from a previous track do not
        // remain.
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
        radio.updateTrackInfo();
        radio.showingTrackInfo = true;
        radio.clearTrackInfo();
        radio.showDialog(2);
    }
}
