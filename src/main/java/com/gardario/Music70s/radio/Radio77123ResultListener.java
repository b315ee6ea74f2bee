package com.gardario.Music70s.radio;

	// Receives the results of a track metadata retrieval
	final class Radio77123ResultListener implements ShoutcastInfoTask.ResultListener {
		final  Radio77123 outer;
		final  AudioItem item;

		Radio77123ResultListener(Radio77123 radio, AudioItem item)
		{
			outer = radio;
			this.item = item;
		}

		/**
		 * The handler for the retrieved track metadata.
		 *
		 * @param tm the retrieved track metadata.
		 */
		@Override
		public final void onResult(TrackMetadata tm) {
			outer.showTrackInfo(item, tm);
		}

		/**
		 * The handler for the retrieved HTML data.
		 *
		 * @param html the retrieved html.
		 * @param errCode the result code.
		 */
		@Override
		public final void onError(String html, int errCode) {
			// Keep the html of failed retrievals
			if (errCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || errCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
				outer.lastBadHtml = html;
			}
		}
	}
