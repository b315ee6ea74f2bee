/*
 * Receives a TrackInfo result for one item and shows it in the radio's dialog 2, taking title and
 * description from the item and artist, album and year from the result.
 */
package com.gardario.Music70s.radio;

final class Radio266604TrackInfoCallback implements TrackInfoListener {
    final Radio266604 radio;
    final AudioItem item;
    Radio266604TrackInfoCallback(final Radio266604 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo (final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // When info is null, the three fields get empty strings instead of being read from it.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        // Flag is set before the dialog is prepared and shown.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }

}
