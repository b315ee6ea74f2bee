/*
 * Ties one AudioItem to its Radio165781 so a stream-info task's outcome reaches that activity.
 * Success passes the item and its metadata to showTrackInfo, and two error codes store the text in
 * lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio165781ResultListener
    implements ShoutcastInfoTask.ResultListener
{

    final Radio165781 radio;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // The text is kept only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
        {
            // Replaces any earlier value; nothing here clears it.
            radio.lastBadHtml = url;
        }
    }

    Radio165781ResultListener(Radio165781 radio165781, AudioItem audioitem)
    {
        radio = radio165781;
        item = audioitem;
    }
}
