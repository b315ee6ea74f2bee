/*
 * Ends a failed track-info attempt by removing dialog 3 and showing a long toast, using the radio
 * as the context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio266604ErrorRunnable implements Runnable {
    final Radio266604 radio;
    Radio266604ErrorRunnable(final Radio266604 radio) {
        super();
        this.radio = radio;
    }

    @Override
	public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
