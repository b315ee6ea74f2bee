/*
 * Runnable that closes dialog 3 on its Radio77126 and reports, with a long toast, that track info
 * could not be obtained.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77126ErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio77126 radio;

	Radio77126ErrorRunnable(Radio77126 radio)
	{
		this.radio = radio;
	}
}
