package com.gardario.Music70s.radio;

final class Radio77116TrackInfoRunnable
    implements Runnable {

    final Radio77116 this$0;
    final AudioItem val$item;

    /**
     * Same display as the track-info callback but without looked-up details: only the item's title
     * and description are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio77116TrackInfoRunnable(Radio77116 outer, AudioItem audioitem) {
        this$0 = outer;
        val$item = audioitem;
    }
}
