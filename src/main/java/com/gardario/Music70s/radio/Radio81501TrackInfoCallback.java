/*
 * Delivers a lookup result for one item into Radio81501's track-info fields, then refreshes the
 * views, prepares dialog 2 and shows it after removing dialog 3.
 */
package com.gardario.Music70s.radio;

final class Radio81501TrackInfoCallback
   implements TrackInfoListener
{
   final Radio81501 radio;
   final AudioItem item;

   Radio81501TrackInfoCallback(Radio81501 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      radio.removeDialog(3);
      radio.clearTrackInfo();
      radio.trackInfoTitle = item.title;
      // The null branch keeps the dialog path going with blank artist, album and year, so an empty
      // result still shows the item's title and description.
      if (info != null)
      {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoDialog();
      radio.showDialog(2);
   }
}
