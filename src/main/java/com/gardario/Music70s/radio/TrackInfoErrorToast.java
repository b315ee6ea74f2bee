package com.gardario.Music70s.radio;

import android.app.Activity;
import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast instead of any track info. radio serves as
 * the toast's Context. Serves every station screen.
 */
final class TrackInfoErrorToast implements Runnable {
    final Activity radio;

    TrackInfoErrorToast(Activity radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the other track-info callbacks.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
