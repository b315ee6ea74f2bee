/*
 * Runnable that closes dialog 3 on a Radio77134 activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77134ErrorRunnable implements Runnable {
	final Radio77134 radio;
	
	Radio77134ErrorRunnable(Radio77134 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed before the failure toast appears.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
