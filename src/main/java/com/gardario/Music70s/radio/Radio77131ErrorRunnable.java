/*
 * Runnable that removes dialog 3 on a Radio77131 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77131ErrorRunnable implements Runnable {
	final Radio77131 radio;

	Radio77131ErrorRunnable(Radio77131 radio77131) {
		this.radio = radio77131;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
