/*
 * Each constructor sets exactly one owner field, so the null checks in the callbacks pick the
 * screen. onResult and onError act only for a Radio77114 owner. onTrackInfo acts only for
 * Radio252478 and Radio81504. In the other cases a call does nothing.
 */
package com.gardario.Music70s.radio;

/**
 * Track info results for one item of a station screen: the stream info (77114) or the looked-up
 * track details (252478, 81504). One constructor per station screen it serves.
 */
final class TrackInfoCallback implements ShoutcastInfoTask.ResultListener, TrackInfoListener {

    final AudioItem item;
    Radio252478 owner252478;
    Radio77114 radio77114;
    Radio81504 radio81504;

    TrackInfoCallback(final Radio252478 owner, final AudioItem item) {
        this.owner252478 = owner;
        this.item = item;
    }

    TrackInfoCallback(Radio77114 radio, AudioItem item) {
        this.radio77114 = radio;
        this.item = item;
    }

    TrackInfoCallback(Radio81504 radio, AudioItem item) {
        this.radio81504 = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        if (radio77114 != null) {
            radio77114.showTrackInfo(item, trackMetadata);
        }
    }

    @Override
    public final void onError(String html, int trackMetadataStatusCode) {
        if (radio77114 != null) {
            // The raw HTML is kept only when the reply was not a status page. Other error codes
            // leave lastBadHtml unchanged.
            if (trackMetadataStatusCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE
                    || trackMetadataStatusCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
                radio77114.lastBadHtml = html;
            }
        }
    }

    /**
     * All track fields are filled before refreshTrackInfoViews and showDialog(2), which read them.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        if (owner252478 != null) {
            final Radio252478 owner = owner252478;
            owner.removeDialog(3);
            // Cleared before the new values are set, so nothing from an earlier item carries over.
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            // A null trackInfo blanks artist, album and year, leaving the dialog with only the
            // item's title and description.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The Shoutcast field is always emptied here, because this path shows looked-up track
            // details, not stream metadata.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        } else if (radio81504 != null) {
            final Radio81504 radio = radio81504;
            // Shows looked-up track details for the item, swapping dialog 3 for dialog 2.
            radio.removeDialog(Radio81504.TRACK_INFO_PROGRESS_DIALOG_ID);
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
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
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(Radio81504.TRACK_INFO_DIALOG_ID);
        }
    }

}
