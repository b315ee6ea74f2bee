package com.gardario.Music70s.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {

    /* Properties */

    private final Radio77130 radio;

    /* Constructors */

    /**
     * @param radio The instance to send the results to.
     */
    TrackInfoErrorRunnable(Radio77130 radio) {
        this.radio = radio;
    }

    /* Methods: public */

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        radio.removeDialog(3);

        final Toast t = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }

}
