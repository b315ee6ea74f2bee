package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77141$18 implements Runnable {
  
  final Radio77141 owner;
  
  Radio77141$18(Radio77141 r) {
    owner = r;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
