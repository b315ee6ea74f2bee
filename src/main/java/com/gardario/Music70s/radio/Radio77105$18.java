package com.gardario.Music70s.radio;

import android.widget.Toast;

		final class TrackInfoErrorToast
			implements Runnable
		{

			final Radio77105 activity;

			@Override
			public final void run()
			{
				activity.removeDialog(3);
				// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
				Toast.makeText(activity,  com.gardario.Music70s.radio.R.string.unable_to_get_track_info, 1).show();
			}

			TrackInfoErrorToast(Radio77105 activity)
			{
				super();
				this.activity = activity;
			}

		}
