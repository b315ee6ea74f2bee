package com.gardario.Music70s.radio;

import android.widget.Toast;

/**
 * Shows a {@link Toast} saying that the track info could not be obtained.
 */
final class Radio77133ErrorRunnable implements Runnable {

    final Radio77133 parent;

    Radio77133ErrorRunnable(final Radio77133 parent) {
        super();
        this.parent = parent;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before showing the toast, the same first step as the other track-info
        // callbacks.
        parent.removeDialog(3);
        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
