/*
 * Fills the track info of the given Radio77111 from the AudioItem alone, leaving artist, album,
 * year and Shoutcast text empty, then shows dialog 2 after removing dialog 3.
 */
package com.gardario.Music70s.radio;

final class Radio77111TrackInfoRunnable
	implements Runnable
{
    final Radio77111 outer;
	final AudioItem item;

	Radio77111TrackInfoRunnable(Radio77111 outerInstance, AudioItem audioItem)
	{ outer = outerInstance; item = audioItem; }

	@Override
	public final void run()
	{
		outer.removeDialog(3);		
		outer.clearTrackInfo();		
		// prepareTrackInfoDialog runs here before the fields are filled, not after as in
		// Radio77111TrackInfoCallback.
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
