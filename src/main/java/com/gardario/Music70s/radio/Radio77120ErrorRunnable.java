/*
 * Ends a failed lookup on the given Radio77120: dialog 3 is removed and unable_to_get_track_info
 * appears as a long Toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77120ErrorRunnable implements Runnable {

	final Radio77120 radio;
	
	Radio77120ErrorRunnable(Radio77120 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
