package com.gardario.Music70s.radio;

	final class TrackInfoResultListener implements TrackMetadataFetcher.ResultListener
	{
		final Radio207170 radio;
		final AudioItem item;

		TrackInfoResultListener (final Radio207170 a, final AudioItem item)
		{
			radio = a;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata md)
		{
			Radio207170.access$3100(radio, item, md);
		}

		@Override
		public final void onResult(final String html, final int result)
		{
			// Only result codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes leave
			// the previous value.
			if (result == -3 || result == -1)
			{
				radio.lastBadHtml = html;
			}
		}
	}
