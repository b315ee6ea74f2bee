/*
 * Passes the result of a ShoutcastInfoTask lookup for one AudioItem back to its Radio165787
 * screen, which shows the metadata on success.
 */
package com.gardario.Music70s.radio;

final class ResultHandler
    implements ShoutcastInfoTask.ResultListener
{

    final Radio165787 owner;
    final AudioItem item;

    ResultHandler(Radio165787 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes record the URL in lastBadHtml; other errors are ignored.
        if(code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
            owner.lastBadHtml = url;
    }
}
