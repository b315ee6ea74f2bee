/*
 * Runnable that opens dialog 2 for the captured AudioItem with no looked-up details. It removes
 * dialog 3, resets the track fields and fills only the title and description from the item.
 */
package com.gardario.Music70s.radio;

final class Radio77119TrackInfoRunnable implements Runnable {
    final Radio77119 radio;
    final AudioItem item;

    Radio77119TrackInfoRunnable(Radio77119 radio77119, AudioItem audioItem) {
        this.radio = radio77119;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // This is called before the fields are assigned, so it runs before this item's values are
        // in place.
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
