/*
 * TrackInfoListener bound to one item on a Radio77129. It closes dialog 3, fills the radio's track
 * fields from the item and from the lookup result, and clears the shoutcast text, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.gardario.Music70s.radio;

    final class Radio77129TrackInfoCallback implements TrackInfoListener {
        final AudioItem item;
        final Radio77129 radio;

        Radio77129TrackInfoCallback(Radio77129 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            // Radio77129 keeps these values in trackTitle-style fields, not the trackInfo fields
            // the other radio classes use.
            this.radio.trackTitle = this.item.title;
            // Null info blanks artist, album and year.
            if (trackInfo != null) {
                this.radio.trackArtist = trackInfo.artist;
                this.radio.trackAlbum = trackInfo.album;
                this.radio.trackYear = trackInfo.year;
            } else {
                this.radio.trackArtist = "";
                this.radio.trackAlbum = "";
                this.radio.trackYear = "";
            }
            this.radio.trackShoutcast = "";
            this.radio.trackDescription = this.item.description;
            this.radio.refreshTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.prepareTrackInfoDialog();
            this.radio.showDialog(2);
        }
    }
