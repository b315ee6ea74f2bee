package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77112ErrorRunnable implements Runnable
{
  final Radio77112 this$0;

  Radio77112ErrorRunnable(Radio77112 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
