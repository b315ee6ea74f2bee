package com.gardario.Music70s.radio;

final class Radio77099$15 implements TrackMetadataFetcher.ResultListener {
    final Radio77099 radio;
    final AudioItem item;

	Radio77099$15(Radio77099 radio1, AudioItem audioitem)
	{
		super();
		radio = radio1;
		item = audioitem;
	}

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
		Radio77099.access$3100(radio,item,trackMetadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored.
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
    }
}
