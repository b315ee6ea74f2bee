package com.gardario.Music70s.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Radio252478 owner;

	TrackInfoErrorRunnable(final Radio252478 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
