/*
 * Opens dialog 2 showing just the item's title and description, with artist, album, year and
 * shoutcast cleared, after removing dialog 3.
 */
package com.gardario.Music70s.radio;

final class Radio252477TrackInfoRunnable implements Runnable
{
  final Radio252477 radio;
  final AudioItem item;
  
  Radio252477TrackInfoRunnable(Radio252477 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    
    // Called before the fields are assigned, unlike in Radio252477TrackInfoCallback.
    radio.prepareTrackInfoDialog();
    
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    
    radio.showDialog(2);
  }
}
