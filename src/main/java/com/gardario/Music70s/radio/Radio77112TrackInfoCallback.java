/*
 * Receives a lookup result for one AudioItem and shows it in the track info dialog of the given
 * Radio77112. Dialog 3 is removed first, and dialog 2 is shown after the fields and views are set.
 */
package com.gardario.Music70s.radio;

final class Radio77112TrackInfoCallback implements TrackInfoListener
{
  final Radio77112 radio;
  final AudioItem item;

  Radio77112TrackInfoCallback(Radio77112 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = this.item.title;

    // Without a result, artist, album and year become empty strings rather than keeping old
    // values.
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
    radio.trackInfoDescription = this.item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
