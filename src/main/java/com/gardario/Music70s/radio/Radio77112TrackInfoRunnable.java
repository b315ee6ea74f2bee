/*
 * Runnable that removes dialog 3, resets the Radio77112 track fields and opens dialog 2 for the
 * captured item.
 */
package com.gardario.Music70s.radio;

/**
 * Fallback that shows the item's own title and description with every looked-up field blank.
 */
final class Radio77112TrackInfoRunnable implements Runnable
{
  final Radio77112 radio;
  final AudioItem item;

  Radio77112TrackInfoRunnable(Radio77112 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    // prepareTrackInfoDialog is called here before any field is assigned, so it runs ahead of this
    // item's title and description.
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;

    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
