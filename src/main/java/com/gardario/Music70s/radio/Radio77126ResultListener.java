/*
 * Routes a ShoutcastInfoTask outcome for one AudioItem back to its Radio77126: metadata goes to
 * showTrackInfo, while some failures store their text.
 */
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
	public final void onError( String url, int code )
	{
		// A later qualifying failure overwrites the text stored by an earlier one.
		if ( code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS )
			radio.lastBadHtml = url;
	}
	final AudioItem item;
	final Radio77126 radio;


	Radio77126ResultListener(Radio77126 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}
}
