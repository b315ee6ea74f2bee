package com.gardario.Music70s.radio;

/**
 * Passes stream metadata for one audio item back to its owner.
 */
final class TrackResultListener implements StreamInfoTask.ResultListener {

	final Radio252478 owner;
	final AudioItem item;

	TrackResultListener(final Radio252478 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		owner.handleTrackMetadata(item, trackMetadata);
	}

	@Override
	public final void onError(final String html, int what) {
		// Only error codes -3 and -1 keep the HTML on the owner; other codes are ignored.
		if ((what == -3) || (what == -1)) {
			owner.lastBadHtml = html;
		}
	}

}
