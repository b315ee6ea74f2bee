/*
 * Fills the track info fields of whichever screen it was built with, using a TrackInfo result and
 * its audio item, and then shows the info dialog. onTrackInfo removes dialog 3 and clears old
 * info. It takes the title and description from the item, and the artist, album and year from the
 * result, or blanks when the result is null. It then refreshes the views, prepares the dialog and
 * shows dialog 2.
 */
package com.gardario.Music70s.radio;

/**
 * Shows the track info dialog for an audio item, using the loaded track info if available.
 */
final class TrackInfoCallbackListener implements TrackInfoListener {

    /* Properties */

    final AudioItem audioItem;
    /**
     * Each constructor sets only one of these two; if both are null, onTrackInfo does nothing.
     */
    Radio77130 radio77130;
    Radio77122 radio77122;

    /* Constructors */

    /**
     * @param radio The instance to send the results to.
     * @param audioItem The related audio item for the info.
     */
    TrackInfoCallbackListener(Radio77130 radio, AudioItem audioItem) {
        this.radio77130 = radio;
        this.audioItem = audioItem;
    }

    TrackInfoCallbackListener(final Radio77122 radio, final AudioItem item) {
        this.radio77122 = radio;
        this.audioItem = item;
    }

    /* Overrides: TrackInfoListener */

    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The Radio77130 branch is checked first; both branches run the same steps in the same
        // order.
        if (radio77130 != null) {
            final Radio77130 radio = radio77130;
            radio.removeDialog(3);

            radio.clearTrackInfo();

            radio.trackInfoTitle = audioItem.title;

            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            // The shoutcast field is always cleared, because this callback never fills it.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = audioItem.description;

            radio.refreshTrackInfoViews();

            radio.showingTrackInfo = true;

            // Views are refreshed and showingTrackInfo is set before the dialog is prepared and
            // shown, unlike TrackInfoFallback, which prepares the dialog before filling the
            // fields.
            radio.prepareTrackInfoDialog();

            radio.showDialog(2);
        } else if (radio77122 != null) {
            final Radio77122 radio = radio77122;
            final AudioItem item = audioItem;
            radio.removeDialog(3);

            radio.clearTrackInfo();

            radio.trackInfoTitle = item.title;

            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            }
            else {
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
    }

}
