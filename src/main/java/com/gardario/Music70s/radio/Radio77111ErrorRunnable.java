/*
 * Runnable that closes dialog 3 on the Radio77111 instance and shows a long toast saying track
 * info could not be obtained.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77111ErrorRunnable
	implements Runnable
{
	final Radio77111 outer;

	Radio77111ErrorRunnable(Radio77111 outerInstance)
	{ outer = outerInstance; }

	@Override
	public final void run()
	{
	 	outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
