/*
 * Runnable that swaps the progress dialog for the track-info dialog of one AudioItem. It fills in
 * only the item's title and description and blanks the other fields.
 */
package com.gardario.Music70s.radio;

final class TrackInfoUpdater implements Runnable {
    final Radio81504 radio;
    final AudioItem item;
    TrackInfoUpdater(Radio81504 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio81504.TRACK_INFO_PROGRESS_DIALOG_ID);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are set before the refresh so the views show this item's values and not
        // earlier ones.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio81504.TRACK_INFO_DIALOG_ID);
    }
}
