/*
 * Runnable that opens Radio85925's track-info dialog 2 from an AudioItem alone. It fills the same
 * fields as Radio85925TrackInfoCallback does with a null result, but calls them in a different
 * order.
 */
package com.gardario.Music70s.radio;

    final class Radio85925TrackInfoRunnable implements Runnable {
        final Radio85925 radio;
        final AudioItem item;

        Radio85925TrackInfoRunnable(Radio85925 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the item's own title and description with every looked-up field blank. No
            // track lookup result is used.
            radio.removeDialog(3);
            radio.clearTrackInfo();
            // prepareTrackInfoDialog runs before the fields are filled here, whereas the callback
            // calls it after refreshTrackInfoViews.
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            // As in the callback, showingTrackInfo becomes true before showDialog(2).
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
