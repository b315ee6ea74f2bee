/*
 * Receives a track info lookup result and writes it into the track info fields of whichever
 * station activity created it. Each constructor sets only one of the two activity fields, and
 * onTrackInfo checks the Radio77109 one first.
 */
package com.gardario.Music70s.radio;

/**
 * Fills the track info fields from the result, or with empty strings when the result is null, then
 * shows dialog 2. One constructor per station screen it serves.
 */
final class TrackInfoReadyCallback implements TrackInfoListener {
    final AudioItem audioItem;
    /**
     * Not final because each constructor fills only one of this field and radio77142, and the
     * other stays null.
     */
    Radio77109 activity77109;
    Radio77142 radio77142;

    TrackInfoReadyCallback(Radio77109 radio, AudioItem item) {
        super();
        activity77109 = radio;
        audioItem = item;
    }

    TrackInfoReadyCallback(Radio77142 radio, AudioItem item) {
        this.radio77142 = radio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        if (activity77109 != null) {
            final Radio77109 activity = activity77109;
            // Dialog 3 is removed and the shown info cleared before dialog 2 is shown.
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.trackInfoTitle = audioItem.title;
            // Only artist, album and year come from the lookup result. Title and description
            // always come from the audio item, and the shoutcast field is blanked in both cases.
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.refreshTrackInfoViews();
            activity.showingTrackInfo = true;
            // The dialog is prepared after the fields and views are refreshed, just before
            // showDialog(2).
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        } else if (radio77142 != null) {
            // Same steps as the branch above, for a Radio77142 screen.
            final Radio77142 radio = radio77142;
            final AudioItem item = audioItem;
            final TrackInfo result = info;
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
            if (result != null) {
                radio.trackInfoArtist = result.artist;
                radio.trackInfoAlbum = result.album;
                radio.trackInfoYear = result.year;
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
    }
}
