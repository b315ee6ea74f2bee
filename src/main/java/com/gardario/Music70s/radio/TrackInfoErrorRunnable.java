package com.gardario.Music70s.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failed lookup in a toast.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final Radio165787 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable(Radio165787 radio165787)
    {
        owner = radio165787;
    }
}
