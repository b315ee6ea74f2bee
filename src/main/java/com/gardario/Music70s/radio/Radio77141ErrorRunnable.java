/*
 * Removes dialog 3 from the owning Radio77141, then shows a long toast saying track info could not
 * be obtained.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77141ErrorRunnable implements Runnable {
  
  final Radio77141 owner;
  
  Radio77141ErrorRunnable(Radio77141 radio) {
    owner = radio;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
