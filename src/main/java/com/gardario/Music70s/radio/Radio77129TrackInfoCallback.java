package com.gardario.Music70s.radio;

    final class Radio77129TrackInfoCallback implements TrackInfoListener {
        final AudioItem val$item;
        final Radio77129 this$0;

        Radio77129TrackInfoCallback(Radio77129 this$0, AudioItem audioItem) {
            this.this$0 = this$0;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled.
            this.this$0.removeDialog(3);
            this.this$0.clearTrackInfo();
            this.this$0.trackTitle = this.val$item.title;
            // A null trackInfo blanks artist, album and year, so values from an earlier item do
            // not show. Title and description always come from the item.
            if (trackInfo != null) {
                this.this$0.trackArtist = trackInfo.artist;
                this.this$0.trackAlbum = trackInfo.album;
                this.this$0.trackYear = trackInfo.year;
            } else {
                this.this$0.trackArtist = "";
                this.this$0.trackAlbum = "";
                this.this$0.trackYear = "";
            }
            this.this$0.trackShoutcast = "";
            this.this$0.trackDescription = this.val$item.description;
            this.this$0.refreshTrackInfoViews();
            // The flag is set before showDialog(2) is called.
            this.this$0.showingTrackInfo = true;
            this.this$0.prepareTrackInfoDialog();
            this.this$0.showDialog(2);
        }
    }
