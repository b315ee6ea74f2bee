/*
 * Runnable that closes dialog 3 on the radio and shows a long toast saying track info could not be
 * fetched.
 */
package com.gardario.Music70s.radio;

import android.widget.Toast;

final class Radio77104ErrorRunnable implements Runnable {
    final Radio77104 radio;
    
    Radio77104ErrorRunnable(final Radio77104 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The radio itself is the Context for the toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
