package com.gardario.Music70s.radio;

final class Radio77108TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo i)
    {
        // A null result still shows the dialog, using the item's title and description with empty
        // artist, album and year.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (i != null)
        {
            radio.trackInfoArtist = i.artist;
            radio.trackInfoAlbum = i.album;
            radio.trackInfoYear = i.year;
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
        radio.showDialog(2);
    }

    Radio77108TrackInfoCallback(Radio77108 this$0, AudioItem items)
    {
        radio = this$0;
        item = items;
    }

    final Radio77108 radio;
    final AudioItem item;


}
