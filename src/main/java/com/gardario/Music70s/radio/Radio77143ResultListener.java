/*
 * Passes the outcome of one ShoutcastInfoTask lookup back to Radio77143. A result goes to
 * showTrackInfo together with the item stored at construction. An error only records the received
 * text for two status codes.
 */
package com.gardario.Music70s.radio;

final class Radio77143ResultListener implements ShoutcastInfoTask.ResultListener {

    Radio77143ResultListener(Radio77143 radio77143, AudioItem audioitem)
    {
        radio = radio77143;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NOT_STATUS)
            radio.lastBadHtml = url;
    }

    final Radio77143 radio;
    final AudioItem item;
}
