/*
 * Removes dialog 3 from the owning radio, then shows the unable_to_get_track_info string as a long
 * toast, using the owner as its Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio165789ErrorRunnable implements Runnable {
	final Radio165789 owner;
	Radio165789ErrorRunnable(Radio165789 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
