package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81503ErrorRunnable implements Runnable {
   final Radio81503 radio;

   Radio81503ErrorRunnable(Radio81503 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
