/*
 * Receives a TrackInfo lookup result for one AudioItem and shows it in the activity's dialog 2
 * after removing dialog 3. Title and description always come from the item, artist, album and year
 * come from the result, and the Shoutcast field is blanked on both paths.
 */
package com.gardario.Music70s.radio;

final class Radio77108TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // A null result still shows the dialog, using the item's title and description with empty
        // artist, album and year.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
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
        radio.prepareTrackInfoDialog();
        // showDialog(2) comes last, after the refresh, the flag and prepareTrackInfoDialog, so the
        // dialog opens with this track's fields already in place.
        radio.showDialog(2);
    }

    Radio77108TrackInfoCallback(Radio77108 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio77108 radio;
    final AudioItem item;


}
