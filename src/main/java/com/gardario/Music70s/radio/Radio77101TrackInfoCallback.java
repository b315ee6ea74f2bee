package com.gardario.Music70s.radio;

// Callback for the results of a track info request
final class Radio77101TrackInfoCallback implements TrackInfoListener {
    final Radio77101 radio;
    final AudioItem item;

    Radio77101TrackInfoCallback( Radio77101 radio,  AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * A null info still opens the dialog, with empty artist, album and year. The shoutcast text is
     * always cleared, and the title and description always come from the item.
     */
    @Override
    public final void onTrackInfo( TrackInfo info) {
        // Remove the progress dialog
        radio.removeDialog(3);

        radio.clearTrackInfo();

        // Display the track info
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

        radio.refreshTrackInfoViews();

        // Show the dialog
        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();

        // Show the track info dialog
        radio.showDialog(2);
    }
}
