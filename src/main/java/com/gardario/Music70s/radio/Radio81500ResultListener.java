package com.gardario.Music70s.radio;

final class Radio81500ResultListener
implements ShoutcastInfoTask.ResultListener
{
    private final AudioItem item;

    Radio81500ResultListener(Radio81500 cast, AudioItem audioitem)
    {
        super();
        radio = cast;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text s in lastBadHtml; all other codes are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    private final Radio81500 radio;
}
