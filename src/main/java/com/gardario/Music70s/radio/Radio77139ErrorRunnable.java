/*
 * Runnable for Radio77139 that ends a failed track-info lookup: it removes dialog 3 and shows a
 * long toast saying the track info could not be fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77139ErrorRunnable implements Runnable {
	final Radio77139 radio;
	
	/** Constructor */
	Radio77139ErrorRunnable(Radio77139 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3: getting track info.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
