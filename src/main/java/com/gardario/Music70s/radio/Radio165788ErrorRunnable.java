/*
 * Removes dialog 3 from the radio, then shows a long toast with the unable_to_get_track_info
 * string, using the radio as its Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio165788ErrorRunnable implements Runnable
{
	final Radio165788 radio;

	Radio165788ErrorRunnable(Radio165788 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
