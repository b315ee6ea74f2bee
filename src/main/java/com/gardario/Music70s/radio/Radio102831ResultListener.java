/*
 * Forwards ShoutcastInfoTask metadata for the captured item to Radio102831.showTrackInfo.
 */
package com.gardario.Music70s.radio;

final class Radio102831ResultListener implements ShoutcastInfoTask.ResultListener {
	final AudioItem item;
	final Radio102831 radio;

	Radio102831ResultListener( Radio102831 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult( TrackMetadata metadata ) {
		this.radio.showTrackInfo( this.item, metadata );
	}

	@Override
	public final void onError( String html, int code ) {
		// Only the no-status-page and not-status codes keep the returned text in lastBadHtml;
		// other errors are dropped with no action.
		if ( code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS ) {
			this.radio.lastBadHtml = html;
		}
	}
}
