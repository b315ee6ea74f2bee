/*
 * Reports a failed lookup on the given Radio77121 by removing dialog 3 and showing a long
 * unable_to_get_track_info Toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77121ErrorRunnable implements Runnable {
	Radio77121ErrorRunnable(Radio77121 radio77121) {
		this.radio = radio77121;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio77121 radio;
}
