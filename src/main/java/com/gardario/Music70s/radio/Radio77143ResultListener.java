package com.gardario.Music70s.radio;

final class Radio77143ResultListener implements ShoutcastInfoTask.ResultListener {

    Radio77143ResultListener(Radio77143 radio77143, AudioItem audioitem)
    {
        this$0 = radio77143;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Radio77143 this$0;
    final AudioItem item;
}
