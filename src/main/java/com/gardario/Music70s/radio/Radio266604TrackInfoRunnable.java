/*
 * Shows dialog 2 for an item with no fetched metadata: title and description come from the item,
 * while artist, album, year and shoutcast are empty strings.
 */
package com.gardario.Music70s.radio;

final class Radio266604TrackInfoRunnable implements Runnable {
    final Radio266604 radio;
    final AudioItem item;
    Radio266604TrackInfoRunnable(final Radio266604 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Prepares the dialog before assigning fields; Radio266604TrackInfoCallback does it after
        // refreshing the views.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
