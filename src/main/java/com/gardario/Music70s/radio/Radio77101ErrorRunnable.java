package com.gardario.Music70s.radio;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Radio77101ErrorRunnable implements Runnable {
    final Radio77101 radio;

    Radio77101ErrorRunnable( Radio77101 radio) {
        this.radio = radio;
    }

    /**
     * Only closes progress dialog 3 and shows a toast; showingTrackInfo and the track info fields
     * stay unchanged.
     */
    @Override
    public final void run() {
        // Remove the progress dialog
        radio.removeDialog(3);

        // Show error message
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
