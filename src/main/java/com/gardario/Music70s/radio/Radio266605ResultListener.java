/*
 * Holds one radio and one item for a ShoutcastInfoTask request. A result goes to the radio's
 * showTrackInfo with that item, and some errors set lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio266605ResultListener
	implements ShoutcastInfoTask.ResultListener
{
	 final Radio266605 radio;
	 final AudioItem item;

	Radio266605ResultListener(Radio266605 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		radio.showTrackInfo(item, trackmetadata);
	}

	/**
	 * Each matching error overwrites whatever lastBadHtml held before.
	 */
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
		if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
		{
			radio.lastBadHtml = url;
		}
	}
}
