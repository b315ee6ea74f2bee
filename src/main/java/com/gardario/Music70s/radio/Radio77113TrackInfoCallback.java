/*
 * Fills the trackInfo fields of the given Radio77113 from its AudioItem and a lookup result, then
 * refreshes the views, marks the info as showing and swaps dialog 3 for dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77113TrackInfoCallback implements TrackInfoListener {
    final Radio77113 radio;
    final AudioItem item;

    Radio77113TrackInfoCallback(Radio77113 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // On a null result artist, album and year are set to empty strings. Title and description
        // always come from the item, and the Shoutcast text is always emptied.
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
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
