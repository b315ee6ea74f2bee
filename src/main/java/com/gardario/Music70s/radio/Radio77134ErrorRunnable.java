package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77134ErrorRunnable implements Runnable {
	final Radio77134 this$0;
	
	Radio77134ErrorRunnable(Radio77134 radio) {
		this.this$0 = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed before the failure toast appears.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
