/*
 * Runnable that removes dialog 3 from its Radio102829 activity and shows a long toast saying track
 * info was unavailable.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio102829ErrorRunnable implements Runnable {
    final Radio102829 outer;

    Radio102829ErrorRunnable(Radio102829 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
