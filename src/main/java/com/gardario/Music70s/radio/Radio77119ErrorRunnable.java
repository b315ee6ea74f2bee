/*
 * Handles a failed lookup on the given Radio77119 by removing dialog 3 and showing a long
 * unable_to_get_track_info Toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77119ErrorRunnable implements Runnable {
    final Radio77119 radio;

    Radio77119ErrorRunnable(Radio77119 radio77119) {
        this.radio = radio77119;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
