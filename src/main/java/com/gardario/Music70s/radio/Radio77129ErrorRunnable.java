/*
 * Reports a failed track info lookup on Radio77129: it dismisses dialog 3, shows a long toast, and
 * leaves the stored track fields as they were.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

    final class Radio77129ErrorRunnable implements Runnable {
        final Radio77129 radio;

        Radio77129ErrorRunnable(Radio77129 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            // Dialog 3 is removed before the toast shows.
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
