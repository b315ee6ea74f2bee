/*
 * ShoutcastInfoTask.ResultListener bound to one item on a Radio77128. A result is passed with that
 * item to showTrackInfo, while an error shows nothing and can at most update lastBadHtml.
 */
package com.gardario.Music70s.radio;

		final class Radio77128ResultListener implements ShoutcastInfoTask.ResultListener {
			final Radio77128 radio;
			final AudioItem item;
			Radio77128ResultListener(Radio77128 radio,	AudioItem item) {
				this.radio = radio;
				this.item = item;
			}

			@Override
			public final void onResult(TrackMetadata data) {
				radio.showTrackInfo(item, data);
			}

			@Override
			public final void onError(String url, int code) {
				// Only codes -3 and -1 keep url in lastBadHtml. Other codes are ignored.
				if(code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
					radio.lastBadHtml = url;
			}
		}
