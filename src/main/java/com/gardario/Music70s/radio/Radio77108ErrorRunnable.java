package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77108ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio77108ErrorRunnable(Radio77108 this$0)
    {
        radio = this$0;
    }

    final Radio77108 radio;
}
