package com.gardario.Music70s.radio;

	final class TrackInfoLoadedCallback implements TrackInfoCallback
	{
		final Radio207170 radio;
		final AudioItem item;

		TrackInfoLoadedCallback (final Radio207170 a, final AudioItem item)
		{
			radio = a;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			radio.removeDialog(3);

			Radio207170.access$5200(radio);

			radio.trackInfoTitle = item.title;

			// A null info still shows the dialog, with artist, album and year blank. Title and
			// description always come from the item.
			if (info != null)
			{
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			}
			else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;

			Radio207170.access$5000(radio);
			// Set before dialog 2 is shown.
			radio.showingTrackInfo = true;
			Radio207170.access$5400(radio);
			radio.showDialog(2);
		}
	}
