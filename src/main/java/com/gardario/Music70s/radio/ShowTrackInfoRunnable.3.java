package com.gardario.Music70s.radio;

/**
 * Shows the track info dialog with only the audio item's own info.
 */
final class ShowTrackInfoRunnable implements Runnable {

    /* Properties */

    final AudioItem audioItem;
    final Radio77130 radio;

    /* Constructors */

    /**
     * @param radio The instance to send the results to.
     * @param audioItem The related audio item for the info.
     */
    ShowTrackInfoRunnable(Radio77130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    /* Methods: public */

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.showTrackInfo();

        // Unlike the callback listener, the menu title is updated here before the info fields are
        // set.
        radio.updateSlidingMenuTitle();

        radio.trackInfoTitle = audioItem.title;
        // Cleared so values from a previous track do not remain in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;

        radio.updateTrackInfoDialog();

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }

}
