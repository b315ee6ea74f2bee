package com.gardario.Music70s.radio;

import android.widget.Toast;

	// Reports that the track info could not be retrieved
	final class Radio77123ErrorRunnable implements Runnable {
		final Radio77123 outer;

		Radio77123ErrorRunnable(Radio77123 radio)
		{
			outer = radio;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and leaves the stored display fields untouched.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
