/*
 * TrackInfoListener that removes dialog 3, fills the Radio102829 activity's trackInfo fields and
 * opens dialog 2. A null TrackInfo still opens the dialog, with the item's title and description
 * and blank artist, album and year; the shoutcast field is blanked in both cases, and the fields
 * are set before the dialog is shown.
 */
package com.gardario.Music70s.radio;

final class Radio102829TrackInfoCallback implements TrackInfoListener {
    final Radio102829 outer;
    final AudioItem item;

    Radio102829TrackInfoCallback(Radio102829 activity, AudioItem itm) {
        outer = activity;
        item = itm;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled before refreshTrackInfoViews() and showDialog(2) so the dialog
        // opens with the new values.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
