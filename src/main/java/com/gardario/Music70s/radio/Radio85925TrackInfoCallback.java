/*
 * Receives a track-info lookup result for one item on Radio85925 and shows it in dialog 2. Title
 * and description always come from the item, artist, album and year from the result, and the
 * shoutcast field is always emptied.
 */
package com.gardario.Music70s.radio;

    final class Radio85925TrackInfoCallback implements TrackInfoListener {
        final Radio85925 radio;
        final AudioItem item;

        Radio85925TrackInfoCallback(Radio85925 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
            // If trackInfo is null, the three looked-up fields become empty strings and the dialog
            // is still shown.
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

            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            // Dialog 2 is prepared only after every field is set and showingTrackInfo is true.
            radio.prepareTrackInfoDialog();

            radio.showDialog(2);
        }
    }
