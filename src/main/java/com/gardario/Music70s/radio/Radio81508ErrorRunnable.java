/*
 * Runnable that closes Radio81508's dialog 3 and shows a long toast saying the track info is
 * unavailable; dialog 2 is never opened here.
 */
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
		// The dialog with id 3 is closed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio81508ErrorRunnable(Radio81508 radio81508)
	{
		activity = radio81508;
	}
}
