/*
 * Shows a radio playlist in a RecyclerView, drives a bound AudioService through intents, and keeps
 * the title, elapsed time, play and pause buttons and list rows in step with that service's local
 * broadcasts. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it, with the result arriving through
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop saves the playlist, unbinds and unregisters them. The playlist field is shared by the
 * receivers, the service connection and the click handlers, and most of them first check with
 * isSameAs that the service is playing this screen's list. Context-menu groups lead to ringtone
 * setting through two permission steps, sharing, track-info dialogs and cache operations.
 */
package com.gardario.Music70s.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.Music70s.radio.AudioService.PlaybackState;
import com.gardario.Music70s.radio.CacheItem.CacheState;
import com.gardario.Music70s.radio.Playlist.RepeatMode;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player controls and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this three times when it
 * creates the adapter.
 */
public class Radio165789 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ThemeHelper parentReachability = new AndromoActivity.ThemeHelper();

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the station name at
     * this index is the fallback share text when no track name can be built.
     */
    int stationIndex = -1;

    private String statusText; // Last text shown as the track title
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView; onSaveInstanceState reads it
     * from the live view, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY = 0;
    String trackInfoTitle; // Needed for displaying title when restoring state...
    /**
     * The trackInfo fields are written by showTrackInfo, saved and restored through the instance
     * state bundle, and only read by onPrepareDialog for dialog 2, so a recreated activity can
     * redraw the dialog without fetching again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line block of stream status, listener counts and bitrate built by showTrackInfo; an
     * empty string hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared with live-stream URIs by isNewBadUrl to decide whether a metadata fetch is started;
     * it is saved under "LastBad7Html" and read back in onCreate, and is volatile because fetch
     * callbacks may touch this object from other threads.
     */
    volatile String lastBadHtml;
    
    /**
     * Item whose information is being fetched for progress dialog 3. It is stored as a parcelable
     * in onSaveInstanceState, so a recreated activity sees a non-null value and treats the fetch
     * as still running; showTrackInfo and the dialog's cancel listener clear it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; dialog 3's cancel listener and onDestroy cancel it with
     * interruption allowed and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll position, both only when it is non-null.
     */
    private View trackInfoView;

    /**
     * True when the resource track list has to be expanded by the playlist manager service instead
     * of being built in place; it chooses the load path in onCreate, the reload in onRestart and
     * the save in onStop, and survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification; the first of
     * refreshPlaylistView or onServiceConnected that sees both a playlist and a service consumes
     * it and clears it, playing track 0 if the service is free.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when a non-configuration instance is retained across a configuration change and
     * reset to false in onPause.
     */
    private boolean configurationChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no request is pending. Otherwise 1, 2 or 3 choose ringtone, notification or alarm,
     * matching the codes used by onContextItemSelected, setSoundWithPermission and
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist row position chosen in the context menu, since
     * onContextItemSelected passes the position as the second argument; -1 means none.
     */
    private int pendingSoundType = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and reset to null when that item is
     * removed; showRefreshSpinner and hideRefreshSpinner only touch the menu through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
     * it is also saved in the bundle so a rotation mid-refresh keeps the spinner.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept; onCreate sets it from Playlist.isExpandable
     * and it is restored from the bundle.
     */
    private boolean refreshNeeded;

    /**
     * The list shown by the adapter. It is replaced by each playlist the manager broadcasts and,
     * in onServiceConnected, by the service's own object when both are the same list, so later
     * edits go to the service's copy.
     */
    private Playlist playlist;
    private CacheRequest pendingTask;

    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    // We may need to display more than one toast to provide feedback so initialize it lazily and only do it once.
    private Toast toast = null;

    /**
     * Feature switches for the context menu: onCreateItemContextMenu adds an entry only for an
     * enabled feature, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible toolbar action;
     * when false it removes the item.
     */
    private boolean showShare = true;

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1975" gives "Song (A,
     * 1975)"; title "Song" and album "B" gives "Song (B)". A remote item also gets a space and its
     * URI appended. With no title the URI is used. A non-empty name goes into the listening_to
     * string; with no item, or neither title nor URI, an empty string is returned.
     */
    private String getPlayingString(AudioItem ai)
    {
        String musicTitle = "";
        if (ai != null)  
        {
            String title = ai.title;
            if (title != null && title.length() > 0)
            {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only added when at least one of artist, album or year is present,
                // so a bare title is used as is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String nameStr = title + " (";
                    if (hasArtist)
                    {
                        nameStr += artist;
                        if (hasAlbum)
                            nameStr += ", " + album;
                        if (hasYear)
                            nameStr += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nameStr += album;
                        if (hasYear)
                            nameStr += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nameStr += year;
                    }
                    title = nameStr + ")";
                }
                if (ai.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += ai.uri;
                }
                musicTitle = title;
            }
            else
            {
                // Without a title the URI alone becomes the name; an item with neither leaves
                // musicTitle empty, which the last line turns into an empty result.
                if (ai.uri != null && ai.uri.length() > 0)
                    musicTitle = ai.uri;
            }
        }
        return musicTitle.length() == 0 ? "" : getString(R.string.listening_to, musicTitle);
    }

    /**
     * Stores both codes first because the rationale dialog and onRequestPermissionsResult read
     * them back later. When storage write permission is already granted, the request code picks
     * the sound type and the work starts at once; for example setSoundWithPermission(2, 5) calls
     * startSetRingtone(5, TYPE_NOTIFICATION) and then clears both fields to -1.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The system asks for an explanation first, so a dialog is shown and the
                // permission is requested only from its positive button; the method returns
                // without starting anything.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The listener runs after this method has returned, so it uses the
                            // stored pendingRequestCode; the result then reaches
                            // onRequestPermissionsResult with that same code.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(Radio165789.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Declining, or any other button value, clears the pending request so
                            // a later permission result cannot act on a stale row position.
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch clears the pending request
                // in the same way as declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showPermissionDialog(message, dialogClickListener, cancelListener);
                return;
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The result arrives in onRequestPermissionsResult().
            return;
        }
        else
        {
            // Only codes 1, 2 and 3 start anything; any other code falls through and still clears
            // the pending fields.
            switch (requestCode)
            {
                case 1:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * through as an extra; onCreate passes 0 while track info is involved and one day otherwise.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs)
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165789.PlaylistManager.action.LOAD",
                null, this, Radio165789_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165789_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        // Get a notification when it's loaded
        startService(intent);
    }

    /**
     * Created with the thread that constructs the activity, so runnables posted from fetch
     * callbacks in showTrackInfo and onPrepareDialog run on that thread, where dialogs and views
     * may be touched.
     */
    private final Handler handler = new Handler();
    
    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Called with the fetched metadata, possibly off the UI thread. It clears the task and pending
     * item at once, then posts the UI work: remove progress dialog 3, build the title and status
     * block, reset the other fields and show dialog 2, whose views onPrepareDialog fills from
     * these fields.
     */
    void showTrackInfo(final AudioItem ai,
            final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Removing instead of dismissing drops the cached progress dialog, so the next
                    // showDialog(3) creates a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by reference; the live-stream path of
                    // onPrepareDialog passes it to show the dialog with only the item's title and
                    // no status block.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = ai.title;
                        // The song title is added under a blank line; for an item titled "Live"
                        // with song "Tune" the dialog title becomes "Live", two line separators,
                        // then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += lineSeparator
                                    + lineSeparator + metadata.getSongTitle();
                        
                        int online = metadata.status;
                        int resId = R.string.metadata_status_offline;
                        // Any non-zero status counts as online; only 0 selects the offline text.
                        if (online != 0)
                        {
                            resId = R.string.metadata_status_online;
                        }
                        // The block has five lines in this order: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, with no
                        // separator after the last.
                        shoutcast = getString(resId) + lineSeparator;

                        resId = R.string.metadata_current_listeners;
                        String msg = getString(resId,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += msg + lineSeparator;

                        resId = R.string.metadata_peak_listeners;
                        msg = getString(resId, 
                                metadata.peakListeners);
                        shoutcast += msg + lineSeparator;

                        resId = R.string.metadata_max_listeners;
                        msg = getString(resId,
                                metadata.maxListeners);
                        shoutcast += msg + lineSeparator;

                        resId = R.string.metadata_bitrate;
                        msg = getString(resId, metadata.bitrate);

                        shoutcast += msg;

                    }
                    else
                    {
                        trackInfoTitle = ai.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three rows; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =  ai.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(ai.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to this screen's playlist, to the service's playlist (which may be a
     * different object) and to the PLAYLIST_MODE preference that getShuffleMode reads first.
     * commit writes synchronously. The menu passes null to switch silently; the shuffle button
     * passes a message that becomes a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;
    
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
    
                // Commit the edits!
                editor.commit();
            }
        }
    
        // Don't show a toast (or message or whatever) if we were passed null (for the initial state).
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through setRepeatMode and the
     * value is stored as REPEAT_MODE. getRepeatMode reads the playlist's mode before this
     * preference, so setting the playlist field here matters as much as the stored value.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    
        // Save it to the preferences
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
    
                // Commit the edits!
                editor.commit();
            }
        }

        // Don't show a toast (or message or whatever) if we were passed null (for the initial state).
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String messageTxt, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageTxt);
        builder.setPositiveButton(android.R.string.ok, dialogClickListener);
        builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the caller says so and
     * this screen's playlist is the one the service holds; for example a Paused broadcast passes
     * false, which shows play and hides pause. Buttons are looked up lazily because the controls
     * come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean controllingBackgroundService)
    {
        boolean isPlaying = controllingBackgroundService && isPlaylistActive();
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Return TRUE if the URL differs from the last bad one, FALSE if it's the same.
    private boolean isNewBadUrl(String url)
    {
        // A null URL returns false, so a live-stream item without a URI gets the empty-metadata
        // dialog instead of a fetch.
        if (url != null && !url.equals(lastBadHtml))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult checks the
     * permission again and resumes setSoundWithPermission with the stored codes; any other outcome
     * clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = ringtoneType;
        
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * Reuses one Toast so rapid feedback replaces the previous text instead of queueing; null or
     * empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and applied as the background of the
     * music controls.
     */
    private int toolbarColor; // Used to set the background color
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    
    /**
     * -1 means "take the color from the toolbar theme": its primary color becomes the text color,
     * and if the theme attribute cannot be resolved textColor keeps its previous value. The accent
     * color is derived from the theme with textColor as the fallback, then the play, pause and
     * stop icons are tinted with SRC_IN and the title and time texts recolored.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // Get the default text color from the Toolbar theme.
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        accentColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }
        
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(textColor);
        titleText = (TextView) findViewById(R.id.time_current);
        if (titleText != null)
            titleText.setTextColor(textColor);
        

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones only, that the device has a phone; any
     * failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type. For example position 12 in a ten-item list leaves ai null and
     * gives the could-not-get-item toast.
     */
    private void startSetRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem ai = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    ai = playlist.getItem(position);
                                
                if (ai != null)
                {
                    // In case it's a live stream, show a toast alert and do nothing.
                    if (ai.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without a phone;
                    // only the ringtone type is refused.
                    if (!isPhoneSupported()
                            && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        Intent intent = new Intent(
                                this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM",
                                ai);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
    
                        startService(intent);
                    }
    
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Show an error message...
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily because it lives in the controls inflated from the
     * ViewStub.
     */
    private void setTimeText(final String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    /**
     * Does nothing until the service is connected. It moves the local current index, takes the
     * item from the adapter at the same position, hands the playlist to the service and sends the
     * play action with TRACK_INDEX. Clearing trackTitleView makes updatePlaybackUi set the title
     * again, because that method only sets it when the view reference is null.
     */
    private void playTrack(int position)
    {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // NOTE: Make sure we start with the touched item and not the first one.
        AudioItem ai = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if (ai != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // When not yet bound the same play intent is used to bind, so startupConnection's
                // onServiceConnected refreshes the UI; when bound the UI is refreshed right away.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, startupConnection,
                            Context.BIND_AUTO_CREATE);
                    
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Besides updating the view, statusText keeps the last title so it can be saved in the bundle
     * and compared with the no_track text when playback stops.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * On connection the service instance is taken from the binder's serviceRef, then it is pointed
     * at the shared cache file and asked to merge this screen's own cache file into it.
     * Disconnection clears the bound flag and the pending request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // We've bound to the cache service, cast the IBinder and get the instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio165789_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };
    
    /**
     * Each run toggles the time view between visible and invisible, which makes it blink while
     * playback is paused. Callers that stop it also force the view visible, since stopping could
     * otherwise leave it hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Visibility applied on the next blink; it flips after each run, so starting from false the
     * first run hides the time view.
     */
    private boolean titleVisible = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // No feedback is shown for either result
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces this screen's
     * playlist and is reconciled with the service, a missing saved list triggers an expansion, and
     * expansion errors end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: the new list is pushed to the service
                // only when the service has no playlist or still holds this screen's old one, so
                // another screen's playback is left alone.
                boolean sync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Save the previous modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio165789_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // Restore the previous modes (which haven't been saved)
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service's current index and state are copied onto the new
                    // list before the adapter shows it, and saving afterwards makes the manager's
                    // current playlist this updated object.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    savePlaylistFile();

                    // Sync the audioService with the playlist
                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // After a reload the time blinker resumes when the service is paused on this
                    // list.
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, get a new one!
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as the loaded case, but without saving, so the expanded list is not
                // written from here; the spinner is hidden even when no playlist came back.
                boolean sync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Save the previous modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio165789_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // Restore the previous modes (which haven't been saved)
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    // Sync the audioService with the playlist
                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The status name is converted with Enum.valueOf, which throws for a name that
                    // is not a PlaylistStatus; only ERROR_EXPANDING hides the spinner, other
                    // errors leave it as it is.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Carries the current track and playback state over from the service's playlist to a newly loaded one.
    private void syncPlaylistWithService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // When the service's list already matches this screen's playlist no index is
                // carried over; only the playback state is copied below.
                if (!oldList.matches(this.playlist))
                {
                    // A list that is not the same as the service's old one is left untouched and
                    // is not handed to the service.
                    if (!oldList.isSameAs(playlist))
                    {
                        return;
                    }
                    // The old current index is trusted only when the item there is the service's
                    // current item; otherwise the service's item is found in the new list by item,
                    // then by URI. For example, if the service plays an item that moved from row 4
                    // to row 6, the new list's current index becomes 6. An index that is still -1
                    // or out of range leaves the new list's index unchanged.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            // Compare items first, then URIs
                            index = playlist.indexOf(ai);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(ai.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore all messages if we're not playing back our playlist
            if (!isPlaylistActive())
                return;
            
            // PlaybackState.valueOf throws if the STATE extra is not a state name; each state sets
            // the buttons, the title, the time text and the blinker as listed below.
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent
                        .getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A new track is being prepared: show the service's now-playing text, show
                    // pause, stop blinking and reset the seek bar and time to 0:00.
                    case Preparing:
                    {
                        // Set the title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        String text = "0:00";
                        setTimeText(text);

                        break;
                    }
                    // On stop the time resets and play is shown; the title is cleared unless it
                    // already shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        String text = "0:00";
                        setTimeText(text);

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // updatePlaybackUi restarts the once-a-second progress updates, then pause is
                    // shown and blinking stops.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused shows play and starts the time blinker, which the other states stop.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();

                        break;
                    default:
                        break;
                }
                
                // Always update icon just incase
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is in milliseconds and goes to the seek bar unchanged, for
                // example 65000 becomes progress 65000 and is formatted by TimeFormatter for the
                // time text.
                if (seekBar != null)
                {
                    int timeMillisecs = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(timeMillisecs);
                    String text = TimeFormatter.format(timeMillisecs);
                    setTimeText(text);
                }
                else
                {
                    int timeMillisecs = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION",
                            0);
                    String text = TimeFormatter.format(timeMillisecs);
                    setTimeText(text);
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set the title
                String title = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. A real title that arrives while the
                // service is stopped is replaced by an empty title, unless the screen currently
                // shows no_track, in which case the new title is kept.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else
                {
                    // Don't restore title if we're stopped
                    if (audioService != null && 
                            audioService.getState() == PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                
                setTrackTitle(title);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
    /**
     * Reads the service position and updates the seek bar and time text, then reschedules itself
     * one second later only while the service is playing, so the loop ends by itself on pause or
     * stop. A position of -1 shows 0:00. onStop removes pending runs from both views it may be
     * posted on.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int posInMilliSecs = audioService.getPosition();
                    if (posInMilliSecs != -1)
                    {
                        seekBar.setProgress(posInMilliSecs);
                        String text =
                                TimeFormatter.format(posInMilliSecs);

                        setTimeText(text);

                    }
                    else
                    {
                        seekBar.setProgress(posInMilliSecs);
                        String text = "0:00";
                        setTimeText(text);
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int posInMilliSecs = audioService.getPosition();
                    if (posInMilliSecs != -1)
                    {
                        String text = TimeFormatter.format(posInMilliSecs);
                        setTimeText(text);
                    }
                    else
                    {
                        String text = "0:00";
                        setTimeText(text);
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track index from the launching intent's AutoPlayTrack extra, taken only on a fresh launch;
     * -1 means none. It is consumed once by whichever of refreshPlaylistView and
     * onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Lower-cases the activity type into "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a placeholder playlist built with this screen's name, the stored shuffle mode and
     * repeat OFF as the manager's current playlist, then asks the manager service to expand the
     * four resource arrays and save the result. The spinner shown here is hidden when
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165789.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio165789_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio165789/radio_playlist_64";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Store it as a placeholder for now. We'll replace it with the one we get in the response later
        Radio165789_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio165789_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio165789_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio165789_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio165789_track_types);

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165789_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Get a notification when it's expanded
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll row. Auto-play starts only when the service is stopped, or paused on a
     * different list, so music already playing or paused on this list is not restarted; both
     * auto-play requests are cleared either way. For example with autoPlayTrackIndex 3 and the
     * service paused on this same list, nothing plays and the index resets to -1.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio165789));
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean sync = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sync))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean sync = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sync))
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }

    }

    // Note that we use the Audio one so that any of these screens can share the data between.
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the stored preference, then this screen's playlist, then the service, then
     * SEQUENTIAL. ShuffleMode.valueOf throws if the stored string is not a mode name.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        String stored = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (stored != null)
            shuffleMode = ShuffleMode.valueOf(stored);
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Unlike shuffle, the playlist's own mode wins over the stored REPEAT_MODE value; the
     * preference is used only when there is no playlist or it has no mode, and OFF is the last
     * fallback.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : null;
        SharedPreferences settings = getAudioPreferences();
        String stored = settings != null ? settings.getString("REPEAT_MODE", null) : null;
        if (repeatMode == null && stored != null)
            repeatMode = RepeatMode.valueOf(stored);
        if (repeatMode == null)
            repeatMode = RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Reads the row saved by savePlaybackState from this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreScrollPosition()
    {
        // Scroll to previous position...
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
        // ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row (or 0 when none is fully visible) for
     * restoreScrollPosition, plus the playlist's playback state name and current index. It runs in
     * onPause and before a manual refresh, and does nothing before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }

    }

    /**
     * True only when the service is bound and holds a list that isSameAs this screen's playlist;
     * service broadcasts and the prev and next buttons depend on it.
     */
    private boolean isPlaylistActive()
    { return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); }

    // From Android 6 (API 23), writing system settings needs a special permission
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Returns false on Wi-Fi-only devices.
    private boolean isPhoneSupported()
    {
        // Without a TelephonyManager the device is treated as having a phone.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only or absent storage blocks setting a sound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Screen rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * serviceStarted marks that a bind has been requested even if the connection has not arrived
     * yet; onStart binds only when neither flag is set and onStop unbinds when either is.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Connection to the audio service, bound from onStart or playTrack.
     */
    private ServiceConnection startupConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // We've bound to the audio service, cast the IBinder and get the instance
            ServiceBinder binder = (ServiceBinder) service;
            // Takes the service instance from the binder's serviceRef; the UI is refreshed right
            // after, even if nothing is playing, so the title and buttons match the service state.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Start this to get the state even if we're not playing yet
            updatePlaybackUi();

            // Resume blinking if applicable
            if (audioService != null && isPlaylistActive())
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two lists: when the service holds a non-empty list that is the same
            // as this one, its object is adopted so its current index and state carry over to the
            // adapter; when it holds none or an empty one, this list is handed over. A different
            // non-empty list in the service is left alone, so auto-play below can then start this
            // one only if the service is stopped or paused.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Use the service version if it's available
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean sync = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sync))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sync))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The three receivers are non-null exactly while registered, from onStart to onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * With a refresh item the spinner is shown by expanding its action view; without one the
     * request is remembered in progressPending so onCreateOptionsMenu can show it later.
     */
    private void showRefreshSpinner()
    {
        boolean pending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressPending = pending;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a spinner requested before the
     * menu existed is not shown later.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    /**
     * Does nothing unless this screen's playlist is the service's. The title is set only when
     * trackTitleView is null, which playTrack and onStop arrange; the time comes from the service
     * position, with -1 shown as 0:00, and progress updates start one second later when playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                // Set the title
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int posInMilliSecs = audioService.getPosition();
                String text =  "0:00";
                if (posInMilliSecs != -1)
                {
                    text =
                            TimeFormatter.format(posInMilliSecs);
                }
                setTimeText(text);

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater,
                                1000);
                }
            }
            else
            {
                String text = "0:00";
                setTimeText(text);

            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The save intent carries only the file name, so the manager's current playlist is pointed at
     * this screen's list first so that the up-to-date object is written.
     */
    private void savePlaylistFile()
    {

        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165789.PlaylistManager.action.SAVE",
                null, this, Radio165789_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165789_playlist.json");

        // Make sure we're using the most up-to-date version
        Radio165789_PlaylistManager.setCurrentPlaylist(playlist);

        // Get a notification when it's saved
        startService(intent);
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back. An invalid position adds nothing, and the ringtone entry also needs a phone-capable
     * device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem;
        
        Playlist playlist = this.playlist;
        // No reason to create a context menu for it if it's invalid.
        if (playlist != null && playlist.isValidIndex(position))
        {
            audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled)
            {
                if (isPhoneSupported())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean result = false;
        
        result = parentReachability.isReachable(this, "material");

        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls and list, restores saved track-info and refresh state, reads the
     * auto-play extras, then gets the playlist: from the manager service when it must be expanded,
     * built directly from resource arrays otherwise, or left to a load already in progress. Theme
     * colors come last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165789_activity_title);

        // The player controls are inflated into the stub of the shared layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The shared layout's stub becomes the radio controls; NO_ID as the inflated id keeps
            // whatever id the inflated layout declares, and a failed inflation hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the next lines use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        // Track info counts as being restored when the dialog was showing or a fetch was running,
        // shown by a saved pendingItem; either case forces a fresh playlist load below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The auto-play extra is honoured only on a fresh creation, so a rotation does not
            // start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // For example a launch from the home screen with no saved state sets autoPlayOnStart true,
        // while one carrying fromNotification true, or any recreation, leaves it false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not busy, an expandable list is loaded through it and the refresh
        // action is enabled; otherwise the playlist is built straight from the files, titles,
        // descriptions and types arrays and shown at once.
        if (!Radio165789_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165789_track_types,
                    R.array.Radio165789_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Force a reload while track info is being shown or fetched, otherwise accept a day-old copy
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio165789/radio_playlist_64";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio165789_track_files,
                        R.array.Radio165789_track_titles,
                        R.array.Radio165789_track_descriptions,
                        R.array.Radio165789_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already under way, so the list will arrive by broadcast; only the refresh
            // flags are computed on a fresh start, and the spinner reappears if the manager is
            // expanding.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165789_track_types,
                        R.array.Radio165789_track_files);
            if (Radio165789_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its OK button and cancel both clear showingTrackInfo so a
     * later save does not restore it. Dialog 3 is the indeterminate progress shown while info is
     * fetched; cancelling it cancels the task and removes the dialog so the next request creates a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog hosts the view; onPrepareDialog
            // fills it each time the dialog is shown.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null); 

            // Now show the dialog
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd; 
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
                
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio165789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Android calls this on every showDialog, so dialog 2 is refilled from the trackInfo fields
     * and dialog 3 starts a new fetch each time it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each optional field shows its heading, divider line and text only when non-empty
                // and hides all three otherwise; an empty title shows the track_has_no_title text
                // instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling straight away would happen against the old content
                            // height.
                            if (scrollview != null)
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollview.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                }
                break;
            case 3:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // A live stream with a URL different from lastBadHtml gets a stream metadata
                    // task; otherwise showTrackInfo is called at once with the empty metadata
                    // sentinel, which also removes this progress dialog.
                    if (item.type.isLiveStream())
                    {
                        // A live stream is queried only if its URL differs from the last one
                        // recorded in lastBadHtml. Otherwise the dialog opens at once with empty
                        // metadata.
                        if (isNewBadUrl(item.uri))
                        {
                            pendingItem = item;
                            Radio165789ResultListener handler = new Radio165789ResultListener(
                                    this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(handler);
                            trackInfoTask = task;
                            task.execute(new String[]
                            { item.uri });
                            break;
                        }

                        // Just clear the status and data
                        showTrackInfo(item,
                                TrackMetadata.empty());
                        break;
                    }
                    pendingItem = item;
                    Radio165789TrackInfoCallback handler = new Radio165789TrackInfoCallback(this,
                            item);
                    // Bundled assets are read through an AssetInfoTask; every other item uses a
                    // StreamInfoTask on its URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        trackInfoTask = task;
                        try
                        {
                            String filename = item.uri;

                            // The folder comes from this screen's playlist, or the manager's
                            // current one when there is none; with folder "music" and URI "a.mp3"
                            // the asset opened is "music/a.mp3", while an empty folder leaves the
                            // URI as is.
                            Playlist source = playlist != null ? playlist
                                    : Radio165789_PlaylistManager.getCurrentPlaylist();
                            String folder = source != null ? source.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]
                            { getAssets().openFd(filename) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task and item are dropped and, on
                            // the UI thread, the progress dialog is removed and an error toast
                            // shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // this.handler is needed here because the local variable handler above
                            // shadows the field.
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Radio165789.this, R.string.error_processing_audio_file,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(handler);
                        trackInfoTask = task;
                        task.execute(new String[]
                        { item.uri });
                    }
                }
                else
                {
                    // No item to query: the progress dialog is removed and a toast explains why.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Radio165789.this, R.string.no_track_to_get_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * A swatch value other than -1 becomes the controls' background; the primary color, which may
     * itself be -1, goes to applyThemeColors to recolor icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int primaryColor)
    {
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            // Play hands this screen's list to the service and starts the playlist's current
            // index, or 0 without a playlist; nothing happens before the service is connected.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Previous and next go through the service only while it plays this list; otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            case R.id.prev:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                { 
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Show an error message...
                        Toast.makeText(Radio165789.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(
                                Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Show an error message...
                        Toast.makeText(Radio165789.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, each with a confirmation toast.
            case R.id.indicator_shuffle:
            {
                ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            }
            break;
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat:
            {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 falls through to the
        // superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a sound in two permission steps: write-settings first, through
                // requestWriteSettingsPermission and onActivityResult, then storage through
                // setSoundWithPermission. The group number doubles as the request code and the
                // position is stored as the pending sound type.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Share text comes from getPlayingString for the chosen row; when that is empty
                // the station name is used instead, so the text is never empty.
                case 4:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        Playlist playlist = this.playlist;
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null)
                            {
                                String listeningTo = getPlayingString(ai);
                                if (listeningTo.length() == 0)
                                {
                                    String station = StationNames.getName(this, stationIndex);
                                    listeningTo = getString(R.string.listening_to, station);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // Show an error message...
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Showing dialog 3 makes onPrepareDialog start the fetch for this item.
                case 6:
                    // Show the track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live item and plays it when cached. Each PendingIntent gets its
                // own request code from RequestCodes.next, so earlier ones with otherwise equal
                // intents are not reused or replaced. The play intent carries the row, playlist
                // id, manager prefix and title; a connected cache service is called directly,
                // otherwise a DOWNLOAD intent with autoplay extras is sent.
                case 11:
                {
                    // Download the item and play it once it's cached
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                        {
                            int uniqueId =
                                    RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = ai.title;

                            Intent playIntent = new Intent(
                                    "com.gardario.Music70s.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio165789_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                            Intent loadIntent = Radio165789_PlaylistManager.createLoadIntent(this, "Radio165789_playlist.json");
                            // Add the intent to load the current playlist. We can't pass it directly as an extra!
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(
                                    this,
                                    uniqueId,
                                    playIntent,
                                    0);

                            if (pendingPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(ai.uri, false, true,
                                            pendingPlayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // Show an error message...
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing: a connected cache service queues it, otherwise a
                // DOWNLOAD intent with AUTOPLAY false starts the cache service.
                case 12:
                {
                    // Download the item without playing it
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent(
                                        "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.queueDownload(ai.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a connected cache service; without one this does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null)
                            audioCacheService.cancelDownload(ai.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Only pause our own list
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Only stop our own list
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                              audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the row is the current track of this list on the service, playback stops
                // and the cached progress resets to 0; any other row only has its progress reset,
                // which needs the cache service. The rows are redrawn only if something changed.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly through a connected cache service or with a
                // DELETE intent otherwise.
                case 19:
                {
                    // Delete the cached copy
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent(
                                        "com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCached(ai.uri);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass; every handled group reports true below.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

/**
 * Background pass that brings the cache service's records in line with this screen's playlist and
 * the service's playback. The activity field must be set before execute, since every step reads
 * it. For each registered URI it checks file flags, requeues queued downloads and stops stale
 * playing marks, then marks the current item with the service's state. It returns whether anything
 * changed, and onPostExecute redraws the rows only then.
 */
final class CacheSyncTask extends AsyncTask
{
    Radio165789 activity;

    @Override
    protected final Object doInBackground(Object[] arg0)
    {
        boolean changed = false;
        if (activity.playlist != null &&
                activity.audioCacheService != null)
        {
            // The existence checks below also require NetworkState.isWifi(), so when that is false
            // every flagged item is unflagged and every downloaded item is reset to NONE.
            boolean downloadsAllowed = NetworkState.isWifi();
            boolean autoCaching = NetworkState.isDownloadAllowed();

            if (activity.audioService != null)
            {
                boolean synced = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // With another list on the service, the current item becomes AudioItem.empty(), so
                // no row counts as current and every playing or streaming mark is reset.
                AudioItem current = synced ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int size = activity.playlist.size();
                for (int n = 0; n < size; ++n)
                {
                    // Cancellation is checked once per item, so cancel(true) from onStop ends the
                    // loop at the next row.
                    if (isCancelled())
                        break;
                    
                    AudioItem ai = activity.playlist.getItem(n);
                    if (ai == null)
                        continue;
                    String uriString = ai.uri;
                    boolean isCurrent = ai.isSameAs(current);
                    if (activity.audioCacheService.isRegistered(uriString))
                    {
                        CacheItem ci = activity.audioCacheService
                                .getItem(uriString);
                        // Make sure the file exists, maybe we deleted it...
                        if (ci.flagged)
                        {
                            boolean exists = downloadsAllowed && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                            if (!exists)
                            {
                                activity.audioCacheService.setFlagged(uriString, false);
                                changed = true;
                            }
                        }
                        else
                        {
                            if (ci.state == CacheState.DOWNLOADED)
                            {
                                boolean exists = downloadsAllowed && activity.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (exists)
                                {
                                    activity.audioCacheService.setFlagged(uriString, true);
                                }
                                else
                                    activity.audioCacheService.setStatus(uriString,
                                            CacheState.NONE);
                                changed = true;
                            }
                        }

                        // Queued items are queued again only when NetworkState.isDownloadAllowed()
                        // is true and the item is downloadable and not live; playing or streaming
                        // marks on any row other than the current one become STOPPED.
                        CacheState state = ci.state;
                        // Re-queue items left QUEUED, and stop any that are no longer the current item.
                        if (autoCaching && state == CacheState.QUEUED)
                        {
                            if (ai.isDownloadable())
                            {
                                if (!ai.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(ai.uri);
                                }
                            }
                        }
                        else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                        {
                            // BUT only if it's not the current item
                            if (!synced || !isCurrent)
                            {
                                activity.audioCacheService.setStatus(uriString,
                                        CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Runs whether or not the URI was registered above: the current item becomes
                    // STREAMING or PLAYING depending on isStreaming, or PAUSED, and any other
                    // service state leaves its mark unchanged.
                    if (synced && isCurrent)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            AudioCacheService service = activity.audioCacheService;
                            CacheState state;
                            if (activity.audioService.isStreaming())
                            {
                                state = CacheState.STREAMING;
                            }
                            else
                            {
                                state = CacheState.PLAYING;
                            }
                            service.setStatus(uriString, state);
                            changed = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(uriString,
                                    CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                int size = activity.playlist.size();
                for (int n = 0; n < size; ++n)
                {
                    if (isCancelled())
                        break;
                    
                    AudioItem ai = activity.playlist.getItem(n);
                    if (ai == null)
                        continue;
                    String uriString = ai.uri;
                    if (activity.audioCacheService.isRegistered(uriString))
                    {
                        CacheItem ci = activity.audioCacheService
                                .getItem(uriString);
                        // Make sure the file exists, maybe we deleted it...
                        if (ci.flagged)
                        {
                            boolean exists = downloadsAllowed && activity.audioCacheService != null &&
                                    ci.fileName != null && ci.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                            if (!exists)
                            {
                                activity.audioCacheService.setFlagged(uriString, false);
                                changed = true;
                            }
                        }
                        else
                        {
                            if (ci.state == CacheState.DOWNLOADED)
                            {
                                boolean exists = downloadsAllowed && activity.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (exists)
                                {
                                    activity.audioCacheService.setFlagged(uriString, true);
                                }
                                else
                                    activity.audioCacheService.setStatus(uriString,
                                            CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        else if (activity.playlist != null)
        {
            AudioCacheService service = activity.audioCacheService;
        }

        return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // A cancelled task, an unchanged result or a missing list leaves the rows as they are.
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed && activity.recyclerView != null)
        {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status triggers a new expansion;
     * SAVED reloads the file with a one-day age limit; any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio165789_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // Reload the saved playlist unless it's less than a day old
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classes = getResources().getStringArray(
                R.array.activity_000_classes);
        return classes;
    }

    /**
     * Request code 50 comes only from requestWriteSettingsPermission. If writing settings is now
     * allowed and a request is pending, the sound-setting flow resumes with the stored codes;
     * otherwise they are cleared. The superclass always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingSoundType != -1)
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 match the ones sent by setSoundWithPermission; a grant starts the matching
     * sound type for the stored row, while a denial or an empty result (a cancelled request) does
     * nothing. The pending fields are cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The refresh item is kept only when refreshNeeded is true, and a spinner requested earlier
     * through progressPending is shown now that the item exists; otherwise the item is removed and
     * the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            boolean refreshing = progressPending;
            if (refreshing)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself is ended in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items act only when a playlist exists. Shuffle items are applied silently but leave
     * handled false, so the superclass also receives them.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                {
                    String listeningTo = "";
                    // Whenever the service has a track, its now-playing text is used unless it is
                    // the no_track text, and a remote item's URI is appended; for example "Tune"
                    // with a remote item becomes the listening_to text, a space and the URI.
                    // Without a track the local current item goes through getPlayingString.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String currentName = audioService.getNowPlayingText(); 
                        if (currentName != null && currentName.length() > 0 && !currentName.equals(getString(R.string.no_track)))
                            listeningTo = getString(R.string.listening_to, currentName);
                          
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null && ai.isRemote())
                        {
                            if (listeningTo.length() > 0)
                                listeningTo += " ";
                            listeningTo += ai.uri;
                        }
                    }
                    else
                    {
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            AudioItem ai = playlist.getCurrentItem();
                            listeningTo = getPlayingString(ai);
                        }
                    }

                    // An empty share text falls back to the station name at stationIndex, so the
                    // chooser always gets text.
                    if (listeningTo.length() == 0)
                    {
                        String station = StationNames.getName(this, stationIndex);
                         
                        listeningTo = getString(R.string.listening_to, station);
                    }

                    Intent sendIntent;
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                    startActivity(sendIntent);
                    handled = true;
                    break;
                }
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
            // The scroll row and state are saved before the list is expanded again, so the view
            // can return to the same row when the new list arrives.
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                 
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the service with a START intent once per start, registers the three local receivers
     * for audio, ringtone and playlist-manager broadcasts, and refreshes the UI, which stays
     * unchanged until the service is connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, startupConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio165789.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
        }
        
        // Refresh UI
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable)
        {
            if (!Radio165789_PlaylistManager.isSaving(this))
                savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was only requested as well as when it connected, and resets both
        // flags so onStart binds again.
        if (serviceBound || serviceStarted)
        {
            unbindService(startupConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (titleBlinker != null)
        {
            titleBlinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        // Pending progress runs are removed from both views because progressUpdater may have been
        // posted on either.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Set this to null when stopping otherwise it may crash when setting the text (it's not visible)
        trackTitleView = null;

        // The seek bar reference is dropped and the refresh spinner hidden; the next start finds
        // the views again lazily.
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the track-info dialog, the title and the refresh state.
     * pendingItem is stored only while a fetch runs, because its presence on restore is what
     * restarts the fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        boolean downloading = progressPending;
        // Stored so a refresh spinner that was pending at save time is shown again after
        // recreation.
        state.putBoolean("StartProgressWhenActionReady", downloading);
        state.putBoolean("NeedRefreshAction", refreshNeeded);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Always restore the proper text
        state.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView()
    {
        // Supplies this screen's layout, which must contain the ids looked up in onCreate, such as
        // the recycler and the music_controls stub.
        setContentView(R.layout.audio_main);
    }

}
