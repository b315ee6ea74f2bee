/*
 * Routes a ShoutcastInfoTask outcome for one AudioItem back to its Radio77111. onResult passes the
 * item and the metadata to showTrackInfo, and onError may record the returned html in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77111ResultListener
	implements ShoutcastInfoTask.ResultListener
{
    final Radio77111 outer;
	final AudioItem item;
	
	Radio77111ResultListener(Radio77111 outerInstance, AudioItem audioItem)
	{ outer = outerInstance; item = audioItem; }

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{ outer.showTrackInfo(item, trackMetadata); }
	
	@Override
	public final void onError(String html, int httpError)
	{
	 	// Only error codes -3 and -1 keep the returned html. Other errors are ignored.
	 	if(httpError == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || httpError == ShoutcastInfoTask.ERROR_NOT_STATUS)
			outer.lastBadHtml = html;
	}	
}
