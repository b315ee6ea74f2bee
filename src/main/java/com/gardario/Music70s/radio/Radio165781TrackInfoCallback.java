/*
 * Applies a TrackInfo lookup result to Radio165781. It closes dialog 3, resets and refills the
 * track-info fields, refreshes the views and opens dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio165781TrackInfoCallback
    implements TrackInfoListener
{

    final Radio165781 radio;
    final AudioItem item;

    Radio165781TrackInfoCallback(Radio165781 radio165781, AudioItem audioitem)
    {
        radio = radio165781;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        // The fields are reset first, so the assignments below are the values the views and the
        // dialog see.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null means there is no lookup data, so artist, album and year are blanked. Title and
        // description come from the item either way.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        // Set before prepareTrackInfoDialog runs.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
