/*
 * Runnable that closes dialog 3 of the Radio77108 activity, then shows the
 * unable_to_get_track_info string as a long toast, using the activity as the Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77108ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio77108ErrorRunnable(Radio77108 radio)
    {
        this.radio = radio;
    }

    final Radio77108 radio;
}
