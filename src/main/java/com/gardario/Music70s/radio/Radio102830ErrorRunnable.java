/*
 * Closes dialog 3 on the given radio, then shows the unable_to_get_track_info string as a long
 * toast, using the radio as its Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio102830ErrorRunnable implements Runnable {
	final Radio102830 radio;

	Radio102830ErrorRunnable(Radio102830 radio102830) {
		this.radio = radio102830;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
