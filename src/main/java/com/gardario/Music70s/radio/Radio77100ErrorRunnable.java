/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, the radio
 * acting as Context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77100ErrorRunnable implements Runnable {
    final Radio77100 radio;

    Radio77100ErrorRunnable(Radio77100 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
