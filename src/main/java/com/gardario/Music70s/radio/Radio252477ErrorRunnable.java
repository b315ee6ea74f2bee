/*
 * Reports a failed track-info lookup by removing dialog 3, then showing a long toast with the
 * radio as context.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio252477ErrorRunnable implements Runnable
{
  final Radio252477 radio;
  
  Radio252477ErrorRunnable(Radio252477 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dismisses dialog 3.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
