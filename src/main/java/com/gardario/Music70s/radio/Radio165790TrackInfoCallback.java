package com.gardario.Music70s.radio;

final class Radio165790TrackInfoCallback implements TrackInfoCallback {
    final Radio165790 radio;
    final AudioItem item;
    Radio165790TrackInfoCallback (Radio165790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo (TrackInfo info) {
        // Dialog 3 and the pending callback are cleared first. The timeout is cancelled before
        // dialog 2 is shown.
        radio.removeDialog (3);
        radio.removeTrackInfoCallback ();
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
        radio.cancelTrackInfoTimeout ();
        radio.showingTrackInfo = true;
        radio.schedulePlaylistUpdate ();
        radio.showDialog (2);
    }
}
