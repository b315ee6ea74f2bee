/*
 * Shows one radio playlist, plays it through a bound AudioService, and offers per-row actions: set
 * as ringtone, notification or alarm sound, share, track info and cache handling. onCreate builds
 * the playlist from string-array resources, or for expandable tracks asks
 * Radio77126_PlaylistManager to load a saved JSON copy and expands when that fails. Results arrive
 * as local broadcasts. onStart binds the service and registers the receivers, and onStop undoes
 * both, so service-driven UI updates happen only between them. Play actions hand the activity's
 * playlist to the service first. Track info is fetched by background tasks started from dialog 3
 * and shown in dialog 2.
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

import com.gardario.Music70s.radio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both PlaylistAdapter listeners, so row
 * taps reach onItemClick and row context menus are built by onCreateItemContextMenu and handled by
 * onContextItemSelected.
 */
public class Radio77126 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Preference key for the first fully visible row: saveListPosition writes it and
     * restoreListPosition reads it, with 0 when nothing was saved yet.
     */
    private static final String POSITION_KEY = "listIndex";

    /**
     * Ids for the managed dialogs. Showing 3 puts up a progress dialog whose onPrepareDialog
     * starts the metadata fetch. The fetch result then replaces it with 2, which lists the fields.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper, which isParentReachable queries
     * with the string "material".
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Swatch background, also painted onto the music controls. Only written when
     * onToolbarSwatchReady gets a value other than -1.
     */
    private int toolbarColor;

    /**
     * Refresh action whose expanded action view acts as the spinner. It is null until
     * onCreateOptionsMenu runs, and stays null when refresh is removed from the menu. In that
     * state startRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while dialog 2 should show its fields. It is saved in the instance state, set by
     * showTrackInfo, and cleared by the dialog's OK and cancel handlers. onPrepareDialog fills the
     * dialog only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it once
     * it holds the refresh item, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists,
     * because only those can be rebuilt by the manager.
     */
    private boolean needRefresh;
    /**
     * A set-as request waiting for a permission answer: type 1, 2 or 3 for ringtone, notification
     * or alarm, plus the row position. -1 in either field means nothing is pending. The type also
     * serves as the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Item whose metadata is being fetched. Non-null means a fetch is underway; it is saved as a
     * parcelable so onCreate can treat the restore as track-info work.
     */
    AudioItem trackInfoItem;

    /**
     * Text shown by dialog 2. applyTrackInfo fills these fields, and they are saved and restored
     * across recreation so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata query returned nothing. hasNewBadHtml compares
     * against it so that stream is not queried again right away. It is written from the task's
     * listener, and volatile makes that write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Playlist shown in the list. It is replaced by manager broadcasts, and by the service's own
     * instance when onServiceConnected finds the two match.
     */
    private Playlist playlist;
    /**
     * Index into StationNames used for the fallback share text. A new instance starts at -1, and
     * onCreate then picks the default station.
     */
    int stationId = -1;

    /**
     * Vertical scroll of the dialog 2 contents. It is saved in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Views are looked up lazily and cached. onStop nulls the title view and the seek bar so they
     * are found again later. playTrackAt also nulls the title view so that updatePlaybackUi
     * rewrites it.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Service from the binder. It is null until onServiceConnected and after onDestroy, so callers
     * check it before use.
     */
    private AudioService audioService;
    /**
     * Cache service when bound. While it is null, the download and delete actions fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Local receivers are created and registered in onStart, then unregistered and nulled in
     * onStop. A null field therefore means the receiver is not registered, which keeps onStart
     * from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by every result or error path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Background reconciliation of cache entries with files and playback. onStop cancels it so it
     * does not redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Process-local broadcast manager obtained in onCreate. All three receivers register with it
     * in onStart, which runs later.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the track resources must be expanded by the manager rather than built directly. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Ask to start track 0 once both the service and the playlist exist. It is true only on a
     * fresh launch that did not come from a notification, and cleared after the first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * serviceBinding marks a bindService call made but not yet answered, so onStart does not bind
     * a second time. onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean retainedForConfigChange;
    /**
     * Switches for the context menu entries. The constructor enables sharing and leaves ringtone,
     * notification and alarm off, so only those rows gain the matching entries.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    private CacheRequest pendingDialogTask;
    /**
     * Last text given to setTrackTitle. It is kept for the instance state and lets the Stopped and
     * now-playing handlers tell whether the title shows the no-track message.
     */
    private String statusText;
    /**
     * Tint for the player icons and texts. The constructor sets a starting value, and
     * applyToolbarColor replaces it from the theme or the swatch.
     */
    private int tintColor;
    private int accentColor;
    /**
     * Single Toast reused by showToast, which only sets new text and shows it again.
     */
    private Toast toast;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Visibility the blinker applies on its next tick. The value flips after each tick, so the
     * time text alternates between shown and hidden.
     */
    private boolean titleVisible;
    /**
     * Built in the constructor, which runs on the main thread, so runnables posted from task
     * listeners run on the UI thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both playlist and service consumes it,
     * and it is reset after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Sets defaults before onCreate runs: stream player mode, sharing allowed, the set-as entries
     * off, and no known rotation.
     */
    public Radio77126() {
        serviceBound = false;
        serviceBinding = false;
        toast = null;
        tintColor = 0xDFFFFFFF;
        accentColor = 0xDFFFFFFF;
        playerMode = PlayerType.STREAM;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareAction = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
    }

    /**
     * Lowercases the fixed prefix and appends the suffix, giving radio_event. The callers ignore
     * the returned value.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Share text for one row, wrapped in the listening_to string resource. An empty result lets
     * callers substitute the station name instead.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

        // Title first, then whichever of album, artist and year exist, in that order, inside
        // parentheses and comma separated. Title Song with artist Band and year 1975 gives Song
        // (Band, 1975); with only the year, Song (1975). Without a title the uri alone is used;
        // with neither, an empty string is returned.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;

            final String album = audioItem.album;
            final String artist = audioItem.artist;
            final String year = audioItem.year;

            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                nowPlaying += " (";

                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }

                nowPlaying += ")";
            }

            // Remote items also carry their uri after a space, so a remote Song by Band gives Song
            // (Band) followed by the stream address.
            if (audioItem.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Only M and later need Settings.System.canWrite. On older releases, WRITE_SETTINGS is granted
     * at install time.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the device has a phone radio. It is also true when no TelephonyManager is
     * returned, so only a confirmed PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button, for example with back, reaches only the cancel listener, so both listeners
     * must clear the pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then either asks for external storage write permission or, when it is
     * already granted, performs the request at once and clears the pending state. Because the type
     * is the permission request code, onRequestPermissionsResult maps 1, 2 or 3 back to a
     * RingtoneManager type and takes the row from pendingPermissionIndex.
     */
    private void handleSetAsRequest(int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, the user first sees an explanation. Only OK moves on to the
            // system prompt, while Cancel or a dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Additional rationale should be displayed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77126.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No rationale needed; just request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (type) {
                case 1:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after acting, so a later permission or settings result cannot repeat the
            // same request.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * WRITE_SETTINGS is not granted by the runtime prompt, so OK opens the system settings screen
     * for this package with request code 50. onActivityResult then checks canWriteSettings again
     * and resumes with the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must name this app so the settings screen opens
                                // this app's own toggle.
                                intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Checks storage, playlist and item in turn. If all pass, it sends the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService by intent. Each failed check shows
     * its own toast and sends nothing.
     */
    private void setTrackAs(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused, with a message naming the sound type, e.g. the
                    // ringtone name string for TYPE_RINGTONE.
                    if (audioItem.type.isLiveStream()) {
                        final String soundTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String soundTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the fully mounted state passes. Read-only or unmounted storage fails, and setTrackAs
     * then shows the no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later does not restart a refresh that has
     * already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis with the file
     * name. onCreate and onRestart pass one day, 86,400,000 ms = 24 × 3600 × 1000. onCreate passes
     * 0 when restoring track info. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent managerIntent = new Intent("com.gardario.Music70s.radio.Radio77126.PlaylistManager.action.LOAD",
                null,       // data
                this,       // context
                Radio77126_PlaylistManager.class);
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77126_playlist.json");
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Publishes a playlist with no tracks added, the stored shuffle mode and repeat off, through
     * the manager's static setCurrentPlaylist. It then asks the manager to fill it from the four
     * track string-array resources and to save it afterwards. PLAYLIST_EXPANDED, or an ERROR with
     * status ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent managerIntent = new Intent("com.gardario.Music70s.radio.Radio77126.PlaylistManager.action.EXPAND",
                null,                   // data
                getApplicationContext(),// context
                Radio77126_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio77126/radio_playlist_28";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio77126_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77126_track_files);
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77126_track_titles);
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77126_track_descriptions);
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77126_track_types);
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77126_playlist.json");
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, and afterwards only gives the existing adapter the
     * current playlist. It then restores the saved scroll row and tries a pending auto-play. The
     * request is consumed only when both playlist and service exist; otherwise it waits for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,                 // ItemClickListener
                    this,                 // ContextMenuListener
                    playlist,
                    R.layout.audio_list_row_radio77126));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent takes priority over the generic start at
            // track 0. It is cleared whether or not it played, so it never fires twice.
            if (autoPlayTrackIndex >= 0) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // Java precedence groups this as isStopped() || (isPaused() &&
                // differentPlaylist). Playback starts when the service is stopped, or when it is
                // paused on some other playlist. A service paused on this same playlist stays
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // No request is pending, so return without touching autoPlayOnStart, which is
                // already false in this branch.
                return;
            }
            // Reached after either kind of request, so a single attempt ends auto-play for this
            // activity.
            autoPlayOnStart = false;
        }
    }

    /**
     * Called when binding completes. It stores the service, refreshes the controls, and reconciles
     * the playlists. If the service already holds a non-empty playlist matching this one, the
     * activity adopts the service's object. If the service has none or an empty one, it receives
     * the activity's. Pending auto-play then follows the same stopped, or paused elsewhere, rule
     * as refreshPlaylistView.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            boolean isPausedThisPlaylist = audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused;
            if (isPausedThisPlaylist) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                final boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // Computed before the playlists are swapped, so the auto-play decision reflects
                // what the service was doing at connect time.
                final boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && differentPlaylist;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean matches = playlist.isSameAs(servicePlaylist);
                    if (matches) {
                        // Adopting the service's object means index and state changes made by
                        // either side are seen by both, and the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's, with
                    // autoplay off so the service waits for an explicit play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, sets the cache service's current file and queues a merge of this screen's cache
     * file into it. On disconnect, the flag is cleared and any pending dialog request is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77126_cache.dat");
        }

        // called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Turns playback broadcasts into UI changes, but only while the service's playlist is this
     * screen's, so playback started from another screen leaves these controls alone. Each state
     * change also redraws every row so row state follows the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown name, so the service must send the exact
                // name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the bar and time to 0:00, stops any blinking, and already
                    // shows the pause button before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The title is blanked unless it shows the no-track message, which stays
                    // visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Pausing keeps the position but makes the time text blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    final boolean isStopped = audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (isStopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, while a broadcast without a message leaves
                // the title unchanged.
                final String msg = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager results. After LOADED or EXPANDED it takes the manager's current playlist,
     * forces repeat off and the stored shuffle mode, syncs it into the service and redraws the
     * list. NOT_LOADED falls back to a full expansion. EXPANDED and an ERROR_EXPANDING status stop
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the field is replaced. The service then
                // follows the new list only if it had none or was playing this screen's list.
                final boolean syncPlaylistWithService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                // This local shadows the field, so the field is written explicitly through
                // Radio77126.this.
                final Playlist playlist = Radio77126_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio77126.this.playlist = playlist;
                    Radio77126.this.playlist.repeatMode = currentRepeatMode;
                    Radio77126.this.playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(Radio77126.this, Radio77126.this.playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is handed back to the manager for saving, together
                    // with the modes just set on it.
                    savePlaylist();
                    if (syncPlaylistWithService) {
                        audioService.setPlaylist(Radio77126.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    boolean isPausedThisPlaylist = audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused;
                    if (isPausedThisPlaylist) {
                        startTitleBlink();
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean syncPlaylistWithService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist playlist = Radio77126_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio77126.this.playlist = playlist;
                    Radio77126.this.playlist.repeatMode = currentRepeatMode;
                    Radio77126.this.playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(Radio77126.this, Radio77126.this.playlist);

                    refreshPlaylistView();
                    if (syncPlaylistWithService) {
                        audioService.setPlaylist(Radio77126.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Outside the null check, so an expansion that produced no playlist still ends the
                // spinner.
                stopRefreshAnimation();
            } else if ("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws when the status string is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING needs any action.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Toggles the time text on each tick so it blinks
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * The blinker is started only for a paused playlist, from onServiceConnected, the Paused
     * broadcast and the LOADED handler.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            // Visibility is restored here because the blinker may stop on a tick that left the
            // time text hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again if it is missing, because onStop clears the cached one.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that is no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is its action code and its item id is the row position;
     * onContextItemSelected reads both back. Track info needs a real item, the ringtone entry also
     * needs a phone radio, and the other entries depend on their allow flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77126_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves toolbarColor and the controls' background unchanged. The text
     * colour is passed to applyToolbarColor in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted, the stored
     * set-as request is retried through handleSetAsRequest, which may still ask for storage
     * permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        handleSetAsRequest(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then chooses how to
     * get the playlist. If the manager is already loading or expanding, it only waits for the
     * broadcast. Otherwise expandable tracks go through loadPlaylist, and plain ones are built
     * right here from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77126_activity_title);

        // The stub is replaced by the radio controls layout. NO_ID leaves the inflated root with
        // the id from its own layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new instance always starts at -1, so the default station is chosen on every creation.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // A restored pending fetch counts as restoring track info even if dialog 2 was not
        // showing. The load below then passes a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title goes back onto the screen immediately, so it survives rotation
                // before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start. After recreation it is ignored, so
            // rotating does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Launches from a notification and recreations never auto-play track 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        if (!Radio77126_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77126_track_types,
                    R.array.Radio77126_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio77126/radio_playlist_28";
                final Playlist.PlaylistExpander trackSource = playlistExpander.addTracks(this,
                        R.array.Radio77126_track_files,
                        R.array.Radio77126_track_titles,
                        R.array.Radio77126_track_descriptions,
                        R.array.Radio77126_track_types);
                trackSource.source = Playlist.PlaylistSource.AUTOMATIC;
                trackSource.shuffleMode = getPlaylistMode();
                trackSource.repeatMode = Playlist.RepeatMode.OFF;
                trackSource.ownerClassName = getClass().getName();
                playlist = trackSource.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are derived from the
            // resources; after recreation they were already restored from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77126_track_types,
                        R.array.Radio77126_track_files);
            }
            // The spinner resumes only for an expansion; a load in progress shows none.
            if (Radio77126_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdManager puts the content ad into contentAdLayout. onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the tint from the toolbar theme until
        // onToolbarSwatchReady delivers real colours.
        applyToolbarColor(-1);
    }

    /**
     * Play gives the service this playlist and starts it at the playlist's current index. Pause
     * and stop only send the service's actions. Previous and next go through the service when it
     * holds this playlist; otherwise they move the local cursor and redraw. Shuffle toggles two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),   // action
                            null,                        // data
                            this,                        // context
                            audioService.getClass());    // service class
                    // Without a playlist, index 0 is sent. Player type 3 matches the value set on
                    // the service just before.
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                boolean thisPlaylist = isPlayingThisPlaylist();
                if (thisPlaylist) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean thisPlaylist = isPlayingThisPlaylist();
                if (thisPlaylist) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A playlist without a repeat mode counts as OFF, so the first tap turns on
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns true for every recognised group, even when nothing happened because a flag, the
     * playlist or the item was missing. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the list position as item id and the action as group id: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info, as added in onCreateItemContextMenu.
        int position = item.getItemId();
        // -1 marks an item without a row position, which goes to the superclass unhandled.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item and showing dialog 3 is enough, because onPrepareDialog
                        // for that dialog starts the fetch.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            }
            break;

            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Settings write access is checked first, because handleSetAsRequest only
                    // deals with the storage permission.
                    if (canWriteSettings()) {
                        handleSetAsRequest(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSetAsRequest(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // An item that yields no text falls back to naming the current
                            // station.
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds the intent that will play the row through AudioService after the download. It
            // carries the playlist id, the manager's action prefix, the title and a nested
            // PendingIntent that reloads the saved playlist. The intent is wrapped as a
            // PendingIntent and given to the cache service as its autoplay intent, directly when
            // bound or through a DOWNLOAD intent otherwise.
            case 11: { // download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching each other
                        // or earlier ones, because PendingIntent matching ignores extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent startAudioIntent = new Intent(
                                "com.gardario.Music70s.radio.audio.action.PLAY", // action
                                null,                             // data
                                this,                             // context
                                AudioService.class);              // service class

                        startAudioIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                        startAudioIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            startAudioIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        startAudioIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77126_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startAudioIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }

                        final Intent loadPlaylistIntent = Radio77126_PlaylistManager.createLoadIntent(this, "Radio77126_playlist.json");
                        final PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        startAudioIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startAudioIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: { // download
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off; otherwise it is queued directly.
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it, nothing is sent.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Both codes play the row, the same as a tap, through playTrackAt.
            case 14:
            case 15: { // play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: { // pause
                if (this.audioService != null && this.playlist != null) {
                    final boolean matches = this.playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the service's playlist matches this one and
                    // isCurrentIndex allows the position.
                    final boolean pausing = matches && this.playlist.isCurrentIndex(position);
                    if (pausing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;

            case 17: { // stop
                if (this.audioService != null && this.playlist != null) {
                    final boolean matches = this.playlist.isSameAs(audioService.getPlaylist());
                    final boolean stopping = matches && this.playlist.isCurrentIndex(position);
                    if (stopping) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;

            // Rewinds a row. If it is the service's current track of this playlist, playback stops
            // at once, and the row's cached progress is reset to 0 when the cache service is
            // bound. The list is redrawn if either happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean matches = this.playlist.isSameAs(audioService.getPlaylist());
                    final boolean current = matches && this.playlist.isCurrentIndex(position);
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                    }
                    if (audioCacheService != null) {
                        final String uri = this.playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                    }
                    if (current || audioCacheService != null) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deleting the cached copy goes straight to the bound service, or through a DELETE
            // intent when it is not bound.
            case 19: { // delete cached file
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the two managed dialogs. Activity keeps each one per id until removeDialog, and
     * onPrepareDialog runs on every show to fill dialog 2 or start the fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog ret;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                ret = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                ret = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds a fresh one. Without a task, the cancel leaves the state unchanged.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                ret = super.onCreateDialog(id);
                break;
        }
        return ret;
    }

    /**
     * True when the uri differs from the last uri whose query failed, and false for a null uri.
     * For example, after stream A fails, a request for A shows empty info while stream B is still
     * fetched.
     */
    private boolean hasNewBadHtml(String uri) {
        boolean hasNew;

        if (uri == null) {
            hasNew = false;
        } else {
            hasNew = !(uri.equals(lastBadHtml));
        }

        return hasNew;
    }

    /**
     * Inflates the options, keeps or removes share, and keeps refresh only for expandable
     * playlists, replaying a spinner request made earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Holding the item lets startRefreshAnimation expand it. It is null whenever refresh
            // is removed, so spinner requests are only recorded.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch still running so its listener does not post dialog changes after
     * destruction, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Falls back to the superclass when no case set handled. The shuffle cases change the mode but
     * leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            case R.id.refresh: {
                // Save current list position so it can be restored after the playlist is rebuilt.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // Builds the share text from the service's now-playing text and, for a remote item,
            // its uri. Without a service track it formats the playlist's current item. Empty text
            // falls back to naming the station.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = formatNowPlaying(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Whenever the screen leaves the foreground, the scroll row, playback state and current track
     * are written to the activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the stored fields into the view and hides
     * each heading, divider and text whose value is empty. For dialog 3 it starts a
     * ShoutcastInfoTask for live streams, an AssetInfoTask for bundled assets, or a StreamInfoTask
     * for other uris. Each fetch ends in showTrackInfo or in the progress dialog being removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        String s;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            s = trackInfoTitle;
                            // A missing title shows the placeholder string instead of hiding the
                            // row; the other fields are hidden when empty.
                            if (s == null || s.length() == 0) {
                                s = getString(R.string.track_has_no_title);
                            }
                            textView.setText(s);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text is laid out.
                                    // Scrolling at once would be limited by the previous content
                                    // height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // With no item there is nothing to fetch. Removal is posted rather than done here,
                // because this method runs while the dialog is being shown.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.type.isLiveStream()) {
                        // A stream whose last query failed skips the network and shows the item's
                        // own title and description.
                        if (!hasNewBadHtml(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            trackInfoItem = item;
                            @SuppressWarnings("PrivateMemberAccessBetweenOuterAndInnerClass") TrackInfoTask.Listener resultListener
                                    = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    if (trackMetadata == null) {
                                        // A failed query marks this uri, so the next request
                                        // for it skips the fetch.
                                        lastBadHtml = item.uri;
                                        onError(null);
                                        return;
                                    }
                                    showTrackInfo(item, trackMetadata);
                                }

                                // Errors clear the fetch state and remove the progress dialog
                                // through the handler, so the removal runs on the UI thread.
                                public void onError(String message) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }
                            };
                            final ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(resultListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    } else {
                        trackInfoItem = item;
                        @SuppressWarnings("PrivateMemberAccessBetweenOuterAndInnerClass") final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                if (metadata == null) {
                                    onError(null);
                                    return;
                                }
                                showTrackInfo(item, metadata);
                            }

                            public void onError(String message) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened under the playlist folder when it has one. For
                        // example, folder music and uri a.mp3 open music/a.mp3.
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws for a missing asset or one stored compressed. The
                                // catch clears the fetch and closes the progress dialog.
                                final AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * fields and shows dialog 2. showingTrackInfo must be set before showDialog, because
     * onPrepareDialog fills the view only when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackInfo(Radio77126.this, item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the set-as types from handleSetAsRequest; a grant performs the stored
     * request for that type. The pending state is cleared whatever the answer and whatever the
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Coming back to a stopped screen re-syncs expandable playlists. EXPANDED expands again, SAVED
     * reloads with the one-day limit, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio77126_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields and flags that onCreate reads back. The scroll offset is read
     * from the live dialog only while it shows; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key must match the one onCreate reads for lastBadHtml.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless a bind is done or pending. It registers each receiver only if its
     * field is null, which onStop guarantees by nulling them. The START intent carries player type
     * 3, the same value set on the service elsewhere.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.gardario.Music70s.radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls now. Before the service is bound this does nothing, and
        // onServiceConnected repeats it.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * task, unbinds, unregisters the receivers, stops blinking and progress ticks, and drops the
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77126_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, and both flags are reset so the next onStart
        // binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // progressRunnable may be queued on either view, depending on which existed when it was
        // posted, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Ticks once a second while the service plays. It shows the position, or 0:00 when the service
     * reports -1, and posts itself again only while playback continues, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Walks the playlist in the background and reconciles each registered cache entry. Flagged
     * entries lose the flag when their file check fails. Downloaded ones gain the flag or fall
     * back to NONE. Queued ones are queued again when downloading is allowed. The service's
     * current track is marked streaming, playing or paused. The result says whether anything
     * changed, so the list is redrawn once.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read in the background; it must be set before
         * execute.
         */
        Radio77126 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            final Playlist playlist = owner.playlist;

            if (playlist != null && owner.audioCacheService != null) {
                final boolean online = NetworkState.isOnline();
                final boolean wifi = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean matches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, comparing against an empty item
                    // ensures no row counts as the current track.
                    AudioItem currentItem = matches ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = owner.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean sameTrack = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.isRegistered(uri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean exists = online && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        owner.audioCacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = online && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        owner.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheState state = cacheItem.state;
                                if (wifi && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // A playing or streaming mark on a row that is not the
                                    // service's current track becomes STOPPED.
                                    if (!matches || !sameTrack) {
                                        owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status is set last, so the service's actual
                            // state overrides any mark given above.
                            if (matches && sameTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, n = owner.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (owner.audioCacheService.isRegistered(uri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean exists = online && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        owner.audioCacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = online && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        owner.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Redraws only when not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the time view up lazily; all time updates go through here.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist and stores its name
     * under PLAYLIST_MODE, which getPlaylistMode reads first. A null or empty message shows no
     * toast, which is how the menu items call it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Apply the mode to the service playlist too
        final Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        // Save the shuffle mode
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Sets the mode through the service and directly on the local playlist, then stores its name
     * under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to row 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt(POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(POSITION_KEY, position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, in any playback state.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean matched = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return matched;
    }

    /**
     * -1 takes the primary colour of the toolbar theme; any other value is used directly.
     * accentColor starts as the tint and is replaced by the theme's accent when a toolbar theme
     * exists. The tint then colours the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            tintColor = color;
        }

        accentColor = tintColor;
        final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }

        final TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is requested and the
     * service holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. It writes the title only when no title
     * view is cached, shows the position or 0:00, starts the one-second progress loop while
     * playing, and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) :
                        "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot; the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent managerIntent = new Intent("com.gardario.Music70s.radio.Radio77126.PlaylistManager.action.SAVE",
                null,       // data
                this,       // context
                Radio77126_PlaylistManager.class);
        managerIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77126_playlist.json");
        Radio77126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Empty text is ignored; otherwise the single cached toast is given the new text and shown
     * again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A stored preference wins. Without one, the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Without metadata the dialog shows only the item's title and description. With metadata, a
     * non-empty song title is added two line breaks below the item title, and the Shoutcast field
     * lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private static void applyTrackInfo(Radio77126 activity, AudioItem audioItem, TrackMetadata metadata) {
        if (metadata == null || metadata == TrackMetadata.empty()) {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoDescription = audioItem.description;
        } else {
            String sep = System.getProperty("line.separator");
            activity.trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    audioItem.title + sep + sep + metadata.getSongTitle() :
                    audioItem.title;
            // A status of 0 selects the offline string; any other value selects online.
            String sDesc = activity.getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + sep;
            sDesc += activity.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + sep;
            sDesc += activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
            sDesc += activity.getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
            sDesc += activity.getString(R.string.metadata_bitrate, metadata.bitrate);
            activity.trackInfoShoutcast = sDesc;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoDescription = audioItem.description;
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Gives the service the new playlist while keeping its place. If the old playlist does not
     * match the activity's, the service is left alone unless the old one isSameAs the new one. In
     * that case the old index is kept if it still points at the service's current item; otherwise
     * the item is searched by indexOf, then indexOfUri. For example, index 4 now holding another
     * item, with the current item at 7 in the new list, gives 7. The new playlist also takes the
     * service's playback state.
     */
    private static void syncServicePlaylist(Radio77126 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(activity.playlist)) {
                    // Neither the current nor the new playlist is playing: leave the service alone
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Shared file holding the shuffle and repeat modes, separate from the activity preferences
     * that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Moves the playlist cursor first. If the adapter has an item at that row and the service
     * exists, the service gets this playlist with autoplay off and is started at that index. The
     * same intent is used to bind when the connection is not yet established.
     */
    private void playTrackAt(int newPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(newPosition);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(newPosition) :
                null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(),   // action
                    null,                        // data
                    this,                        // context
                    audioService.getClass());    // service class
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", newPosition);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi write the service's now-playing
            // text again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
}
