/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as the Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio207169ErrorRunnable implements Runnable
{
	final Radio207169 radio;

	Radio207169ErrorRunnable(Radio207169 radio)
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
