/*
 * Fills the track-info fields of one station screen from an AudioItem and shows the screen's
 * track-info dialog. Only one of the four screen fields is non-null, and run checks them in the
 * order 77118, 77130, 77142, 77103, using the first it finds. Each branch does the same steps:
 * remove a dialog, clear the info, prepare the dialog, set the fields, refresh the views, set the
 * showing flag, then show the dialog.
 */
package com.gardario.Music70s.radio;

/**
 * Shows the track info dialog with only the item's own title and description; artist, album, year
 * and shoutcast are cleared. One constructor per station screen it serves.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    /**
     * Set by every constructor. The screen fields are not final because each constructor assigns
     * only one of them and leaves the rest null.
     */
    final AudioItem item;
    Radio77118 owner77118;
    Radio77130 radio77130;
    Radio77142 radio77142;
    Radio77103 activity77103;

    ShowTrackInfoRunnable(Radio77118 owner, AudioItem item)
    {
        this.owner77118 = owner;
        this.item  = item;
    }

    /**
     * @param radio The instance to send the results to.
     * @param audioItem The related audio item for the info.
     */
    ShowTrackInfoRunnable(Radio77130 radio, AudioItem audioItem) {
        this.radio77130 = radio;
        this.item = audioItem;
    }

    ShowTrackInfoRunnable(Radio77142 radio, AudioItem item) {
        this.radio77142 = radio;
        this.item = item;
    }

    ShowTrackInfoRunnable( final Radio77103 activity, final AudioItem audioItem) {
        this.activity77103 = activity;
        this.item = audioItem;
    }

    /**
     * Suppresses deprecation warnings from the removeDialog and showDialog calls.
     */
    @SuppressWarnings("deprecation")
    @Override public final void run()
    {
        // Only the first non-null screen is served. If all four were null, run would do nothing.
        if (owner77118 != null)
        {
            final Radio77118 owner = owner77118;
            // The literal ids 3 and 2 follow this screen's own dialog numbering. The 77103 branch
            // uses named constants instead.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle       = item.title;
            // Empty strings, not null, are stored for the fields this runnable has no data for.
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
            owner.trackInfoShoutcast   = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            // The flag is set before showDialog, so code run while the dialog is created already
            // sees it as showing.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
        else if (radio77130 != null)
        {
            final Radio77130 radio = radio77130;
            final AudioItem audioItem = item;
            radio.removeDialog(3);

            radio.clearTrackInfo();

            // Unlike the callback listener, the dialog is prepared here before the info fields are
            // set.
            radio.prepareTrackInfoDialog();

            radio.trackInfoTitle = audioItem.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = audioItem.description;

            radio.refreshTrackInfoViews();

            radio.showingTrackInfo = true;

            radio.showDialog(2);
        }
        else if (radio77142 != null)
        {
            final Radio77142 radio = radio77142;
            // The dialog is prepared before the fields are set.
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
        else if (activity77103 != null)
        {
            final Radio77103 activity = activity77103;
            final AudioItem audioItem = item;
            // Same sequence as the branches above, but the dialog ids come from named constants on
            // Radio77103.
            activity.removeDialog(Radio77103.PROGRESS_DIALOG);
            activity.clearTrackInfo();
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.refreshTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(Radio77103.TRACK_INFO_DIALOG);
        }
    }
}
