/*
 * Removes dialog 3 from the given Radio77143 and shows a long toast about the failed lookup. No
 * track info fields are changed.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77143ErrorRunnable implements Runnable {

    Radio77143ErrorRunnable(Radio77143 radio77143)
    {
        radio = radio77143;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio77143 radio;
}
