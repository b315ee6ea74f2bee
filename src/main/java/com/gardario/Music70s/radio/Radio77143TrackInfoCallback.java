/*
 * Receives a track-info lookup result for one audio item and copies it, along with the item's own
 * title and description, into the radio's track-info fields before showing dialog 2. The radio and
 * item are fixed at construction, so each lookup needs its own callback instance.
 */
package com.gardario.Music70s.radio;

final class Radio77143TrackInfoCallback implements TrackInfoListener {

    Radio77143TrackInfoCallback(Radio77143 radio77143, AudioItem audioitem)
    {
        radio = radio77143;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The track fields must be filled before refreshTrackInfoViews() reads them and dialog 2 is
        // shown.
        radio.removeDialog(3);
        radio.saveListState();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left at earlier values.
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
        radio.showingTrackInfo = true;
        radio.restoreScrollPosition();
        radio.showDialog(2);
    }

    final Radio77143 radio;
    final AudioItem item;
}
