/*
 * Each constructor records one screen, and the three callbacks check the fields in a fixed order
 * and act on the first one set. onResult hands the stream metadata to that screen's showTrackInfo,
 * and onError keeps the returned text in lastBadHtml only for the two status-page error codes,
 * dropping any other code. Radio77114 has no branch in onResult or onError, while onTrackInfo acts
 * only for Radio77114, filling its fields and showing dialog 2; for any other screen that callback
 * does nothing.
 */
package com.gardario.Music70s.radio;

/**
 * Passes track info results for one item to its station screen: the stream info, or the
 * looked-up track details (77114). One constructor per station screen it serves.
 */
final class TrackInfoResultListener implements ShoutcastInfoTask.ResultListener, TrackInfoListener
{
    /**
     * The item passed back with every result, fixed at construction.
     */
    final AudioItem item;
    /**
     * Exactly one of these eight is non-null per instance, set by whichever constructor was
     * called.
     */
    Radio207170 radio207170;
    Radio77109 activity77109;
    Radio77114 radio77114;
    Radio77118 owner77118;
    Radio77124 radio77124;
    Radio77130 radio77130;
    Radio77103 activity77103;
    Radio77122 radio77122;

    TrackInfoResultListener (final Radio207170 radio, final AudioItem item)
    {
        radio207170 = radio;
        this.item = item;
    }

    TrackInfoResultListener(Radio77109 radio, AudioItem audioItem) {
        super();
        activity77109 = radio;
        item = audioItem;
    }

    TrackInfoResultListener(Radio77114 radio, AudioItem item) {
        this.radio77114 = radio;
        this.item = item;
    }

    TrackInfoResultListener(Radio77118 owner, AudioItem item)
    {
        this.owner77118 = owner;
        this.item  = item;
    }

    /**
     * Creates an instance.
     *
     * @param radio Radio77124 instance
     * @param item audio item
     */
    TrackInfoResultListener(Radio77124 radio, AudioItem item) {
        super();

        this.radio77124 = radio;
        this.item = item;
    }

    /**
     * @param radio The instance to send the results to.
     * @param audioItem The related audio item for the info.
     */
    TrackInfoResultListener(Radio77130 radio, AudioItem audioItem) {
        this.radio77130 = radio;
        this.item = audioItem;
    }

    TrackInfoResultListener(final Radio77103 activity, final AudioItem audioItem) {
        this.activity77103 = activity;
        this.item = audioItem;
        return;
    }

    TrackInfoResultListener(final Radio77122 radio, final AudioItem item) {
        this.radio77122 = radio;
        this.item = item;
    }

    /**
     * md is passed on unchanged; a listener built for Radio77114 has no branch here, so nothing
     * happens for it.
     */
    @Override
    public final void onResult(final TrackMetadata md)
    {
        if (radio207170 != null)
        {
            radio207170.showTrackInfo(item, md);
        }
        else if (activity77109 != null)
        {
            activity77109.showTrackInfo(item,md);
        }
        else if (owner77118 != null)
        {
            owner77118.showTrackInfo(item, md);
        }
        else if (radio77124 != null)
        {
            radio77124.showTrackInfo(item, md);
        }
        else if (radio77130 != null)
        {
            radio77130.showTrackInfo(item, md);
        }
        else if (activity77103 != null)
        {
            activity77103.showTrackInfo(item, md);
            return;
        }
        else if (radio77122 != null)
        {
            radio77122.showTrackInfo(item, md);
        }
    }

    @Override
    public final void onError(final String html, final int result)
    {
        if (radio207170 != null)
        {
            // Any other error code leaves lastBadHtml as it was, so it still holds the text from
            // the last status-page failure.
            if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS)
            {
                radio207170.lastBadHtml = html;
            }
        }
        else if (activity77109 != null)
        {
            if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS) {
                activity77109.lastBadHtml = html;
            }
        }
        else if (owner77118 != null)
        {
            if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS)
                owner77118.lastBadHtml = html;
        }
        else if (radio77124 != null)
        {
            // Only codes -3 and -1 keep the returned text

            if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS) {
                radio77124.lastBadHtml = html;
            }
        }
        else if (radio77130 != null)
        {
            if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS) {
                radio77130.lastBadHtml = html;
            }
        }
        else if (activity77103 != null)
        {
            if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS)
                activity77103.lastBadHtml = html;
            return;
        }
        else if (radio77122 != null)
        {
            if (result == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || result == ShoutcastInfoTask.ERROR_NOT_STATUS) {
                radio77122.lastBadHtml = html;
            }
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Unlike onResult, this acts only for Radio77114; a listener built for any other screen
        // ignores looked-up track info.
        if (radio77114 != null) {
            final Radio77114 radio = radio77114;
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
            // A null info sets artist, album and year to empty strings; title and description
            // still come from the item.
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // The stream field is emptied because this path carries looked-up details rather than
            // stream metadata.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            // Set only after refreshTrackInfoViews has filled in the display.
            radio.showingTrackInfo = true;
            // The dialog is prepared only once the fields are filled and showingTrackInfo is true,
            // and only then shown.
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }
    }
}
