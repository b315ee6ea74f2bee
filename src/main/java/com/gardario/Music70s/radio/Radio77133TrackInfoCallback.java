/*
 * Listener bound to one item and its Radio77133. It removes dialog 3 first, fills every trackInfo
 * field, refreshes the views and sets showingTrackInfo, and only then prepares and shows dialog 2.
 */
package com.gardario.Music70s.radio;

/**
 * Receives {@link TrackInfo} for the current {@link AudioItem},
 * then shows the track info dialog.
 */
final class Radio77133TrackInfoCallback implements TrackInfoListener {

    final Radio77133 parent;
    final AudioItem item;

    Radio77133TrackInfoCallback(final Radio77133 parent, final AudioItem ai) {
        super();
        this.parent = parent;
        item = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        parent.removeDialog(3);
        parent.clearTrackInfo();
        parent.trackInfoTitle = item.title;
        // With no TrackInfo, the artist, album and year become empty strings, not null.
        if (trackInfo != null) {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        }
        else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }

        // The shoutcast text is always cleared, because this path sets no Shoutcast details.
        parent.trackInfoShoutcast = "";

        parent.trackInfoDescription = item.description;

        parent.refreshTrackInfoViews();
        parent.showingTrackInfo = true;
        parent.prepareTrackInfoDialog();
        parent.showDialog(2);
    }
}
