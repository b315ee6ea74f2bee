package com.gardario.Music70s.radio;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast instead of any track info. radio serves as
 * the toast's Context.
 */
final class TrackInfoErrorToast implements Runnable {
	/* Fields -------------------------------------------------------------------------------- */

	/** Owning instance. */
	final Radio77124	radio;


	/* Constructor --------------------------------------------------------------------------- */

	/**
	 * Creates an instance.
	 *
	 * @param radio Radio77124 instance
	 */
	TrackInfoErrorToast(Radio77124 radio) {
		super();

		this.radio = radio;
	}


	/* Instance methods ---------------------------------------------------------------------- */

	@Override
	public final void run() {
		// Remove the loading dialog

		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
