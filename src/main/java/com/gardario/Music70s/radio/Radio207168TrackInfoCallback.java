/*
 * Turns a TrackInfoListener result into the radio's track info fields and shows dialog 2, taking
 * title and description from the item and artist, album and year from the result.
 */
package com.gardario.Music70s.radio;

final class Radio207168TrackInfoCallback implements TrackInfoListener {
	
	final Radio207168 radio;
	final AudioItem item;
	
	Radio207168TrackInfoCallback(Radio207168 addressTrackInfoActivity, AudioItem audioItem) {
		radio = addressTrackInfoActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// 3: progress dialog while fetching track info
		radio.removeDialog(3);
    	
    	// Runs before the assignments below, so the values set afterwards are the ones left in the
    	// fields.
    	radio.clearTrackInfo();
    	radio.trackInfoTitle = item.title; 
    	
    	// A null result means no metadata: the three fields become empty strings instead of being
    	// read through null.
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
    	radio.refreshTrackInfoViews();
    	radio.showingTrackInfo = true; 
    	// Here prepareTrackInfoDialog() runs after the fields are set and the views refreshed.
    	radio.prepareTrackInfoDialog();
    	// 2: track info dialog
    	radio.showDialog(2);
	}
}
