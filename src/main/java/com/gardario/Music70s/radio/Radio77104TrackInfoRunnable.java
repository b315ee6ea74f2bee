/*
 * Fallback runnable that replaces dialog 3 with track info dialog 2. It fills in only the item's
 * title and description and blanks the artist, album, year and Shoutcast fields.
 */
package com.gardario.Music70s.radio;

final class Radio77104TrackInfoRunnable implements Runnable {
    final Radio77104 radio;
    final AudioItem item;
    
    Radio77104TrackInfoRunnable(final Radio77104 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, while
        // Radio77104TrackInfoCallback calls it just before showDialog(2).
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // showDialog(2) comes last so the dialog opens on fields that are already filled and
        // refreshed.
        this.radio.showDialog(2);
    }
}
