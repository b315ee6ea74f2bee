/*
 * Runnable that fills the track-info fields of a Radio77110 from one AudioItem and then shows
 * dialog 2 in place of dialog 3.
 */
package com.gardario.Music70s.radio;

final class  ShowTrackInfoTask implements Runnable {
    final Radio77110 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio77110 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        // Only the item's title and description are used; the other four fields are set to empty
        // strings before the views are refreshed.
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
