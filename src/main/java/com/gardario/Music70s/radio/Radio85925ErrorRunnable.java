/*
 * Used when a track-info lookup fails on Radio85925: it removes dialog 3 and shows a long toast
 * with unable_to_get_track_info, and no track-info dialog follows.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

    final class Radio85925ErrorRunnable implements Runnable {
        final Radio85925 radio;

        Radio85925ErrorRunnable(Radio85925 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
