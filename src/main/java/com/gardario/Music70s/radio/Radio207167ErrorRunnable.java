/*
 * Removes dialog 3 from the radio and then shows the unable_to_get_track_info string in a long
 * toast, with the radio as its Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio207167ErrorRunnable implements Runnable {

    final Radio207167 radio;

    Radio207167ErrorRunnable(Radio207167 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
