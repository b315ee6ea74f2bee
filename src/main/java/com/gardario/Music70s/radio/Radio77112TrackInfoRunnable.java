package com.gardario.Music70s.radio;

/**
 * Fallback that shows the item's own title and description with every looked-up field blank.
 */
final class Radio77112TrackInfoRunnable implements Runnable
{
  final Radio77112 this$0;
  final AudioItem val$item;

  Radio77112TrackInfoRunnable(Radio77112 radio, AudioItem item)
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
    this$0.trackInfoTitle = this.val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$item.description;

    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
