package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81508ErrorRunnable
	implements Runnable
{
	final Radio81508 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. The dialog with id 3 is closed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Radio81508ErrorRunnable(Radio81508 radio81508)
	{
		activity = radio81508;
	}
}
