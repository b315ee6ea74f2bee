/*
 * Fills the Radio77125 track-info fields from a lookup result plus the item's own title and
 * description, refreshes the views, then swaps dialog 3 for dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77125TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio77125 outer;

    Radio77125TrackInfoCallback(Radio77125 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (info!=null){
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
