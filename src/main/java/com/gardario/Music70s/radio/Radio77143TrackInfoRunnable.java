/*
 * Shows dialog 2 for one audio item without any looked-up data: only the item's title and
 * description are copied, and artist, album, year and the shoutcast field are blanked.
 */
package com.gardario.Music70s.radio;

final class Radio77143TrackInfoRunnable implements Runnable {

    Radio77143TrackInfoRunnable(Radio77143 radio77143, AudioItem audioitem)
    {
        radio = radio77143;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.saveListState();
        // Scroll position is restored here before the fields are set, whereas
        // Radio77143TrackInfoCallback restores it after refreshTrackInfoViews().
        radio.restoreScrollPosition();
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

    final Radio77143 radio;
    final AudioItem item;
}
