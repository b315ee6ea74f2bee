/*
 * Run when a track-info lookup fails: removes dialog 3 and shows the unable_to_get_track_info
 * toast for a long duration instead of any track-info dialog.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81499ErrorRunnable implements Runnable
{

	final Radio81499 radio;

	/**
	 * Constructor.
	 */
	Radio81499ErrorRunnable(Radio81499 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dismiss progress bar dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
