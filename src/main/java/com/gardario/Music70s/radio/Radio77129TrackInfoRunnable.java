package com.gardario.Music70s.radio;

    final class Radio77129TrackInfoRunnable implements Runnable {
        final AudioItem val$item;
        final Radio77129 this$0;

        Radio77129TrackInfoRunnable(Radio77129 this$0, AudioItem audioItem) {
            this.this$0 = this$0;
            this.val$item = audioItem;
        }

        @Override
        public final void run() {
            // This is the same display without any lookup result: only title and description come
            // from the item. prepareTrackInfoDialog runs here before the fields are set.
            this.this$0.removeDialog(3);
            this.this$0.clearTrackInfo();
            this.this$0.prepareTrackInfoDialog();
            this.this$0.trackTitle = this.val$item.title;
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
            this.this$0.trackShoutcast = "";
            this.this$0.trackDescription = this.val$item.description;
            this.this$0.refreshTrackInfoViews();
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
