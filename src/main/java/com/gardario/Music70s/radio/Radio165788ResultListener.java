/*
 * Hands metadata from ShoutcastInfoTask, together with the captured item, to the radio's
 * showTrackInfo.
 */
package com.gardario.Music70s.radio;

final class Radio165788ResultListener implements
		ShoutcastInfoTask.ResultListener
{
	final Radio165788 radio;
	final AudioItem item;

	Radio165788ResultListener(Radio165788 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessageShort, int errorCode)
	{
		// Only these two codes save the short message in lastBadHtml; every other error code is
		// ignored.
		if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE
				|| errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS)
		{
			radio.lastBadHtml = errorMessageShort;
		}
	}
}
