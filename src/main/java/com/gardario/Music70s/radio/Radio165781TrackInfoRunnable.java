/*
 * After closing dialog 3, opens dialog 2 for an item with no lookup data. Only title and
 * description are filled; the other fields are left empty.
 */
package com.gardario.Music70s.radio;

final class Radio165781TrackInfoRunnable
    implements Runnable
{

    final Radio165781 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // This is called before the fields are set, whereas the callback calls it after
        // refreshTrackInfoViews.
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

    Radio165781TrackInfoRunnable(Radio165781 radio165781, AudioItem audioitem)
    {
        radio = radio165781;
        item = audioitem;
    }
}
