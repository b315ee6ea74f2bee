/*
 * Handles a TrackInfoListener result for one item: removes dialog 3, fills the radio's track info
 * fields, refreshes the views and opens dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio252477TrackInfoCallback implements TrackInfoListener
{
  final Radio252477 radio;
  final AudioItem item;
  
  Radio252477TrackInfoCallback(Radio252477 radio, AudioItem item)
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
    // With null info, artist, album and year fall back to empty strings.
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
    // Shoutcast text is always empty on this path, whatever info holds.
    radio.trackInfoShoutcast = "";
    
    radio.trackInfoDescription = item.description;
    
    radio.refreshTrackInfoViews();
    
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
