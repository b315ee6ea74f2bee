package com.gardario.Music70s.radio;

/**
 * Receives results for one AudioItem and passes them to its Radio165787.
 */
final class ResultHandler
    implements ShoutcastInfoTask.ResultListener
{

    final Radio165787 owner;
    final AudioItem item;

    ResultHandler(Radio165787 radio165787, AudioItem audioitem)
    {
        owner = radio165787;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the text; other codes are ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
