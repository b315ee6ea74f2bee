package com.gardario.Music70s.radio;

final class Radio81506TrackInfoRunnable
   implements Runnable {
   final Radio81506 this$0;
   final AudioItem val$item;

   Radio81506TrackInfoRunnable(Radio81506 radio81506, AudioItem audioitem) {
      this.this$0 = radio81506;
      this.val$item = audioitem;
   }

   @Override
   public final void run() {
      // Opens dialog 2 with only the item's title and description, leaving every looked-up field
      // blank. The tracklist item is updated before showingTrackInfo is set.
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
