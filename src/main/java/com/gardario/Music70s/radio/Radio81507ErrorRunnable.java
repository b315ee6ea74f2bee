package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81507ErrorRunnable implements Runnable {
	
	final Radio81507 this$0;

	Radio81507ErrorRunnable(Radio81507 paramRadio81507) {
		
		this$0 = paramRadio81507;
	}

	@Override
	public final void run() {
		
		this$0.removeDialog(3);

		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
