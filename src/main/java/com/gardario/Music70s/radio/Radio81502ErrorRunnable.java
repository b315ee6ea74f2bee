/*
 * On a failed track-info lookup, removes dialog 3 on the Radio81502 it holds and shows a long
 * toast with unable_to_get_track_info.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio81502ErrorRunnable implements Runnable {
	final Radio81502 outer;

	Radio81502ErrorRunnable(Radio81502 outer) {
		this.outer = outer;
	}

	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
