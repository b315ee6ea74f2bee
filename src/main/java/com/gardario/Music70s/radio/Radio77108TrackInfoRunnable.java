/*
 * Runnable that loads an AudioItem's title and description into the radio's track-info fields,
 * blanks the other fields, refreshes the views and then shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77108TrackInfoRunnable
    implements Runnable
{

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
        // This runs only after every field is assigned, so the views show this item's values.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio77108TrackInfoRunnable(Radio77108 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio77108 radio;
    final AudioItem item;


}
