/*
 * Forwards the outcome of a ShoutcastInfoTask lookup to a Radio77108 activity for the single
 * AudioItem given at construction. A result goes to showTrackInfo together with that item, and
 * errors with one of two codes store their message in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio77108ResultListener
    implements ShoutcastInfoTask.ResultListener
{

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
        {
            radio.lastBadHtml = message;
        }
    }

    Radio77108ResultListener(Radio77108 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio77108 radio;
    final AudioItem item;
}
