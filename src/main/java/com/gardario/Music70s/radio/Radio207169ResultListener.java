package com.gardario.Music70s.radio;

final class Radio207169ResultListener implements ShoutcastInfoTask.ResultListener
{
	final AudioItem item;

	Radio207169ResultListener(Radio207169 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
	    radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message in lastBadHtml, and other errors are ignored.
		if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
			radio.lastBadHtml = message;
	}

	final Radio207169 radio;
}
