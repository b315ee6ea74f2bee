package com.gardario.Music70s.radio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio77114 radio;

    TrackInfoErrorToast(Radio77114 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the other track-info callbacks.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
