/*
 * Removes dialog 3 from the radio and shows a long toast with unable_to_get_track_info, so it must
 * run on a thread that may touch the UI.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable  {
	final Radio77142 radio;
	
	UnableToGetTrackInfoRunnable(Radio77142 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
