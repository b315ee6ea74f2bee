package com.gardario.Music70s.radio;

final class Radio77119TrackInfoCallback implements TrackInfoListener {
    final Radio77119 this$0;
    final AudioItem val$item;

    Radio77119TrackInfoCallback(Radio77119 radio77119, AudioItem audioItem) {
        this.this$0 = radio77119;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clears the previous track fields so no earlier values remain. Title and description
        // always come from the item.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no TrackInfo, artist, album and year become empty strings rather than keeping stale
        // values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
