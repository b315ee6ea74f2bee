/*
 * Runnable that closes dialog 3 on a Radio77132 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77132ErrorRunnable implements Runnable
{
    final Radio77132 radio;

    Radio77132ErrorRunnable( Radio77132 radio )
    {
        this.radio = radio;
    }
	@Override
	public final void run()
	{
            radio.removeDialog( 3 );
            Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();

    }
}
