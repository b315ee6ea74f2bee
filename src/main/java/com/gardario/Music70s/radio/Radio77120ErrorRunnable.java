package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77120ErrorRunnable implements Runnable {

	final Radio77120 outer$;
	
	Radio77120ErrorRunnable(Radio77120 radio) {
		this.outer$ = radio;
	}
	
	@Override
	public final void run() {
		// Shown only when track info could not be fetched. The track fields stay unchanged.
		this.outer$.removeDialog(3);
		Toast.makeText(this.outer$, R.string.unable_to_get_track_info, 1).show();
	}
}
