/*
 * Ends a failed track lookup on the given Radio77115 by removing dialog 3 and showing a long
 * unable_to_get_track_info Toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77115ErrorRunnable implements Runnable {
    final Radio77115 radio;
	
	Radio77115ErrorRunnable(Radio77115 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
