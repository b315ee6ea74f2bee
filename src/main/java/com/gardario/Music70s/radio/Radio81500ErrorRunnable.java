/*
 * Closes dialog 3 on the given Radio81500 and reports the failed track info lookup with a long
 * toast. Its track info fields are left as they were.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81500ErrorRunnable
    implements Runnable
{

    Radio81500ErrorRunnable(Radio81500 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Removes dialog 3 and shows a long toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio81500 radio;
}
