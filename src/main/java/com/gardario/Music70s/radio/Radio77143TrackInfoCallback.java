package com.gardario.Music70s.radio;

final class Radio77143TrackInfoCallback implements TrackInfoListener {

    Radio77143TrackInfoCallback(Radio77143 radio77143, AudioItem audioitem)
    {
        this$0 = radio77143;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The track fields must be filled before updateTrackInfoViews() reads them and dialog 2 is
        // shown.
        this$0.removeDialog(3);
        this$0.saveListState();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, the fields are blanked so the dialog shows no values left over
            // from an earlier track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.restoreScrollPosition();
        this$0.showDialog(2);
    }

    final Radio77143 this$0;
    final AudioItem item;
}
