package com.gardario.Music70s.radio;

    final class Radio77129$16 implements TrackInfoCallback {
        final AudioItem val$item;
        final Radio77129 this$0;

        Radio77129$16(Radio77129 this$0, AudioItem audioItem) {
            this.this$0 = this$0;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled.
            this.this$0.removeDialog(3);
            Radio77129.clearTrackInfo(this.this$0);
            this.this$0.trackInfoTitle = this.val$item.title;
            // A null trackInfo blanks artist, album and year, so values from an earlier item do
            // not show. Title and description always come from the item.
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
            Radio77129.refreshTrackInfoViews(this.this$0);
            // The flag is set before showDialog(2) is called.
            this.this$0.showingTrackInfo = true;
            Radio77129.prepareTrackInfoDialog(this.this$0);
            this.this$0.showDialog(2);
        }
    }
