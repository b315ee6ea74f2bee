/*
 * Failure path for a track-info request: closes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77099ErrorRunnable implements Runnable {
	final Radio77099 radio;

	Radio77099ErrorRunnable(Radio77099 radio)
	{
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);	// wait dialog
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
