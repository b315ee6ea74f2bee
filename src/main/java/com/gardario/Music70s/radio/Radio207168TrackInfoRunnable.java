/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3; artist,
 * album, year and shoutcast are set to empty strings.
 */
package com.gardario.Music70s.radio;

final class Radio207168TrackInfoRunnable implements Runnable {
	
	final Radio207168 radio;
	final AudioItem item;
	
	Radio207168TrackInfoRunnable(Radio207168 addressTrackInfoActivity, AudioItem audioItem) {
		radio = addressTrackInfoActivity;
		item = audioItem;
	}

	@Override
    public final void run() {
    	// 3: progress dialog while fetching track info
    	radio.removeDialog(3);
    	
    	radio.clearTrackInfo();
    	// Called before the fields are assigned, the reverse of Radio207168TrackInfoCallback,
    	// which calls it after refreshTrackInfoViews().
    	radio.prepareTrackInfoDialog();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = ""; 
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.refreshTrackInfoViews();
    	radio.showingTrackInfo = true; 
    	// 2: track info dialog
    	radio.showDialog(2); 
    }
}
