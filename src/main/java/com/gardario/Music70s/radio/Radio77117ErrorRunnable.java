/*
 * Reports a failed track lookup on the given Radio77117: removes dialog 3 and shows
 * unable_to_get_track_info as a long Toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77117ErrorRunnable implements Runnable {
    final Radio77117 radio;

    Radio77117ErrorRunnable(Radio77117 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
