/*
 * Fills a Radio77107's track-info fields from an AudioItem alone and calls showDialog(2). Artist,
 * album, year and the Shoutcast text are set to empty.
 */
package com.gardario.Music70s.radio;

final class Radio77107TrackInfoRunnable implements Runnable {
    final Radio77107 outer;
    
    final AudioItem item;
    
	Radio77107TrackInfoRunnable(Radio77107 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are assigned, the reverse of the
        // order in the TrackInfo callback.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);	
	}
	
}
