package com.gardario.Music70s.radio;

final class TrackLoadCallback
implements ShoutcastInfoTask.ResultListener
{
	final Radio252476 radio;
	final AudioItem item;


	TrackLoadCallback(Radio252476 r, AudioItem a)
	{
		radio = r;
		item = a;
	}


	@Override
	public final void onResult(TrackMetadata m)
	{
		radio.showTrackInfo(item, m);
	}


	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			radio.lastBadHtml = s;
		}
	}
}
