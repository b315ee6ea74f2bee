/*
 * Resets the shown track info to the item's own title and description with empty artist, album,
 * year and Shoutcast fields, then shows dialog 2 in place of dialog 3.
 */
package com.gardario.Music70s.radio;

final class Radio165790ResetTrackInfo implements Runnable {
    final Radio165790 radio;
    final AudioItem item;
    Radio165790ResetTrackInfo (Radio165790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run () {
        radio.removeDialog (3);
        radio.clearTrackInfo ();
        radio.prepareTrackInfoDialog ();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set, so dialog 2 opens with the reset
        // values.
        radio.refreshTrackInfoViews ();
        radio.showingTrackInfo = true;
        radio.showDialog (2);
    }
}
