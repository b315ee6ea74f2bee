/*
 * Copies one item's title and description, plus artist, album and year from a lookup result, into
 * the radio's track fields, then refreshes and shows dialog 2. This radio class uses
 * trackTitle-style field names rather than the trackInfo ones used by the other radio classes.
 */
package com.gardario.Music70s.radio;

final class Radio81500TrackInfoCallback
implements TrackInfoListener
{
    private final AudioItem item;

    Radio81500TrackInfoCallback(Radio81500 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        // When the lookup returns null, artist, album and year become empty strings.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    private final Radio81500 radio;
}
