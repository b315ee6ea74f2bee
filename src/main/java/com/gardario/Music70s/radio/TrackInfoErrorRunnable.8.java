package com.gardario.Music70s.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio77135 owner;
  TrackInfoErrorRunnable(Radio77135 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast, as on the other track-info paths.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
