/*
 * Copies track details into a Radio77107 and then calls showDialog(2). The title and description
 * always come from the AudioItem. Artist, album and year come from the TrackInfo, or become empty
 * strings when onTrackInfo receives null.
 */
package com.gardario.Music70s.radio;

final class Radio77107TrackInfoCallback implements TrackInfoListener {
    final Radio77107 outer;
    
    final AudioItem item;
    
	Radio77107TrackInfoCallback(Radio77107 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;

        // A null TrackInfo still opens the dialog, with only the item's own title and description
        // filled in.
        if ( trackInfo != null ) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);

	}	
}
