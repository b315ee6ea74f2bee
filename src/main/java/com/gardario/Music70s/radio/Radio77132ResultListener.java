/*
 * Passes a ShoutcastInfoTask outcome for one item to a Radio77132. Metadata goes to showTrackInfo,
 * and errors can only update lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77132ResultListener implements ShoutcastInfoTask.ResultListener
{
    final Radio77132 radio;
    final AudioItem audioItem;

    Radio77132ResultListener( Radio77132 radio, final AudioItem audioItem )
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }
	@Override
	public final void onResult( final TrackMetadata metadata )
	{
	    radio.showTrackInfo(audioItem, metadata);
	}
	@Override
	public final void onError( String html, int code )
	{
			// The two status-page codes both keep the html argument, and other codes are ignored.
			if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) {
				radio.lastBadHtml=html;
			}
			else if (code == ShoutcastInfoTask.ERROR_NOT_STATUS) {
				radio.lastBadHtml=html;
			}
	}
}
