package com.gardario.Music70s.radio;

final class Radio77108ResultListener
    implements ShoutcastInfoTask.ResultListener
{

    @Override
    public final void onResult(TrackMetadata m)
    {
        radio.showTrackInfo(item, m);
    }

    @Override
    public final void onError(String message, int exception)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (exception == -3 || exception == -1)
        {
            radio.lastBadHtml = message;
        }
    }

    Radio77108ResultListener(Radio77108 this$0, AudioItem items)
    {
        radio = this$0;
        item = items;
    }

    final Radio77108 radio;
    final AudioItem item;
}
