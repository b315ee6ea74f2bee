package com.gardario.Music70s.radio;

final class InfoLoadedCallback
implements TrackInfoListener
{
	final Radio252476 radio;
	final AudioItem item;


	InfoLoadedCallback(Radio252476 r, AudioItem a)
	{
		radio = r;
		item = a;
	}


	@Override
	public final void onTrackInfo(TrackInfo i)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;

		if (i != null)
		{
			radio.trackInfoArtist = i.artist;
			radio.trackInfoAlbum = i.album;
			radio.trackInfoYear = i.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
