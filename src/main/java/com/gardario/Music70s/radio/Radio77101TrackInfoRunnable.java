package com.gardario.Music70s.radio;

// Shows the track info dialog with default track info
final class Radio77101TrackInfoRunnable implements Runnable {
    final Radio77101 radio;
    final AudioItem item;

    Radio77101TrackInfoRunnable( Radio77101 radio,  AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Gives the same dialog contents as a null info: only the title and description come from the
     * item. Here prepareTrackInfoDialog() runs before the fields are set.
     */
    @Override
    public final void run() {
        // Remove the progress dialog
        radio.removeDialog(3);

        radio.clearTrackInfo();

        radio.prepareTrackInfoDialog();

        // Show default track info
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();

        // Show the dialog
        radio.showingTrackInfo = true;

        // Show the track info dialog
        radio.showDialog(2);
    }
}
