/*
 * Reports a failed track info lookup: Radio77125 is the toast's context, and no track info dialog
 * opens on this path.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77125ErrorRunnable implements Runnable {
    final Radio77125 outer;

    Radio77125ErrorRunnable(Radio77125 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
