package com.gardario.Music70s.radio;

final class Radio266605ResultListener
	implements ShoutcastInfoTask.ResultListener
{
	 final Radio266605 radio;
	 final AudioItem item;

	Radio266605ResultListener(Radio266605 radio2, AudioItem audioitem)
	{
		radio = radio2;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		radio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1)
		{
			radio.lastBadHtml = s;
		}
	}
}
