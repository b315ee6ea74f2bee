/*
 * TrackInfoListener bound to one item on a Radio77132. Once the lookup ends it removes dialog 3
 * and copies the title and description from the item and the artist, album and year from the
 * result, then marks and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class Radio77132TrackInfoCallback implements TrackInfoListener
{
	final Radio77132 radio;
    final AudioItem audioItem;

    Radio77132TrackInfoCallback( Radio77132 radio, final AudioItem audioItem )
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }
	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
	    radio.removeDialog(3);
	    radio.clearTrackInfo();
	    radio.trackInfoTitle=audioItem.title;
	    // A null result gives three empty strings.
	    if (info!=null) {
			radio.trackInfoArtist=info.artist;
			radio.trackInfoAlbum=info.album;
			radio.trackInfoYear=info.year;
	    }
	    else {
	    	radio.trackInfoArtist="";
	    	radio.trackInfoAlbum="";
	    	radio.trackInfoYear="";
	    }
	    radio.trackInfoShoutcast="";
	    radio.trackInfoDescription=audioItem.description;
		radio.refreshTrackInfoViews();
	    radio.showingTrackInfo=true;
	    radio.prepareTrackInfoDialog();
	    radio.showDialog(2);
	}
  	
}
