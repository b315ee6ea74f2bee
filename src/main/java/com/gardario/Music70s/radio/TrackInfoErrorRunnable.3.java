package com.gardario.Music70s.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final Radio252476 radio;


	TrackInfoErrorRunnable(Radio252476 r)
	{
		radio = r;
	}


	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
