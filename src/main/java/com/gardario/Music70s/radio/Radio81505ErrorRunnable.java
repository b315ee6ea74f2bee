/*
 * Reports a failed track-info lookup for Radio81505: dialog 3 is removed and a long toast with
 * unable_to_get_track_info is shown in its place.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81505ErrorRunnable implements Runnable {

    final Radio81505 radio;

    Radio81505ErrorRunnable(Radio81505 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
