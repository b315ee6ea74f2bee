/*
 * Applies a TrackInfo result for one item to the radio's fields, refreshes its views and shows the
 * track info dialog once the wait dialog is gone.
 */
package com.gardario.Music70s.radio;

final class Radio77099TrackInfoCallback implements TrackInfoListener {
    final Radio77099 radio;
    final AudioItem item;

	Radio77099TrackInfoCallback(Radio77099 radio, AudioItem audioitem)
	{
		super();
		this.radio = radio;
		item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
		radio.removeDialog(3);	// wait dialog
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings.
		if (trackInfo != null)
		{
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
		// Flag goes true before the dialog is prepared and shown.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);	// track info dialog
    }
}
