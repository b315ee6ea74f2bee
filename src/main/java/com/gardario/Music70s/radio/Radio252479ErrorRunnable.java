/*
 * Closes dialog 3 and reports the track info failure with a long toast, the radio serving as
 * Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio252479ErrorRunnable implements Runnable {
	final Radio252479 radio;

	Radio252479ErrorRunnable(Radio252479 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
