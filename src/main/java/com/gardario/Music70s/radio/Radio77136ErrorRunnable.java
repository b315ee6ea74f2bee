/*
 * Closes dialog 3 on a Radio77136 activity and reports, with a long toast, that track info could
 * not be fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77136ErrorRunnable
	implements Runnable
{

	Radio77136ErrorRunnable(Radio77136 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Removes dialog 3 and shows a long toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio77136 radio;
}
