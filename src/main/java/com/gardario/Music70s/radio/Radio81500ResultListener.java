/*
 * Passes the outcome of one ShoutcastInfoTask lookup to Radio81500. onResult sends the metadata
 * and the stored item to showTrackInfo. onError can keep the received text in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio81500ResultListener
implements ShoutcastInfoTask.ResultListener
{
    /**
     * Fixed at construction, so every result is shown against this one item.
     */
    private final AudioItem item;

    Radio81500ResultListener(Radio81500 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the url in lastBadHtml; all other codes are ignored.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
            radio.lastBadHtml = url;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    private final Radio81500 radio;
}
