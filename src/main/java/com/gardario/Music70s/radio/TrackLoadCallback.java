/*
 * Passes a ShoutcastInfoTask result to the radio: metadata goes to showTrackInfo with the stored
 * item, and two error codes record the failing URL.
 */
package com.gardario.Music70s.radio;

final class TrackLoadCallback
implements ShoutcastInfoTask.ResultListener
{
	final Radio252476 radio;
	final AudioItem item;


	TrackLoadCallback(Radio252476 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onResult(TrackMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}


	@Override
	public final void onError(String url, int code)
	{
		// Only these two codes store the URL; any other error is ignored.
		if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
		{
			radio.lastBadHtml = url;
		}
	}
}
