package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77099ErrorRunnable implements Runnable {
	final Radio77099 radio;

	Radio77099ErrorRunnable(Radio77099 radio1)
	{
		super();
		radio = radio1;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);	// wait dialog
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
