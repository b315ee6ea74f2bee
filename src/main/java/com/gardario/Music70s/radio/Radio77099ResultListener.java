/*
 * Routes one item's ShoutcastInfoTask outcome. Metadata goes through the static
 * Radio77099.deliverTrackInfo along with the radio and item, and matching errors are kept in the
 * radio's lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77099ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77099 radio;
    final AudioItem item;

	Radio77099ResultListener(Radio77099 radio, AudioItem audioitem)
	{
		super();
		this.radio = radio;
		item = audioitem;
	}

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
		Radio77099.deliverTrackInfo(radio,item,trackMetadata);
    }

    /**
     * A later matching error replaces the stored text.
     */
    @Override
    public final void onError(String url, int code)
    {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored.
		if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
			radio.lastBadHtml = url;
    }
}
