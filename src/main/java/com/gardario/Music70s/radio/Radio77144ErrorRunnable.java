/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string; dialog 2 is not shown.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77144ErrorRunnable implements Runnable {
	final Radio77144 radio;
	Radio77144ErrorRunnable(final Radio77144 radio) { this.radio = radio; }
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
