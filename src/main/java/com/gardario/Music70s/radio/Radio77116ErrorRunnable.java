/*
 * Runnable that removes dialog 3 from the Radio77116 activity it was built with, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77116ErrorRunnable
    implements Runnable {

    final Radio77116 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The outer activity serves as the Context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio77116ErrorRunnable(Radio77116 outer) {
        radio = outer;
    }
}
