package com.gardario.Music70s.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio77122 radio;

	TrackInfoErrorRunnable(final Radio77122 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a toast, without opening the info dialog.
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
