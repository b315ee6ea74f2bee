/*
 * Fills the radio's track-info fields with only the item's title and description, blanks artist,
 * album, year and shoutcast text, then removes dialog 3 and shows dialog 2.
 */
package com.gardario.Music70s.radio;

final class EmptyInfoRunnable
implements Runnable
{
	final Radio252476 radio;
	final AudioItem item;


	EmptyInfoRunnable(Radio252476 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
