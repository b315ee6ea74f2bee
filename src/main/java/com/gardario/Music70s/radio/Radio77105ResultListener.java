/*
 * Carries one item through a ShoutcastInfoTask lookup for Radio77105, so metadata is shown against
 * the item that was requested.
 */
package com.gardario.Music70s.radio;

		/**
		 * Passes metadata to the activity. onError keeps the HTML only for results -3 and -1.
		 */
		final class Radio77105ResultListener implements ShoutcastInfoTask.ResultListener
		{
			final Radio77105 activity;
			final AudioItem item;

			@Override
			public final void onResult(TrackMetadata trackMetadata)
			{
				activity.showTrackInfo(item, trackMetadata);
			}

			@Override
			public final void onError(String html, int result)
			{
				// Any other result code is ignored and leaves an earlier lastBadHtml in place.
				if ((result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) || (result == ShoutcastInfoTask.ERROR_NOT_STATUS))
					activity.lastBadHtml = html;
			}

			Radio77105ResultListener(Radio77105 activity, AudioItem item)
			{
				super();
				this.activity = activity;
				this.item = item;
			}

		}
