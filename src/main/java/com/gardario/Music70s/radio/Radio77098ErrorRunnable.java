/*
 * Removes dialog 3, then shows a long toast saying the track info could not be obtained, using the
 * radio as Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77098ErrorRunnable implements java.lang.Runnable {

	final Radio77098 radio;
	
	Radio77098ErrorRunnable(Radio77098 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
