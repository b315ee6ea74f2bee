/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio207168ErrorRunnable implements Runnable {
	
	final Radio207168 radio;
	
	Radio207168ErrorRunnable(Radio207168 addressTrackInfoActivity) {
		radio = addressTrackInfoActivity;
	}

	@Override
    public final void run() {
    	// 3: progress dialog while fetching track info
    	radio.removeDialog(3);
    	// The radio is passed as the toast's Context.
    	Toast.makeText(radio, R.string.unable_to_get_track_info, 
    			Toast.LENGTH_LONG).show();
    }
}
