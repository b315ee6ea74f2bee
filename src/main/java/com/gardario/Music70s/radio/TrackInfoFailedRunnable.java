/*
 * Handles a failed track-info lookup by removing the owner's dialog 3 and showing a long toast
 * with the failure message.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
  final Radio77118 owner;

  TrackInfoFailedRunnable(Radio77118 owner)
  {
    this.owner = owner;
  }

  @Override public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
