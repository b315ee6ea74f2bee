/*
 * Runnable that dismisses dialog 3 of the Radio77113 activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77113ErrorRunnable implements Runnable {
    final Radio77113 radio;

    Radio77113ErrorRunnable(Radio77113 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
