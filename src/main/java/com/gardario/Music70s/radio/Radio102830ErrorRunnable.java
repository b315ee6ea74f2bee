package com.gardario.Music70s.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio102830ErrorRunnable implements Runnable {
	final Radio102830 this$0;

	Radio102830ErrorRunnable(Radio102830 radio102830) {
		this.this$0 = radio102830;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
