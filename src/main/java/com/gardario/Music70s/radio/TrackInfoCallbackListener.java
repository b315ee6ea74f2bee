package com.gardario.Music70s.radio;

/**
 * Shows the track info dialog for an audio item, using the loaded track info if available.
 */
final class TrackInfoCallbackListener implements TrackInfoListener {

    /* Properties */

    final AudioItem audioItem;
    final Radio77130 radio;

    /* Constructors */

    /**
     * @param radio The instance to send the results to.
     * @param audioItem The related audio item for the info.
     */
    TrackInfoCallbackListener(Radio77130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    /* Overrides: TrackInfoListener */

    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog discards dialog 3 instead of only dismissing it, so it is created fresh
        // next time.
        radio.removeDialog(3);

        radio.clearTrackInfo();

        radio.trackInfoTitle = audioItem.title;

        // With no info, fields are cleared to "" so values from a previous track are not shown.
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
        radio.trackInfoDescription = audioItem.description;

        // Every field is assigned before this call and before showDialog(2).
        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();

        radio.showDialog(2);
    }

}
