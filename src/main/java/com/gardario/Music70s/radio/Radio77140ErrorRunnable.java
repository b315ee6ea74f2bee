/*
 * Runnable for Radio77140 that removes dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77140ErrorRunnable implements Runnable
	{
	final Radio77140 radio;
	
	Radio77140ErrorRunnable(final Radio77140 radio)
		{
		this.radio = radio;
		}

	@java.lang.Override
	public final void run()
		{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
