/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Radio77109 activity;

	ShowTrackInfoErrorTask(Radio77109 radio) {
		super();
		activity = radio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
