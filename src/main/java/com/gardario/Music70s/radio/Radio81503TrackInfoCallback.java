/*
 * Applies a track-info lookup result for one item to Radio81503 and opens dialog 2. Title and
 * description always come from the item, artist, album and year come from the result, and the
 * shoutcast field is always blanked on this path.
 */
package com.gardario.Music70s.radio;

final class Radio81503TrackInfoCallback implements TrackInfoListener {
   final Radio81503 radio;
   final AudioItem item;

   Radio81503TrackInfoCallback(Radio81503 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      // With a null result, artist, album and year are set to empty strings rather than skipped,
      // so no earlier lookup's values remain in them.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
