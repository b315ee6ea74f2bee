/*
 * Removes dialog 3 from a Radio77107 and shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77107ErrorRunnable implements Runnable {
    final Radio77107 outer;
    
	Radio77107ErrorRunnable(Radio77107 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
	
}
