package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio165781ErrorRunnable
    implements Runnable
{

    final Radio165781 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio165781ErrorRunnable(Radio165781 radio165781)
    {
        radio = radio165781;
    }
}
