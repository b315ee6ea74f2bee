/*
 * Each constructor sets exactly one screen field, and onTrackInfo checks them in a fixed order and
 * updates the first non-null one, so an instance only ever drives the screen it was built for. All
 * four branches run the same steps in the same order: drop dialog 3, clear old info, set the
 * fields, refresh the views, mark info as showing, prepare the dialog and show it.
 */
package com.gardario.Music70s.radio;

/**
 * Fills a station screen's track info fields from one item and its looked-up info, and shows
 * dialog 2. A null info still shows the dialog, with artist, album and year empty. One constructor
 * per station screen it serves.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener
{
    /**
     * Final, so every branch describes the item the lookup was started for.
     */
    final AudioItem item;
    /**
     * Only one of these four is non-null, because each constructor assigns just its own field and
     * leaves the rest null.
     */
    Radio207170 radio207170;
    Radio77110 radio77110;
    Radio77124 radio77124;
    Radio77135 owner77135;

    TrackInfoLoadedCallback (final Radio207170 radio, final AudioItem item)
    {
        radio207170 = radio;
        this.item = item;
    }

    TrackInfoLoadedCallback(Radio77110 radio, AudioItem item) {
        this.radio77110 = radio;
        this.item = item;
    }

    /**
     * Creates an instance.
     *
     * @param radio Radio77124 instance
     * @param item the audio item
     */
    TrackInfoLoadedCallback(Radio77124 radio, AudioItem item) {
        super();

        this.radio77124 = radio;
        this.item = item;
    }

    TrackInfoLoadedCallback(Radio77135 owner, AudioItem item) {
        this.owner77135 = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        if (radio207170 != null)
        {
            final Radio207170 radio = radio207170;
            radio.removeDialog(3);

            radio.clearTrackInfo();

            // Title and description always come from the item, never from the looked-up info.
            radio.trackInfoTitle = item.title;

            // A null info means the lookup returned nothing, and the three fields are set to empty
            // strings rather than left as clearTrackInfo stored them.
            if (info != null)
            {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            }
            else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // The stream field is emptied because this callback has no stream data to put there.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.refreshTrackInfoViews();
            // Set before prepareTrackInfoDialog and showDialog, so both see info as showing.
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }
        else if (radio77110 != null)
        {
            final Radio77110 radio = radio77110;
            final TrackInfo trackInfo = info;
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = this.item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }
        else if (radio77124 != null)
        {
            final Radio77124 radio = radio77124;
            // Remove dialog that gives the appearance that we're
            // still loading

            radio.removeDialog(3);
            radio.clearTrackInfo();

            radio.trackInfoTitle = item.title;

            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }
        else if (owner77135 != null)
        {
            final Radio77135 owner = owner77135;
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                // The chained assignment gives all three fields the same empty string, matching
                // the other branches.
                owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }
}
