/*
 * Runnable that shows dialog 2 on a Radio77132 for one item with only its title and description
 * filled in; artist, album, year and shoutcast are blank.
 */
package com.gardario.Music70s.radio;

final class Radio77132TrackInfoRunnable implements Runnable
{
	final Radio77132 radio;
    final AudioItem audioItem;

    Radio77132TrackInfoRunnable( Radio77132 radio, final AudioItem audioItem )
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }
	@Override
	public final void run()
	{
            radio.removeDialog( 3 );
            radio.clearTrackInfo();
            // prepareTrackInfoDialog is called before the fields change, unlike the callback,
            // which calls it after refreshing the views.
            radio.prepareTrackInfoDialog();
            
            radio.trackInfoTitle = audioItem.title;
            radio.trackInfoArtist="";
            radio.trackInfoAlbum="";
            radio.trackInfoYear="";
            radio.trackInfoShoutcast="";
            radio.trackInfoDescription=audioItem.description;
            radio.refreshTrackInfoViews();

            radio.showingTrackInfo = true;
            radio.showDialog( 2 );

    }
}
