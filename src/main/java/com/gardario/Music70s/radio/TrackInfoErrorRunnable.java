package com.gardario.Music70s.radio;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failed lookup in a toast. Serves every station screen.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final Activity owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Activity radio)
    {
        owner = radio;
    }
}
