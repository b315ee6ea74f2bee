package com.gardario.Music70s.radio;

final class ShowTrackInfoRunnable implements Runnable
{
  final Radio77118 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio77118 owner, AudioItem item)
  {
    this.owner = owner;
    this.item  = item;
  }

  /**
   * This fills in only the item's title and description. Unlike the callback handler, it prepares
   * the dialog before setting the fields.
   */
  @Override public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle       = item.title;
    owner.trackInfoArtist      = "";
    owner.trackInfoAlbum       = "";
    owner.trackInfoYear        = "";
    owner.trackInfoShoutcast   = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
