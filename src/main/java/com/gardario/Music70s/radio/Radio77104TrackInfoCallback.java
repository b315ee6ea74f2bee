/*
 * Copies track details into a Radio77104 and then calls showDialog(2). The title and description
 * always come from the AudioItem. Artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. The Shoutcast text is always set to empty.
 */
package com.gardario.Music70s.radio;

final class Radio77104TrackInfoCallback implements TrackInfoListener {
    final Radio77104 radio;
    final AudioItem item;
    
    Radio77104TrackInfoCallback(final Radio77104 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result is not treated as an error: the dialog is still requested, showing only
        // what the item itself holds.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
