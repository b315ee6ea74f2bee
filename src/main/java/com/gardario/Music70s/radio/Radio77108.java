/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, an
 * AudioCacheService when one is connected, and Radio77108_PlaylistManager, which loads, expands
 * and saves the playlist under one JSON file name. onCreate either builds the playlist from
 * resource arrays or asks the manager for it. The manager's answers arrive as local broadcasts to
 * PlaylistManagerReceiver, which installs the playlist and hands it to the service. The service's
 * state broadcasts come back to AudioServiceReceiver, which updates the buttons, title, time text
 * and blinking. Track info is fetched by showing PROGRESS_DIALOG, whose preparation starts a task
 * that ends in showTrackInfo.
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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the row-click and the
 * context-menu listener that the PlaylistAdapter is built with.
 */
public class Radio77108 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
     * hands the service its playlist or a play request.
     */
    private static final int PLAYER_TYPE = 3;

    // Permission request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from codes 1 to 3, which
     * serve both as permission request codes and as pendingRequestType values, so onActivityResult
     * can tell the flows apart.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu groups
    private static final int RINGTONE = 1;
    /**
     * The group id of each context-menu entry selects the action, and the item id carries the
     * playlist index of the pressed row.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int AUDIO_PLAY_LOCALLY = 11;
    private static final int AUDIO_DOWNLOAD = 12;
    private static final int AUDIO_STOP_DOWNLOAD = 13;
    private static final int AUDIO_PLAY = 14;
    private static final int AUDIO_PLAY_TRACK = 15;
    private static final int AUDIO_PAUSE = 16;
    private static final int AUDIO_STOP = 17;
    private static final int AUDIO_SEEK = 18;
    private static final int AUDIO_DELETE = 19;

    /**
     * Name given to playlists built from the resource arrays, both in onCreate and in
     * expandPlaylist.
     */
    private static final String RESOURCE_PLAYLIST = "Radio77108/radio_playlist_10";

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. It names the station in
     * share text when no track text can be built.
     */
    int stationIndex = -1;

    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Overwritten in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheRequest mediaTask;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true only from onServiceConnected until onServiceDisconnected or onStop.
     * serviceStarted marks that onStart or playTrack has called bindService, so onStop unbinds
     * even if the connection callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each of these flags gates two things: adding its entry in onCreateItemContextMenu and acting
     * on that entry in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false, the share
     * item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker run. A run shows the time view when the flag is true and hides it
     * when false, so one full blink takes two runs.
     */
    private boolean blinkState = false;
    /**
     * Bound to the looper of the thread that constructs the activity. showTrackInfo and the
     * progress-dialog failure paths post their UI work here instead of doing it inline.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate. onStart and onStop register and unregister all three receivers through it,
     * so onCreate must have run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list the adapter shows. PlaylistManagerReceiver replaces it on load or expand, and
     * onServiceConnected replaces it with the service's object when the service already holds the
     * same playlist.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between loading or expanding through the manager and building directly from resources, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    // Set while the activity hands over its state for a configuration change
    private boolean retainingInstance;
    /**
     * Found in onCreate; playTrack, the receivers and the menu handlers read its adapter
     * afterwards.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info dialog
    final static int TRACK_INFO_DIALOG = 2;
    /**
     * Showing PROGRESS_DIALOG starts the lookup, because onPrepareDialog launches the task;
     * TRACK_INFO_DIALOG then displays the result.
     */
    final static int PROGRESS_DIALOG = 3;
    /**
     * Text fields that onPrepareDialog copies into TRACK_INFO_DIALOG. A null or empty field hides
     * its heading, line and text; the title falls back to track_has_no_title instead. All are
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before PROGRESS_DIALOG is shown and cleared by
     * showTrackInfo, by cancelling the progress dialog, by an asset error and by onDestroy. It is
     * saved as GettingTrackInfo so a recreated screen knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills the
     * info views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog. It is saved in onSaveInstanceState and applied by a posted
     * scrollTo once the description is filled; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG, and null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * A live item whose URI equals this value skips the Shoutcast query. The value is set by
     * showTrackInfo to a live URI that produced no metadata, or by a result listener to a raw
     * response. Volatile, so a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors, replaced once applyToolbarTheme resolves colors from the theme or a swatch.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. Null means the menu is not
     * built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Looked up only in the Stopped branch of the state receiver. While it is null, position
     * updates change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; the blinker and progressUpdater do nothing with it until
     * then.
     */
    private TextView timeCurrentView;

    /**
     * Looked up lazily by setTrackTitle and reset to null by playTrack and onStop. syncPlaybackUi
     * reloads the now-playing title only while it is null.
     */
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with no_track
     * to decide whether a Stopped state clears the title.
     */
    private String statusText;

    /**
     * Request code and playlist row of a ringtone action waiting for a permission or
     * write-settings answer; -1 means nothing is pending. Both are always reset together once the
     * action runs, is declined or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track to start once both the playlist and the service exist. It is taken from the
     * AutoPlayTrack extra on a fresh launch only; -1 means none.
     */
    private int autoPlayIndex = -1;
    /**
     * Set on a fresh launch that did not come from a notification. It asks for track 0 to start
     * when nothing else blocks it.
     */
    private boolean autoPlayPending;

    /**
     * Looked up in onCreate and again lazily. updatePlayPauseButtons always shows exactly one of
     * play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Makes the time display blink while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // The view that is visible on one run is hidden on the next, so the time text
                // blinks at half the blinker's rate.
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the position display once, then reposts itself every 1000 ms while the service
     * reports that it is playing. The loop stops by itself when playback stops, and onStop removes
     * any pending post from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none, and the text then reads 0:00.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    // Without this return the code below would also run and post a second copy of
                    // the updater, doubling the update rate.
                    return;
                }

                int position = audioService.getPosition();

                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its label string for user messages. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return typeLabel;
    }

    /**
     * Runs a ringtone action for a row once WRITE_EXTERNAL_STORAGE is held. If the permission is
     * already granted, it acts at once and clears the pending pair. Otherwise it requests the
     * permission, first showing a confirm dialog when the platform says a rationale is due. A
     * requestCode outside the three ringtone codes only clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId)
    {
        // Stored before any dialog or request, because the answer arrives in a later callback that
        // has no other way to recover the row.
        pendingRequestType = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int id)
                        {
                            switch (id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request is made with pendingRequestType as it stands
                                    // when the user taps OK, and onRequestPermissionsResult maps
                                    // that code to a ringtone type.
                                    ActivityCompat.requestPermissions(Radio77108.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining forgets the pending action, so nothing is applied
                                    // for it later.
                                    pendingRequestType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            pendingRequestType = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under requestCode, which there
                // selects the ringtone type.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Example: ALARM_SOUND_REQUEST_CODE (3) with row 4 calls setRingtoneFromItem(4,
            // TYPE_ALARM).
            switch (requestCode)
            {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST_CODE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks storage, playlist, index and kind of item, then hands the item, the playlist folder
     * and the type to SetRingtoneService. Each failed check shows one long toast and stops. Live
     * streams are refused for every type, and the ringtone type is refused on a device without a
     * phone radio.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType)
    {
        AudioItem item;

        // External storage must be mounted before anything else is checked.
        if (hasExternalStorage())
        {
            if (playlist != null)
            {
                // An index outside the playlist is treated the same as a null item, giving the
                // could-not-get-item toast.
                if (playlist.isValidIndex(itemId))
                    item = playlist.getItem(itemId);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work itself runs in SetRingtoneService, whose outcome comes back as
                        // a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds time_current once and caches it. If the layout has no such view, the call does
     * nothing.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button id. Back or a tap
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        AlertDialog dlg = builder.create();

        dlg.show();
    }

    /**
     * Asks the user to allow this app to write system settings, which setting a ringtone needs
     * first. OK opens the system screen for this package. The flow resumes in onActivityResult,
     * which moves on to setRingtoneWithPermission with the pending pair if writing is now allowed.
     */
    private void setRingtoneWithWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestType = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int id)
                {
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI points the settings screen at this application's
                            // own entry.
                            intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dlg)
                {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo()
    {
    }
    void refreshTrackInfoViews()
    {
    }
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Ends a lookup. It clears the task and item at once, then on the handler closes the progress
     * dialog, fills the fields from the item and the metadata, and shows TRACK_INFO_DIALOG.
     * Metadata that is null or the object returned by TrackMetadata.empty() counts as missing and
     * leaves the Shoutcast text empty. Artist, album and year are always cleared.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        // Cleared before posting, so a recreation in between does not save GettingTrackInfo and
        // treat the lookup as still pending.
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    // This is a reference comparison: only the very object that empty() returns
                    // counts as missing, and any other object is shown as real data.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Station A" and song title "Song" give "Station A",
                        // two line separators, then "Song"; an empty song title leaves just
                        // "Station A".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the system line separator: online or offline (any
                        // non-zero status is online), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast =
                            getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Every new lookup opens at the top; only a dialog restored after recreation
                    // keeps a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Remembers a live URI that gave no metadata, so the next lookup of the same
                    // item skips the Shoutcast query and shows the empty result at once.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()) && isNewBadPage(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the one held in lastBadHtml; a null URI never counts as
     * new.
     */
    private boolean isNewBadPage(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Installs or updates the adapter, scrolls back to the saved row, then consumes any pending
     * auto-play. An explicit autoPlayIndex wins over autoPlayPending, which plays track 0. A track
     * is started only when the service is stopped, or when it is paused on a different
     * playlist. Once both a playlist and the service exist, both flags are cleared whether or not
     * a track started. Without the service they stay set, and onServiceConnected handles them
     * instead.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter, with this activity as its click and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77108));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll restore runs on every refresh, so a newly installed playlist also lands on
        // the saved row.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches))
                    playTrack(0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row that saveListState stored, or to row 0 when none is stored.
     * getPreferences(0) opens this activity's own private preferences.
     */
    private void restoreListPosition()
    {
        int listIndex = 0;
        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index. It is called from onPause and before a manual refresh. A result of -1,
     * meaning no row is fully visible, is saved as 0.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks Radio77108_PlaylistManager to load PLAYLIST_FILENAME, with maxAgeMillisecs as an extra.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist. Callers pass 86400000 ms (24 hours), or 0 while track info is
     * being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77108.PlaylistManager.action.LOAD", null,
            this, Radio77108_PlaylistManager.class);

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Preferences file opened by its fixed name, holding the PLAYLIST_MODE and REPEAT_MODE values
     * written here.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist slot rather than
     * through the intent, so the slot is filled before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77108.PlaylistManager.action.SAVE", null,
            this, Radio77108_PlaylistManager.class);

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio77108_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks index as current and asks the service to play it. Nothing is sent when the adapter has
     * no item at index or the service is not connected, but the playlist's current index still
     * changes. If the service is not bound yet, the same intent is used to bind, and the UI sync
     * waits for onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            // The intent names the service's own class and play action, so it reaches whichever
            // AudioService object is connected.
            Intent requestIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            requestIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(requestIntent);
            // Clearing titleView makes the next syncPlaybackUi reload the now-playing title.
            titleView = null;

            // serviceStarted lets onStop unbind this binding even if the connection callback has
            // not arrived yet.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(requestIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored mode is used first; the fallbacks below apply when none was stored
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // Example: with SHUFFLE stored, the result is SHUFFLE whatever the playlist says. With
        // nothing stored and neither playlist nor service, it is SEQUENTIAL.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to this screen's playlist and to the one the service holds, which may be a
     * different object. It then stores the mode so getPlaylistMode returns it from now on. A
     * non-empty msg is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEdit = preferences.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Sends the mode to the service and to the local playlist and stores it as REPEAT_MODE.
     * PlaylistManagerReceiver still resets the playlist's repeatMode to OFF on each load or
     * expand.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor prefsEdit = preferences.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this screen's
     * playlist; in every other case play is visible and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean hidePlay = false;

        if (playing && isPlaybackForThisPlaylist())
            hidePlay = true;
        else
            hidePlay = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (hidePlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (hidePlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise it is whatever
     * Playlist.isSameAs reports for the two.
     */
    private boolean isPlaybackForThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop. Every broadcast is ignored unless the service is on this screen's playlist, so
     * playback belonging to another screen never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isActiveInterface = isPlaybackForThisPlaylist();
            String message;

            if (!isActiveInterface)
                return;

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A new track is loading: show its title, show pause, stop any blinking and
                    // reset the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Stopped:
                    {
                        // seekBar is looked up only here; from then on, position updates move it
                        // as well as the time text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Example: a title that already reads no_track, or one never set, is kept;
                        // any other text is cleared to empty.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;

                        setTrackTitle("");
                        break;
                    }

                    // syncPlaybackUi restarts progressUpdater, so position ticks resume along with
                    // playback.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pause keeps the last time text and makes it blink until the next state
                    // change or onStop.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that they reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when it is absent, which shows as 0:00.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. When the service is stopped and the title shows
                // anything other than no_track, the text is blanked instead, the same rule the
                // Stopped branch follows.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; when the message is missing, the title
                // is left unchanged.
                message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Records the text in statusText even when no title view is found, so it can still be saved
     * and compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Examples: title "Song", album "A", year "1975" and no artist give "Song (A, 1975)". Title
     * alone gives "Song". A stream appends a space and its URI. An untitled item uses its URI. A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    message = title + " (";

                    // Artist "B" with year "1975" and no album gives "Song (B, 1975)"; album,
                    // artist and year together give "Song (A, B, 1975)".
                    if (haveAlbum)
                    {
                        message += album;

                        if (haveArtist)
                        {
                            message += ", " + artist;

                            if (haveYear)
                                message += ", " + year;
                        }
                        else if (haveYear)
                            message += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        message += artist;

                        if (haveYear)
                            message += ", " + year;
                    }
                    else if (haveYear)
                        message += year;

                    message += ")";
                }
                else
                    message = title;

                if (item.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";

                    message += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    message = item.uri;
            }
        }

        if (message.length() == 0)
            return message;
        return getString(R.string.listening_to, message);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the cache state of the playlist items in the background.
     */

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every read in doInBackground and onPostExecute goes through this field, so it must be
         * set before execute.
         */
        Radio77108 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true when any cache entry changes, which makes onPostExecute redraw the
            // list.
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Get network status
                boolean wifi = NetworkState.isWifi();
                // wifi is part of every fileExists test below, so without wifi each file check
                // reads false.
                boolean online = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service is on another playlist, current is AudioItem.empty(), so no
                    // row counts as current.
                    boolean isPlayingPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isPlayingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemsCount = activity.playlist.size();
                    for (int index = 0; index < itemsCount; index++)
                    {
                        // Checked on every row, so cancel(true) from onStop ends the loop at the
                        // next item.
                        if (isCancelled())
                            return updated;

                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem == null)
                            continue;

                        // The item's URI serves as the cache key throughout.
                        String cacheKey = listItem.uri;
                        boolean isCurrent = listItem.isSameAs(current);

                        if (activity.audioCacheService.isRegistered(cacheKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService
                                .getItem(cacheKey);

                            // A flagged entry loses its flag when its file is absent. An unflagged
                            // DOWNLOADED entry is flagged when its file is present and drops to
                            // NONE when it is not.
                            if (cacheItem.flagged)
                            {
                                boolean fileExists =
                                    wifi &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                                .exists();

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setFlagged(cacheKey, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists =
                                    wifi &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService.
                                            getFilePath(cacheItem.fileName)).exists();

                                if (fileExists)
                                    activity.audioCacheService.setFlagged(cacheKey, true);
                                else
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are sent for download only while downloads are
                            // allowed and only for downloadable, non-live items. Entries still
                            // marked PLAYING or STREAMING that are not the service's current row
                            // become STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED)
                            {
                                if (listItem.isDownloadable() && !listItem.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(listItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!isPlayingPlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current row copies the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other state skips the write through
                        // continue.
                        if (isPlayingPlaylist && isCurrent)
                        {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setStatus(cacheKey, newState);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run, and no playback states
                    // are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled())
                            return updated;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String cacheKey = item.uri;

                        if (activity.audioCacheService.isRegistered(cacheKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService
                                .getItem(cacheKey);
                            boolean changed = false;

                            if (cacheItem.flagged)
                            {
                                boolean fileExists =
                                    wifi &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                                .exists();

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setFlagged(cacheKey, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists =
                                    wifi &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                        activity.audioCacheService.
                                            getFilePath(cacheItem.fileName)).exists();

                                if (fileExists)
                                    activity.audioCacheService.setFlagged(cacheKey, true);
                                else
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            if (changed)
                                updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
         }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns its boolean, autoboxed, so the cast holds.
            Boolean updated = (Boolean)result;

            // The list is not redrawn after a cancel or when nothing changed.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the manager's load, expand, save and error broadcasts. A loaded or expanded
     * playlist replaces the current one with repeat OFF and the current shuffle mode, is offered
     * to the service, and refreshes the list. Only a load also saves the playlist and syncs the
     * playback UI. PLAYLIST_NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isActiveInterface = false;

            if ("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist, before the loaded one replaces it. It is true
                // when the service has no playlist or is on this screen's list.
                isActiveInterface = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Repeat goes back to OFF on every load, whatever REPEAT_MODE holds; shuffle comes
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77108_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // Saving right after loading writes the playlist back through the manager's
                    // static slot.
                    savePlaylist();

                    // applyPlaylistToService can return without handing over when the service
                    // holds an unrelated list. This second hand-over runs only when the service
                    // had no playlist or was on the old one.
                    if (isActiveInterface)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    syncPlaybackUi();

                    // Blinking resumes when the newly installed playlist is the one the service
                    // has paused.
                    if (audioService != null && isPlaybackForThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.start();
                }
            }
            else if ("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if ("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isActiveInterface = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77108_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();

                    if (isActiveInterface)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // The refresh animation stops whether or not a playlist was obtained.
                stopRefreshAnimation();
            }
            else if ("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    // Only ERROR_EXPANDING has an effect, stopping the refresh animation; every
                    // other status is ignored.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the play, pause, stop, previous, next, shuffle and repeat controls. Play, pause and
     * stop are sent to the service as intents and do nothing until it is connected. A null view is
     * ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands this playlist to the service, taking it over from any other
                // list, and resumes at the playlist's current index, or at 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent requestIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                requestIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);

                requestIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(requestIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it is on this playlist. Otherwise they
            // just move the local current index and redraw the rows, without starting playback.
            if (isPlaybackForThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaybackForThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, so a stored
            // preference wins over the playlist's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist or
            // a null mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: each entry's group id picks the action and its item
     * id is the row index. An invalid row gets no entries at all. The ringtone entry needs both
     * its flag and a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (canSetRingtone && hasPhoneService())
            menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

        if (canSetNotificationSound)
            menu.add(NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

        if (canSetAlarmSound)
            menu.add(ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

        if (canShare)
            menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id, using the row index held in the item id. Known groups return
     * true even when a precondition fails and nothing happens; unknown groups and an item id of -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int contextIndex = item.getItemId();
        boolean handled = true;
        AudioItem audioItem;

        // An item id of -1 cannot name a row, so such items are left to the superclass.
        if (contextIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case RINGTONE:
                if (canSetRingtone)
                {
                    // Example: on API 23 or later without write-settings access, RINGTONE opens
                    // the system settings screen first; with access, the storage permission is
                    // checked next.
                    if (canWriteSettings())
                        setRingtoneWithPermission(RINGTONE_REQUEST_CODE, contextIndex);
                    else
                        setRingtoneWithWriteSettingsPermission(RINGTONE_REQUEST_CODE, contextIndex);
                }
                break;

            case NOTIFICATION_SOUND:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, contextIndex);
                    else
                        setRingtoneWithWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, contextIndex);
                }
                break;

            case ALARM_SOUND:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(ALARM_SOUND_REQUEST_CODE, contextIndex);
                    else
                        setRingtoneWithWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, contextIndex);
                }
                break;

            case SHARE:
                if (canShare)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(contextIndex);
                        if (audioItem == null)
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        else
                        {
                            // Shares the row's text; when buildNowPlayingText returns nothing, the
                            // station name is shared instead.
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case TRACK_INFO:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null)
                    {
                        // Only stores the item and shows the progress dialog; onPrepareDialog
                        // starts the actual lookup.
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case AUDIO_PLAY:
            case AUDIO_PLAY_TRACK:
                playTrack(contextIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Downloads the item and plays it when the download finishes. A PendingIntent for
            // AudioService's PLAY action travels with the download request. It carries the row,
            // player type, playlist id, manager prefix, title, and a second PendingIntent that
            // reloads the playlist.
            case AUDIO_PLAY_LOCALLY:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(contextIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own RequestCodes.next() value. The system
                        // treats PendingIntents with equal intents and the same code as one, and
                        // extras do not count toward that equality.
                        int requestCode = RequestCodes.next();
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", contextIndex);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", PLAYER_TYPE);

                        if (playlist != null)
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77108_PlaylistManager.getActionPrefix());
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);

                        Intent playlistLoadIntent =
                            Radio77108_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                playlistLoadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // With the cache service bound the call is made directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent cacheIntent =
                                    new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);

                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download without playback: the item is queued directly on a bound cache service, or
            // sent as a DOWNLOAD intent with AUTOPLAY false.
            case AUDIO_DOWNLOAD:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(contextIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        Intent cacheIntent = null;

                        if (audioCacheService == null)
                        {
                            cacheIntent =
                                new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                        }
                        else
                            audioCacheService.queueDownload(audioItem.uri);

                        if (cacheIntent != null)
                            startService(cacheIntent);
                    }
                }
                break;

            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case AUDIO_DELETE:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(contextIndex);

                    if (audioItem != null)
                    {
                        Intent cacheIntent = null;

                        if (audioCacheService == null)
                        {
                            cacheIntent =
                                new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                        }
                        else
                            audioCacheService.deleteCached(audioItem.uri);

                        if (cacheIntent != null)
                            startService(cacheIntent);
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this entry does nothing.
            case AUDIO_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(contextIndex);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);

                }
                break;

            // Pause and stop act only on the row the service is currently on within this playlist;
            // other rows are ignored.
            case AUDIO_PAUSE:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextIndex))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent requestIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(requestIntent);
                }
                break;

            case AUDIO_STOP:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(contextIndex))
                {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent requestIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(requestIntent);
                }
                break;

            // Rewinds the row's cached progress to 0. On the service's current row, playback is
            // also stopped first; on any other row only the progress is reset, which needs the
            // cache service.
            case AUDIO_SEEK:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextIndex))
                    {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(contextIndex), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                     }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * On connect, takes the service object from the binder's serviceRef, sets audio_cache.dat as
     * its current file and calls queueMerge with Radio77108_cache.dat. On disconnect, only the
     * bound flag and mediaTask are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77108_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            mediaTask = null;
        }
    };

    private ServiceConnection playerServiceConnection =
        new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The later null checks cover a serviceRef that yields null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            if (audioService != null && isPlaybackForThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service holding a non-empty copy of this playlist wins: its object replaces
                // the local one, so both share one current index and state. An empty or missing
                // service playlist is replaced by this one. A non-empty, unrelated playlist is
                // left alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // As in refreshPlaylistAdapter, auto-play starts only when the service is stopped,
                // or paused on a different playlist.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlistMatches);

                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays. If the service is already playing, nothing starts and the request is
                // dropped.
                if (autoPlayIndex >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag changes, and audioService keeps its reference. A later playTrack
            // binds again because serviceBound is now false.
            serviceBound = false;
        }

    };

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it defers the start
     * by setting startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view and drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time text, progress loop and buttons in line with the service, but only
     * when it is on this playlist. The title is reloaded only while titleView is null, which holds
     * after a play request or onStop.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null && isPlaybackForThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int progress = audioService.getPosition();

                if (progress != -1)
                    setTimeText(TimeFormatter.format(progress));
                else
                    setTimeText("0:00");

                // A single delayed post starts the once-a-second progressUpdater loop.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist built here
     * goes into the manager's static slot first, carrying the name, source, shuffle mode, repeat
     * OFF and owner class. The manager saves after expanding and answers with PLAYLIST_EXPANDED or
     * ERROR, and the refresh animation runs in the meantime.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77108.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio77108_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = RESOURCE_PLAYLIST;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Radio77108_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77108_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77108_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77108_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77108_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and playback
     * state. If the service's list differs from the local playlist and is also unrelated to
     * newPlaylist, nothing is handed over.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.prepare();

                // matches compares against the field playlist and isSameAs against newPlaylist;
                // both receivers pass the field itself, so the two are the same object there.
                if (!svcPlaylist.matches(playlist))
                {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the track that the service is currently on
                    int index = svcPlaylist.getCurrentIndex();

                    // Example: if index 3 of the service's list no longer holds the service's
                    // current item, that item is searched for in newPlaylist, first by equality
                    // and then by URI. If it is found at 5, 5 becomes current. Not found gives -1,
                    // which isValidIndex rejects, so the current index stays as it was.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Runs whenever the service has a playlist, including when the lists match, so the
                // new list always carries the service's state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventKey()
    {
        String event;

        event = "Radio";
        event = event.toLowerCase() + "_event";

        return event;
    }

    /**
     * Saves the lookup item, lastBadHtml, the dialog flag and text fields, the dialog's scroll
     * offset when its view exists, the refresh flags and the status text, for onCreate to read
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        // onCreate reads this back under the same LastBad7Html key, so the two keys must change
        // together.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // Read from the live view, so a recreation keeps the reader's place in a long
                    // description.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
     * Saves the list position on every pause and clears retainingInstance.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    /**
     * On returning from the stopped state, an expandable playlist is refreshed. EXPANDED status
     * expands it again from resources, SAVED loads it with 86400000 ms (24 hours), and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio77108_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Before API 23 (M) writing settings needs no runtime grant, so the result is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);

        return allowed;
    }

    /**
     * Finishes a storage-permission request started by setRingtoneWithPermission. On a grant, the
     * pending row is applied with the type its request code names. A denial, an empty result or an
     * unknown code applies nothing, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemId = -1;
     }

    /**
     * Flags a teardown for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. A missing TelephonyManager counts
     * as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean havePhone;
        TelephonyManager telephone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        havePhone = telephone == null ||
            telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return havePhone;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, so a read-only mount counts as
     * unavailable.
     */
    private static boolean hasExternalStorage()
    {
        boolean onSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return onSDCard;
    }

    /**
     * Creates TRACK_INFO_DIALOG around a freshly inflated layout kept in trackInfoView, and
     * creates an indeterminate PROGRESS_DIALOG. Both get their content later in onPrepareDialog,
     * which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);

                trackInfoDialogBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int id)
                        {
                            // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
                            // filling the views and the flag saved with the state reads false.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            showingTrackInfo = false;
                        }
                    });

                AlertDialog trackInfoDialog = trackInfoDialogBuilder.create();

                return trackInfoDialog;

            case PROGRESS_DIALOG:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and drops its item. When no
                // task is running, the listener does nothing beyond the cancel's own dismissal.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog also discards the cached instance, so the next
                            // showDialog builds a new one.
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDlg;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before every show of a managed dialog. For PROGRESS_DIALOG it starts the lookup, and
     * for TRACK_INFO_DIALOG it copies the fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Starts the lookup for trackInfoItem. A live item uses ShoutcastInfoTask, unless its
            // URI equals lastBadHtml, in which case it is shown at once with empty metadata. An
            // asset uses AssetInfoTask on a descriptor opened from the playlist folder. Anything
            // else uses StreamInfoTask. Null metadata becomes TrackMetadata.empty(). Without an
            // item the progress dialog is simply closed.
            case PROGRESS_DIALOG:
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadPage(item.uri))
                        {
                            // Reassigned so that a recreation during the lookup still saves the
                            // item.
                            trackInfoItem = item;
                            TrackInfoTask.Listener updateHandler = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata)
                                {
                                    if (metadata != null)
                                        showTrackInfo(item, metadata);
                                    else
                                        showTrackInfo(item, TrackMetadata.empty());
                                }
                            };

                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(updateHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, TrackMetadata.empty());
                    }
                    else
                    {
                        trackInfoItem = item;

                        TrackInfoTask.Listener updateHandler = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                if (metadata != null)
                                    showTrackInfo(item, metadata);
                                else
                                    showTrackInfo(item, TrackMetadata.empty());
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(updateHandler);
                            trackInfoTask = assetInfoTask;

                            AssetFileDescriptor descriptor = null;

                            try
                            {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3" as it is.
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;

                                descriptor = getAssets().openFd(assetName);

                                assetInfoTask.execute(descriptor);
                            }
                            catch (IOException ex)
                            {
                                // On failure the lookup is abandoned, and the dialog is removed
                                // through a post that runs after this preparation has returned.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(updateHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without an item there is nothing to look up, so the dialog is closed by a
                    // post once preparation returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;

            case TRACK_INFO_DIALOG:
                // The views are filled only while showingTrackInfo is set and the layout exists.
                // Each section's heading, line and text are shown together or hidden together.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (text != null)
                    {
                        // An empty title falls back to track_has_no_title, whereas the other
                        // sections are hidden when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Only a non-empty description restores the offset: 0 for a new
                                // lookup, or the saved value after recreation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Binds the player service once per start cycle, registers the three local receivers, then
     * syncs the UI. onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted prevents a second bind when playTrack has already bound and the
        // connection has not arrived yet.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent playerIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                this, AudioService.class);

            playerIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(playerIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category still match,
            // as do broadcasts carrying no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77108.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Updates the controls at once when a service is still connected from earlier; otherwise
        // onServiceConnected does it.
        syncPlaybackUi();
    }

    /**
     * The same name is used for load, save and expand requests, so all three act on one stored
     * playlist.
     */
    private final static String PLAYLIST_FILENAME = "Radio77108_playlist.json";

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds,
     * unregisters all receivers, stops blinking and progress posts, and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expand is requested with
        // SAVE_AFTER_EXPANDING set.
        if (playlistExpandable &&
            !Radio77108_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds a bind still pending. Resetting serviceStarted lets the next onStart bind
        // again.
        if (serviceBound || serviceStarted)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinkTimer != null)
        {
            // onServiceConnected starts the blinker again if playback is still paused.
            blinkTimer.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // The views are dropped so the next start looks them up again; a null titleView also lets
        // syncPlaybackUi refresh the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state and decides on
     * auto-play. It then gets the playlist in one of three ways: wait for a load or expand already
     * running, ask the manager to load, or build it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77108_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // onCreate runs once per instance, so the default station index is applied every time a
        // new instance is created.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        // Also set when a track info lookup was running before the activity was recreated
        boolean trackInfoPending = false;

        if (savedInstanceState != null)
        {
            // A restored dialog or lookup sets trackInfoPending, which later makes the playlist
            // load with a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view right away.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an auto play track index specified as an intent extra
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // Only a fresh launch honours AutoPlayTrack; a recreated activity never replays it.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch without fromNotification sets autoPlayPending, so track 0 starts
        // if the service is stopped. A launch from a notification, or a recreation, does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is still busy, its broadcast will deliver the playlist. Only a fresh
        // launch recomputes expandability; a recreation keeps the saved flag.
        if (Radio77108_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio77108_track_types, R.array.Radio77108_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77108_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio77108_track_types, R.array.Radio77108_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a plain launch loads with 86400000 ms (24 hours); with track info
                // showing or pending, 0 is passed instead.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ?
                    86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. Auto-play then waits for the service connection.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = RESOURCE_PLAYLIST;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                    R.array.Radio77108_track_files, R.array.Radio77108_track_titles,
                    R.array.Radio77108_track_descriptions, R.array.Radio77108_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();

                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarTheme take the theme's primary color.
        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int swatchPrimaryColor)
    {
        // -1 means no swatch color, so the toolbar theme color is used
        if (swatchPrimaryColor == -1)
        {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                final Context themeId = ThemeUtils.getThemedContext(this, themeAttr);
                themeColor = ThemeUtils.getPrimaryColor(themeId);
            }
        }
        else
        {
            themeColor = swatchPrimaryColor;
        }

        // accentColor stays equal to themeColor when the toolbar theme attribute cannot be
        // resolved.
        accentColor = themeColor;

        int accentAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (accentAttr != 0)
        {
            final Context themeId = ThemeUtils.getThemedContext(this, accentAttr);
            accentColor = ThemeUtils.getAccentColor(themeId, themeColor);
        }

        // The play, pause and stop icons are tinted with themeColor via SRC_IN, and the title and
        // time text use the same color.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeColor);

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged. The title color is then
     * passed on, and -1 there falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels a running lookup and drops the item and the service reference; the player service
     * was already unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getResources().getString(R.string.Radio77108_activity_title);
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Completes the write-settings step. If writing is now allowed and a row is pending, the
     * storage-permission step runs next; otherwise the pending action is dropped. Other request
     * codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingItemId != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingItemId);
            }
            else
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pins share as an action when showShareAction is set, keeps refresh only when
     * needRefreshAction is set, and starts a deferred refresh animation once the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        int resid = R.menu.radio_list_options_menu;
        boolean dividerVisible = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(resid, menu);

        if (showShareAction)
        {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Carries out a start that was requested before the menu existed.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, dividerVisible);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items apply their mode and still return false, so the superclass sees them too.
     * The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                // The entry only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // A manual refresh saves the scroll row and then expands the playlist again from
            // resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                break;

            // Builds share text in order of preference: the service's now-playing text, plus the
            // URI when the current item is remote; otherwise the playlist's current item; and last
            // of all the station name.
            case R.id.share:
            {
                String message = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();

                    // Example: now-playing "Song" from a remote item gives listening_to with
                    // "Song", then a space and its URI. A no_track text adds nothing, so only the
                    // URI remains.
                    if (audioTitle != null && audioTitle.length() > 0 &&
                        !audioTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, audioTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = buildNowPlayingText(playlist.getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

}
