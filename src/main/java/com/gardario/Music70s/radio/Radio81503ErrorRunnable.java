/*
 * Runnable that closes Radio81503's dialog 3 and shows a long unable_to_get_track_info toast
 * instead of opening any track-info dialog.
 */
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
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
