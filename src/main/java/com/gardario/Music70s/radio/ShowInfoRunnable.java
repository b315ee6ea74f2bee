/*
 * Shows track-info dialog 2 for one AudioItem using only the item's own title and description. It
 * first removes dialog 3 and clears earlier info, then blanks the artist, album, year and
 * Shoutcast fields and refreshes the views.
 */
package com.gardario.Music70s.radio;

final class ShowInfoRunnable
    implements Runnable
{

    final Radio165787 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike TrackInfoHandler, prepareTrackInfoDialog runs here before the fields are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    ShowInfoRunnable(Radio165787 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
