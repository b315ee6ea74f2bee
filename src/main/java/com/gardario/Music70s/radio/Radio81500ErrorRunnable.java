package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81500ErrorRunnable
    implements Runnable
{

    Radio81500ErrorRunnable(Radio81500 cast)
    {
        super();
        radio = cast;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Removes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio81500 radio;
}
