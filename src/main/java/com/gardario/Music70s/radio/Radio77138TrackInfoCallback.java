/*
 * Fills the Radio77138 track-info fields for one AudioItem from a TrackInfo lookup and then shows
 * dialog 2. Title and description come from the item; artist, album and year come from the info,
 * or become empty strings when it is null, and the Shoutcast field is always emptied.
 */
package com.gardario.Music70s.radio;

final class Radio77138TrackInfoCallback implements TrackInfoListener
{
  final Radio77138 radio;
  final AudioItem item;

  Radio77138TrackInfoCallback(
    Radio77138 radio,
    AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    // Cleared first so no value from an earlier track survives.
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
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
