package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77143ErrorRunnable implements Runnable {

    Radio77143ErrorRunnable(Radio77143 radio77143)
    {
        this$0 = radio77143;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio77143 this$0;
}
