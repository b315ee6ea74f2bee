/*
 * Runs after a failed track-info lookup on Radio81506, removing dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81506ErrorRunnable
   implements Runnable {
   final Radio81506 radio;

   Radio81506ErrorRunnable(Radio81506 radio81506) {
      this.radio = radio81506;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
