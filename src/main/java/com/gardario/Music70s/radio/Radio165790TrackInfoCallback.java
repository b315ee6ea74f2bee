/*
 * Fills the track info dialog for one item from a TrackInfo result, combining the item's title and
 * description with the result's artist, album and year.
 */
package com.gardario.Music70s.radio;

final class Radio165790TrackInfoCallback implements TrackInfoListener {
    final Radio165790 radio;
    final AudioItem item;
    Radio165790TrackInfoCallback (Radio165790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo (TrackInfo info) {
        // Dialog 3 and the shown track info are cleared first. The views are refreshed before
        // dialog 2 is shown.
        radio.removeDialog (3);
        radio.clearTrackInfo ();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of null.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews ();
        radio.showingTrackInfo = true;
        // Unlike the reset task, the dialog is prepared here after the fields are set.
        radio.prepareTrackInfoDialog ();
        radio.showDialog (2);
    }
}
