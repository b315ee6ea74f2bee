package com.gardario.Music70s.radio;

final class TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	final Radio77109 activity;
	final AudioItem audioItem;

	TrackInfoResultListener(Radio77109 radio77109, AudioItem audioitem) {
		super();
		activity = radio77109;
		audioItem = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
	    activity.showTrackInfo(audioItem,trackMetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text as lastBadHtml; all other codes are ignored.
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
		}
	}
}
