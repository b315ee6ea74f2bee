package com.gardario.Music70s.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio77103 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorRunnable( final Radio77103 activity) {
        this.activity = activity;
    }
}
