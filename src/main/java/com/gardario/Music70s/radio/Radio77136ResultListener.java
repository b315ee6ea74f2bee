/*
 * Routes a ShoutcastInfoTask outcome for one item to a Radio77136. Metadata goes to showTrackInfo,
 * and two error codes record the html argument in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77136ResultListener
	implements ShoutcastInfoTask.ResultListener
{
	final AudioItem audioItem;

	Radio77136ResultListener(Radio77136 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		radio.showTrackInfo(audioItem, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// The order of the cases does not matter; any code other than the two listed falls to
		// default and does nothing.
		switch (errorCode)
		{
		default:
			break;

		case ShoutcastInfoTask.ERROR_NOT_STATUS: 
		case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE: 
			radio.lastBadHtml = html;
			break;
		}
	}

	final Radio77136 radio;
}
