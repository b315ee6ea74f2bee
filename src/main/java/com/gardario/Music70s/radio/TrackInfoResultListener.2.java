package com.gardario.Music70s.radio;

final class TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	final Radio77103 activity;
	final AudioItem audioItem;

	@Override
	public final void onError(final String htmlMetadata, final int what) {
		// Only codes -3 and -1 keep the raw metadata. Any other code leaves the previous
		// lastBadHtml unchanged.
		if (what == -3 || what == -1)
			activity.lastBadHtml = htmlMetadata;
		return;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		activity.showTrackInfo(audioItem, metadata);
		return;
	}

	TrackInfoResultListener(final Radio77103 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
		return;
	}

}
