package com.gardario.Music70s.radio;

final class Radio77143TrackInfoRunnable implements Runnable {

    Radio77143TrackInfoRunnable(Radio77143 radio77143, AudioItem audioitem)
    {
        this$0 = radio77143;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.saveListState();
        this$0.restoreScrollPosition();
        // Only the item's own title and description are known here. Every other field is cleared
        // before the views are updated.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio77143 this$0;
    final AudioItem item;
}
