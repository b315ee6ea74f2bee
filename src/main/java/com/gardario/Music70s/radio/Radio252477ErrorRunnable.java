package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio252477ErrorRunnable implements Runnable
{
  final Radio252477 this$0;
  
  Radio252477ErrorRunnable(Radio252477 radio)
  {
    this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dismisses dialog 3. The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
