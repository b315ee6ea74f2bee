/*
 * Forwards a metadata result for one item to showTrackInfo and, for the two status-page error
 * codes only, stores the error's first argument in lastHtml.
 */
package com.gardario.Music70s.radio;

final class Radio81508ResultListener
	implements ShoutcastInfoTask.ResultListener
{
	final Radio81508 activity;
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata trackinfo)
	{
		activity.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// This class writes lastHtml rather than lastBadHtml, and other codes leave it unchanged.
		if(code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
			activity.lastHtml = url;
	}

	Radio81508ResultListener(Radio81508 radio81508, AudioItem audioitem)
	{
		activity = radio81508;
		item = audioitem;
	}
}
