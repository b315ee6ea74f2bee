/*
 * Shows dialog 2 with track info taken from the AudioItem alone: the title and description are
 * copied and the artist, album, year and Shoutcast fields are emptied. Unlike the callback, it
 * calls prepareTrackInfoDialog before setting the fields.
 */
package com.gardario.Music70s.radio;

final class Radio77138TrackInfoRunnable implements Runnable
{
  final Radio77138 radio;
  final AudioItem item;

  Radio77138TrackInfoRunnable(
    Radio77138 radio,
    AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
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
