/*
 * Runnable that removes dialog 3 and opens Radio81501's track-info dialog 2 from the item alone.
 */
package com.gardario.Music70s.radio;

final class Radio81501TrackInfoRunnable
   implements Runnable
{
   final Radio81501 radio;
   final AudioItem item;

   Radio81501TrackInfoRunnable(Radio81501 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Same result as a null TrackInfo: only the item's title and description are shown.
      radio.removeDialog(3);
      radio.clearTrackInfo();
      // prepareTrackInfoDialog runs right after clearTrackInfo, before any field is set, whereas
      // Radio81501TrackInfoCallback calls it after refreshTrackInfoViews.
      radio.prepareTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfoViews();
      // showingTrackInfo is already true when dialog 2 opens.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
