package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio102831ErrorRunnable implements Runnable {
	final Radio102831 this$0;

	Radio102831ErrorRunnable( Radio102831 radio ) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog( 3 );
		// Closes dialog 3 and shows the failure message. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
