package com.gardario.Music70s.radio;

/**
 * Receives audio track metadata for an item.
 */
final class Radio81499ResultListener implements ShoutcastInfoTask.ResultListener
{
	final Radio81499 radio;

	final AudioItem item;

	/**
	 * Constructor.
	 */
	Radio81499ResultListener(Radio81499 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 store the html, and each match overwrites the previous one.
		// Any other code is ignored.
		if (errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS)
		{
			// Keep only the last received html.
			radio.lastBadHtml = html;
		}
	}
}
