package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77116ErrorRunnable
    implements Runnable {

    final Radio77116 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The outer activity serves as the Context; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio77116ErrorRunnable(Radio77116 outer) {
        this$0 = outer;
    }
}
