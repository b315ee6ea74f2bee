package com.gardario.Music70s.radio;

final class Radio77099ResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio77099 radio;
    final AudioItem item;

	Radio77099ResultListener(Radio77099 radio1, AudioItem audioitem)
	{
		super();
		radio = radio1;
		item = audioitem;
	}

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
		Radio77099.deliverTrackInfo(radio,item,trackMetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored.
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
    }
}
