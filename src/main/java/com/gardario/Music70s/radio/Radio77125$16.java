package com.gardario.Music70s.radio;

final class Radio77125$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio77125 outer;

    Radio77125$16(Radio77125 paramRadio, AudioItem paramAudioItem) {
        outer = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed and old track info cleared before the new values are filled in.
        outer.removeDialog(3);
        Radio77125.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        if (info!=null){
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio77125.refreshTrackInfoView(outer);
        // The fields and view are set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        Radio77125.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
