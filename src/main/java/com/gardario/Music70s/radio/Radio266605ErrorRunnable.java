package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio266605ErrorRunnable
	implements Runnable
{
	 final Radio266605 radio;

	Radio266605ErrorRunnable(Radio266605 radio2)
	{
		radio = radio2;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
