package com.gardario.Music70s.radio;

final class Radio252477TrackInfoRunnable implements Runnable
{
  final Radio252477 this$0;
  final AudioItem val$item;
  
  Radio252477TrackInfoRunnable(Radio252477 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    
    this$0.prepareTrackInfoDialog();
    
    // Fills the dialog with only the item's title and description and clears artist, album and
    // year.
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
}
