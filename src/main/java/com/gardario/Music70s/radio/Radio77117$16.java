package com.gardario.Music70s.radio;

final class Radio77117$16 implements TrackInfoCallback {
    final Radio77117 radio;
    final AudioItem item;

    Radio77117$16(Radio77117 this$0, AudioItem val$item) {
        radio = this$0;
        item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and every track field is set before showDialog(2) is called.
        radio.removeDialog(3);
        Radio77117.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values from
        // an earlier track do not remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio77117.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio77117.access$5400(radio);
        radio.showDialog(2);
    }
}
