/*
 * Runnable that removes Radio81507's dialog 3, then reports with a long toast that the track info
 * could not be obtained.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81507ErrorRunnable implements Runnable {
	
	final Radio81507 radio;

	Radio81507ErrorRunnable(Radio81507 radio) {
		
		this.radio = radio;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
