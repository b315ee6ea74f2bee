/*
 * Opens dialog 2 for an item with no looked-up metadata, showing only its title and description
 * after dialog 3 is removed.
 */
package com.gardario.Music70s.radio;

final class Radio77100TrackInfoRunnable implements Runnable {
    final Radio77100 radio;
    final AudioItem item;

    Radio77100TrackInfoRunnable(Radio77100 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Runs before the fields are assigned; Radio77100TrackInfoCallback calls it after
        // refreshing the views.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
