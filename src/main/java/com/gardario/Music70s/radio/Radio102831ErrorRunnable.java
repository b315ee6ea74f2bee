/*
 * Used when a Radio102831 track-info lookup fails: it opens no dialog 2 and leaves every trackInfo
 * field as it was.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio102831ErrorRunnable implements Runnable {
	final Radio102831 radio;

	Radio102831ErrorRunnable( Radio102831 radio ) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog( 3 );
		// Closes dialog 3 and shows the failure message.
		Toast.makeText( this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
