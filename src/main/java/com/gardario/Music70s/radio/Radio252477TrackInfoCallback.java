package com.gardario.Music70s.radio;

final class Radio252477TrackInfoCallback implements TrackInfoListener
{
  final Radio252477 this$0;
  final AudioItem val$item;
  
  Radio252477TrackInfoCallback(Radio252477 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    // With null info, artist, album and year are blank, but title and description still come from
    // the item.
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    
    this$0.trackInfoDescription = val$item.description;
    
    this$0.refreshTrackInfoViews();
    
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
