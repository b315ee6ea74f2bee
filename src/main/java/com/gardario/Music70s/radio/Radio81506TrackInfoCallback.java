/*
 * Writes the lookup result into Radio81506's track-info fields, with title and description taken
 * from the held item, then refreshes the views, marks showingTrackInfo, prepares dialog 2 and
 * shows it after dialog 3 is removed.
 */
package com.gardario.Music70s.radio;

/**
 * Shows the track info dialog once the track info for an AudioItem has been looked up.
 */
final class Radio81506TrackInfoCallback
   implements TrackInfoListener {
   final Radio81506 radio;
   final AudioItem item;

   Radio81506TrackInfoCallback(Radio81506 radio81506, AudioItem audioitem) {
      this.radio = radio81506;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo track) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      // A null result takes the else branch: artist, album and year become empty strings, and the
      // dialog is still shown.
      if (track != null) {
         this.radio.trackInfoArtist = track.artist;
         this.radio.trackInfoAlbum = track.album;
         this.radio.trackInfoYear = track.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      // prepareTrackInfoDialog() comes after the fields are filled here, while
      // Radio81506TrackInfoRunnable calls it before.
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
