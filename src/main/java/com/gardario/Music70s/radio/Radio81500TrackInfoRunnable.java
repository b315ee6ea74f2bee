/*
 * Shows dialog 2 for one item with no looked-up data, filling only trackTitle and trackDescription
 * from the item.
 */
package com.gardario.Music70s.radio;

final class Radio81500TrackInfoRunnable
    implements Runnable
{
    private final AudioItem item;

    Radio81500TrackInfoRunnable(Radio81500 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // prepareTrackInfoDialog() runs before the fields are assigned, unlike in
        // Radio81500TrackInfoCallback, where it follows refreshTrackInfoViews().
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio81500 radio;
}
