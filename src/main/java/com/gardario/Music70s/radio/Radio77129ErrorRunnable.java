package com.gardario.Music70s.radio;

import android.widget.Toast;

    final class Radio77129ErrorRunnable implements Runnable {
        final Radio77129 this$0;

        Radio77129ErrorRunnable(Radio77129 this$0) {
            this.this$0 = this$0;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast shows.
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
