/*
 * Receives TrackInfo for one AudioItem and shows it in dialog 2 of its Radio165787 screen. It
 * removes dialog 3 and clears earlier info, then takes the title and description from the item and
 * the artist, album and year from the info.
 */
package com.gardario.Music70s.radio;

final class TrackInfoHandler
    implements TrackInfoListener
{

    final Radio165787 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Prepared after the fields and views are filled, just before the dialog is shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    TrackInfoHandler(Radio165787 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
