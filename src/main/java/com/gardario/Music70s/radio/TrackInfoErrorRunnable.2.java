package com.gardario.Music70s.radio;

import android.widget.Toast;

	final class TrackInfoErrorRunnable implements Runnable
	{
		final Radio207170 radio;

		TrackInfoErrorRunnable (final Radio207170 a)
		{
			radio = a;
		}

		@Override
		public final void run()
		{
			// Clears dialog 3 and shows a toast instead of the track info dialog.
			radio.removeDialog(3);

			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
