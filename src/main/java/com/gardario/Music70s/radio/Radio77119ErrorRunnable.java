package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77119ErrorRunnable implements Runnable {
    final Radio77119 this$0;

    Radio77119ErrorRunnable(Radio77119 radio77119) {
        this.this$0 = radio77119;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed before the long toast is shown, using the activity as context.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
