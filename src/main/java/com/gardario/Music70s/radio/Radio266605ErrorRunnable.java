/*
 * Failure path for a track-info request: removes dialog 3, then shows a long toast on the radio.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio266605ErrorRunnable
	implements Runnable
{
	 final Radio266605 radio;

	Radio266605ErrorRunnable(Radio266605 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
