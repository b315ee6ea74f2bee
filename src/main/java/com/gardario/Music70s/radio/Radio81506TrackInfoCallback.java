package com.gardario.Music70s.radio;

/**
 * Shows the track info dialog once the track info for an AudioItem has been looked up.
 */
final class Radio81506TrackInfoCallback
   implements TrackInfoListener {
   final Radio81506 this$0;
   final AudioItem val$item;

   Radio81506TrackInfoCallback(Radio81506 radio81506, AudioItem audioitem) {
      this.this$0 = radio81506;
      this.val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo track) {
      // Dialog 3 is closed and updates stopped before the fields are filled. Dialog 2 is shown
      // only after every field is set.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null track still opens dialog 2, with empty artist, album and year.
      if (track != null) {
         this.this$0.trackInfoArtist = track.artist;
         this.this$0.trackInfoAlbum = track.album;
         this.this$0.trackInfoYear = track.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
