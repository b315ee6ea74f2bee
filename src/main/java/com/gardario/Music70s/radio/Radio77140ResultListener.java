/*
 * Listener for a ShoutcastInfoTask run for one AudioItem on Radio77140. Results go to
 * showTrackInfo with the stored item, and for two error codes the returned HTML page is kept.
 */
package com.gardario.Music70s.radio;

final class Radio77140ResultListener implements ShoutcastInfoTask.ResultListener
      	{
      	final Radio77140 radio;
      	final AudioItem item;
      	
      	Radio77140ResultListener(final Radio77140 radio, final AudioItem item)
      		{
      		this.radio = radio;
      		this.item = item;
      		}
      	
      	@Override
      	public final void onResult(final TrackMetadata metadata)
      		{
      		radio.showTrackInfo(item, metadata);
      		}
      	
      	@Override
      	public final void onError(final String htmlPage, final int err)
      		{
      		// keep the page for these error codes
      		switch (err)
      			{
      			// The first case has no body or break, so it falls through and both codes store
      			// the page; with no default, any other code does nothing.
      			case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
      			case ShoutcastInfoTask.ERROR_NOT_STATUS:
      			radio.lastBadHtml = htmlPage;
      			}
      		}
      	}
