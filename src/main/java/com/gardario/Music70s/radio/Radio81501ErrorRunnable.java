package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81501ErrorRunnable
   implements Runnable
{
   final Radio81501 radio;

   Radio81501ErrorRunnable(Radio81501 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      // Dialog 3 is removed and no track-info dialog is shown.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
