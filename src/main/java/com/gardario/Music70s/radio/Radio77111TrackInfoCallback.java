/*
 * Turns a track lookup result into the track info dialog of the given Radio77111. It removes
 * dialog 3, fills the trackInfo fields from the item and the result, refreshes the views and shows
 * dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77111TrackInfoCallback
	implements TrackInfoListener
{	
	final Radio77111 outer;
	final AudioItem item;
	
	Radio77111TrackInfoCallback(Radio77111 outerInstance, AudioItem audioItem)
	{ outer = outerInstance; item = audioItem; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{	
		outer.removeDialog(3);
		outer.clearTrackInfo();		
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, while title and description still
		// come from the item.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;		
		// Fields must be set before refreshTrackInfoViews, and the dialog is shown only after that.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;		
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
