/*
 * Runs when track info cannot be fetched: removes dialog 3 and shows a long toast instead.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio165790TrackInfoFailed implements Runnable {
    final Radio165790 radio;
    Radio165790TrackInfoFailed (Radio165790 radio) {
        this.radio = radio;
    }
    @Override
    public final void run () {
        radio.removeDialog (3);
        Toast.makeText (radio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show ();
    }
}
