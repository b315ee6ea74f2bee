/*
 * Receives fetched track details for one AudioItem and shows them in the owner's track-info
 * dialog, blanking artist, album and year when no details arrived.
 */
package com.gardario.Music70s.radio;

final class TrackInfoCallbackHandler implements TrackInfoListener
{
  final Radio77118 owner;
  final AudioItem item;

  TrackInfoCallbackHandler(Radio77118 owner, AudioItem item)
  {
    this.owner = owner;
    this.item  = item;
  }

  @Override public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The item's title and description are used whatever arrives; refreshTrackInfoViews runs
    // before showingTrackInfo is set and dialog 2 is shown.
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle       = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist      = trackInfo.artist;
      owner.trackInfoAlbum       = trackInfo.album;
      owner.trackInfoYear        = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist      = "";
      owner.trackInfoAlbum       = "";
      owner.trackInfoYear        = "";
    }
    owner.trackInfoShoutcast   = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
