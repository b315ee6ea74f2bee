/*
 * Runnable that closes the track-info progress dialog on the given Radio81504 and shows a long
 * toast saying track info could not be retrieved.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
    final Radio81504 radio;
    TrackInfoErrorHandler(Radio81504 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio81504.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
