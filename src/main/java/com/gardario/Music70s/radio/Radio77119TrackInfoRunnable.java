package com.gardario.Music70s.radio;

final class Radio77119TrackInfoRunnable implements Runnable {
    final Radio77119 this$0;
    final AudioItem val$item;

    Radio77119TrackInfoRunnable(Radio77119 radio77119, AudioItem audioItem) {
        this.this$0 = radio77119;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
