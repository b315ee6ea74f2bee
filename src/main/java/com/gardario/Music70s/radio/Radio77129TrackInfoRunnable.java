/*
 * Runnable that shows dialog 2 on a Radio77129 for one item with no lookup result. Only the title
 * and description come from the item, and every other field is blank.
 */
package com.gardario.Music70s.radio;

    final class Radio77129TrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Radio77129 radio;

        Radio77129TrackInfoRunnable(Radio77129 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            // Here prepareTrackInfoDialog runs before the fields are filled, which is the reverse
            // of the order in Radio77129TrackInfoCallback.
            this.radio.prepareTrackInfoDialog();
            this.radio.trackTitle = this.item.title;
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
            this.radio.trackShoutcast = "";
            this.radio.trackDescription = this.item.description;
            this.radio.refreshTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }
