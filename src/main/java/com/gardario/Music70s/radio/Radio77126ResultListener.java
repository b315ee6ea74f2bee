package com.gardario.Music70s.radio;

/**
 * Keeps the failure text only for codes -3 and -1; other codes are dropped.
 */
final class Radio77126ResultListener
	implements ShoutcastInfoTask.ResultListener
{

	@Override
	public final void onResult( TrackMetadata metadata )
	{
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError( String s, int i )
	{
		if ( i == -3 || i == -1 )
			radio.lastBadHtml = s;
	}
	final AudioItem item;
	final Radio77126 radio;


	Radio77126ResultListener(Radio77126 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}
}
