/*
 * Turns a lookup result into dialog 2 of the given Radio77116. Dialog 3 is removed, the trackInfo
 * fields are filled from the item and result, and the views are refreshed before the dialog is
 * shown.
 */
package com.gardario.Music70s.radio;

final class Radio77116TrackInfoCallback implements TrackInfoListener {

    final Radio77116 outer;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result empties artist, album and year. Title and description come from the item
        // either way.
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
    Radio77116TrackInfoCallback(Radio77116 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }
}
