/*
 * Runnable bound to a Radio77138 that removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77138ErrorRunnable implements Runnable
{
  final Radio77138 radio;

  Radio77138ErrorRunnable(Radio77138 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
