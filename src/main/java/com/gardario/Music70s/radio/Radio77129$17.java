package com.gardario.Music70s.radio;

    final class Radio77129$17 implements Runnable {
        final AudioItem val$item;
        final Radio77129 this$0;

        Radio77129$17(Radio77129 this$0, AudioItem audioItem) {
            this.this$0 = this$0;
            this.val$item = audioItem;
        }

        @Override
        public final void run() {
            // This is the same display without any lookup result: only title and description come
            // from the item. prepareTrackInfoDialog runs here before the fields are set.
            this.this$0.removeDialog(3);
            Radio77129.clearTrackInfo(this.this$0);
            Radio77129.prepareTrackInfoDialog(this.this$0);
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            Radio77129.refreshTrackInfoViews(this.this$0);
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
