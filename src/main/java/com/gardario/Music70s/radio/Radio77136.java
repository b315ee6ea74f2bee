/*
 * Drives the radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends playback commands to AudioService as Intents, while reading playback state back through a
 * bound service reference and local broadcasts. onStart binds the player service and registers
 * three broadcast receivers; onStop saves the playlist, unbinds and unregisters them, so live
 * service updates reach the screen only between those two calls. The playlist is either built at
 * once from the track resource arrays or requested from Radio77136_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into view refreshes and service hand-offs. Context-menu
 * actions are routed by group id to sound-permission flows, sharing, cache operations and a
 * track-info lookup that shows progress dialog 3 and then result dialog 2. Shuffle and repeat
 * choices are written to a private preferences file.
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
 * Main activity
 */
public class Radio77136 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable passes
     * it the "material" key.
     */
    private static AndromoActivity.ThemeHelper styleHelper = new AndromoActivity.ThemeHelper();

    /**
     * Index passed to StationNames when composing the share text
     */
    /*package*/ int stationIndex = -1;

    /**
     * Starting tint for the playback controls. applyThemeColor replaces it with the toolbar
     * theme's primary color when that theme attribute resolves, or with an explicit color from
     * onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    /**
     * Toolbar background color from onToolbarSwatchReady, applied to the controls layout so the
     * controls strip matches the toolbar.
     */
    private int toolbarColor;
    /**
     * Recomputed in applyThemeColor from themeColor, using the toolbar theme's accent when that
     * theme attribute resolves.
     */
    private int toolbarAccentColor = -536870913;
    /**
     * Pending sound request type: 1 ringtone, 2 notification, 3 alarm, -1 none. It is kept across
     * the storage-permission and write-settings round trips and reset to -1 when a request ends or
     * is declined.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the item waiting for a sound permission, paired with
     * permissionRequestCode; -1 when nothing is pending. onRequestPermissionsResult reads it
     * because the permission callback carries no item index.
     */
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /** LocalBroadcastManager for receiving Intents without leaking outside the application */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
     * completes, so callers guard it with a null check or with isPlaybackActive.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the download and delete actions start
     * AudioCacheService with an Intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheRequest pendingRequest;
    /**
     * Cancelled and dropped in onStop so a sync pass does not keep running while the screen is
     * stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset; it stays null until dialog 2 is first
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it, onCreate
     * restores it, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * The trackInfo strings are written by showTrackInfo, saved and restored across recreation,
     * and rendered by onPrepareDialog. A null or empty value hides that row's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo", and when restored it makes onCreate reload the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it. showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with R.string.no_track to decide whether the Stopped state
     * blanks the title.
     */
    private String statusText;
    /**
     * URI of the live stream whose metadata lookup last returned null; onPrepareDialog skips
     * fetching for that URI. Being volatile, a write made on another thread is visible to readers
     * on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while track-info dialog 2 should be shown. The dialog's OK and cancel handlers clear
     * it; it is saved across recreation, and when set it makes onCreate reload the playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * True from onServiceConnected until disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not bind a second time while the connection
     * callback is still pending; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * True when the playlist comes from the resource arrays through PlaylistManager. It gates
     * saving in onStop and reloading in onRestart, and survives recreation through the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh indicator should be shown once the refresh menu item exists.
     * startRefreshAnimation sets it while the menu is missing, and onCreateOptionsMenu acts on it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True only for a fresh launch that did not come from a notification. The first auto-play
     * attempt, made in onServiceConnected or refreshPlaylistView, clears it so a later reconnect
     * does not start playback again.
     */
    private boolean autoPlayOnLoad;
    /**
     * The three sound flags and shareAllowed each gate one entry in onCreateItemContextMenu and
     * the matching handler in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the app bar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Reused by showToast so that repeated mode changes update the text of one toast.
     */
    private Toast toast = null;
    /**
     * The seek bar is looked up only in resetProgress and is nulled in onStop, so progress code
     * handles a null seek bar by updating the time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view. onStop and playTrack null it, which makes updatePlaybackUi write the
     * service's now-playing text again on its next call.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A non-null receiver means it is registered: onStart creates and registers each one with the
     * LocalBroadcastManager, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Reference to the RecyclerView showing the audio playlist
    protected RecyclerView recyclerView;
    // Reference to the LayoutManager governing the scroll behavior of the RecyclerView
    protected LinearLayoutManager layoutManager;

    /**
     * Bound to the thread that constructs the activity. showTrackInfo and the dialog-3 error paths
     * post to it so that dialog changes run after the current callback returns.
     */
    private final Handler handler = new Handler();

    // Reference to the Refresh menu item for showing/hiding the indefinite progress indicator
    private MenuItem refreshMenuItem;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // ID of track to play when loading is complete
    private int autoPlayTrack = -1;

    // The playlist currently in use (either loaded from asset file or deserialized from disk)
    private Playlist playlist;

    // This defines an implementation of the ServiceConnection callback for the service to which
    // to bind
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind completes. It stores the service, refreshes the controls, and
        // restarts the blinker when our playlist is paused, because onStop stopped it. It then
        // reconciles playlists and runs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, which is read here; later steps check
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation needs both sides. Without a playlist yet, refreshPlaylistView does
            // the hand-off and auto-play when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the AudioService's playlist if its contents are identical to ours
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means both sides then share one current
                        // index and playback state, so row highlighting follows what the service
                        // plays.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The AudioService has no playlist at all, or an empty playlist, so use the
                    // one we've got
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching Intent wins over plain auto-play. Both
                // flags are cleared so a later reconnect does not start playback again. Auto-play
                // only happens here when a playlist already exists; otherwise refreshPlaylistView
                // handles it once the playlist arrives. As there, it fires only when the service
                // is stopped, or paused on a different playlist.
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. A stopped service gives true. A service paused on our
                // own playlist gives false, so the user's paused session is left alone. A service
                // paused on another screen's playlist gives true, and playing gives false.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameAsService;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                    return;
                }
                if (autoPlayOnLoad) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops. bindRequested stays set, so onStart does not bind again,
            // and onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    // This defines an implementation of the ServiceConnection callback for the audio cache service
    // to which to bind
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Save a reference to the Service so that we can access the service's public methods
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Once bound, the cache service is given its current file name and this activity's
            // cache file through queueMerge before any other cache call runs.
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77136_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A pending cache request is dropped along with the connection because there is no
            // service left to carry it out.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run applies blinkVisible and then flips it, so successive runs alternate. Starting
        // from false, the first run hides the time, the second shows it, and so on until
        // stopBlinking forces it visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling loop: it reads the service position, shows it, and posts itself again
        // after 1000 ms only while the service is playing. Pausing or stopping ends the loop, and
        // onStop removes any queued run from both views.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time is shown as
                    // "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Specify 1,000 milliseconds to update the progress on the seek bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated, and the next run is
                    // posted on the time view instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    // Specify 1,000 milliseconds to update the current time
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Describes a currently-playing or paused track
    private String describeTrack(AudioItem track) {
        // Builds "title (album, artist, year)" with only the parts that are present, appends the
        // URI for remote tracks, and wraps the result in R.string.listening_to. Title "Song", no
        // album, artist "Band" and year "1975" give "Song (Band, 1975)".
        String trackDescription = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            // There is a track, but it may not have album and
            // artist info
            String album = track.album;
            String artist = track.artist;
            // songTitle is read from track.year and is the last part placed inside the
            // parentheses.
            String songTitle = track.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveSongTitle = songTitle != null && songTitle.length() > 0;
            trackDescription = track.title;
            // The parentheses appear only when at least one of the three parts is non-empty, so a
            // bare title gets no empty "()".
            if (haveAlbum || haveArtist || haveSongTitle) {
                trackDescription += " (";
                if (haveAlbum) {
                    trackDescription += album;
                    if (haveArtist) {
                        trackDescription += ", " + artist;
                    }
                    if (haveSongTitle) {
                        trackDescription += ", " + songTitle;
                    }
                } else if (haveArtist) {
                    trackDescription += artist;
                    if (haveSongTitle) {
                        trackDescription += ", " + songTitle;
                    }
                } else if (haveSongTitle) {
                    trackDescription += songTitle;
                }
                trackDescription += ")";
            }
            // If this track is a URL, append the URI
            if (track.isRemote()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += track.uri;
            }
        } else {
            // No current track or no title for the current track; just use the filename
            // if one is present
            String currentFile = track != null ? track.uri : null;
            if (currentFile != null && currentFile.length() > 0) {
                trackDescription = track.uri;
            }
        }
        // An empty result is returned as is, without the listening_to wrapper; callers test for
        // length 0 and fall back to the station name.
        return trackDescription.length() > 0 ?
                getString(R.string.listening_to, trackDescription) : trackDescription;
    }

    // Requests permission (if needed) to write external storage and perform
    // the operation indicated by type
    private void requestSoundPermission(int type, int item) {
        // Both pending values are stored first, because the permission result and the rationale
        // dialog come back asynchronously and need the type and item.
        permissionRequestCode = type;
        permissionItemIndex = item;
        // Writing sound files needs external-storage write access. Once it is held, the sound is
        // set at once and the pending values are cleared at the end.
        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // Required "Write external storage" permission has not been granted and the user
                // has already denied it at least once. Request confirmation
                // and, if confirmed, request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is permissionRequestCode, which equals type, so
                                // onRequestPermissionsResult routes it to the matching sound kind.
                                ActivityCompat.requestPermissions(Radio77136.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the rationale dialog ends the request,
                                // so the pending values go back to -1.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // Request the "Write external storage" permission without rationale or confirmation
                ActivityCompat.requestPermissions(Radio77136.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returning early keeps the pending values for onRequestPermissionsResult, which
            // clears them after it acts.
            return;
        } else {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other type does nothing, and the pending values are cleared.
            switch (type) {
                case 1:
                    setItemAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    // Asks the playlist manager to load the saved playlist unless the saved copy is younger
    // than the given age
    private void loadPlaylistIfStale(long ageThresholdMilliSecs) {
        // Starts the playlist manager's LOAD action with the save file name and a maximum age.
        // onCreate passes 0 while track info is showing or pending, otherwise 24 * 60 * 60 * 1000
        // = 86,400,000 ms; results arrive as the broadcasts PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77136.PlaylistManager.action.LOAD",
                null,
                this,
                Radio77136_PlaylistManager.class);
        // Filename used for saving the Playlist
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77136_playlist.json");
        // Maximum age of the saved playlist
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThresholdMilliSecs);
        startService(intent);
    }

    /**
     * Handler for receiving Intents from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Each broadcast updates the controls for one AudioService event, but only while the
         * service holds this activity's playlist; otherwise playback started from another screen
         * could change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean playbackActive = isPlaybackActive();

            if (!playbackActive) return;

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a name that is not a PlaybackState constant, and for a
                // missing extra, so the service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is preparing: show the service's text, switch to the pause
                    // button, and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Update the play and pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked unless it already shows R.string.no_track, so
                    // that placeholder stays visible.
                    case Stopped:
                        resetProgress();
                        // Update the play and pause buttons
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop, which ends
                        // whenever playback pauses or stops.
                        updatePlaybackUi();
                        // Update the play and pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Update the play and pause buttons
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused marker
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which shows as the start of the
                // track.
                if (seekBar != null) {
                    // Update the progress on the seek bar and time display
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTrackText = intent.getStringExtra(
                        "com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while
                // stopped becomes "" unless the title already shows no_track. Example: stopped,
                // title "Song A", text "Song B": the title becomes empty.
                if (currentTrackText == null || currentTrackText.length() == 0) {
                    currentTrackText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    currentTrackText = "";
                }
                setTrackTitle(currentTrackText);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast with no message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Handler for receiving Intents from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handler for receiving Intents from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither broadcast triggers any action
            String action = intent.getAction();
            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handler for receiving Intents from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns PlaylistManager broadcasts into playlist updates. LOADED and EXPANDED install the
         * manager's playlist, NOT_LOADED falls back to expanding from the resources, and EXPANDED
         * and ERROR_EXPANDING stop the refresh indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is a non-static inner class so we can call methods on the
            // enclosing Activity
            String action = intent.getAction();
            boolean playlistIsLoaded =
                    "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded =
                    "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded =
                    "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistSaved =
                    "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean errorReceived =
                    "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.ERROR".equals(action);

            if (playlistIsLoaded) {
                // Hand the new playlist to the service only if the service has none or is
                // already using ours
                boolean restoreState = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A freshly loaded playlist always starts with repeat OFF, while shuffle comes
                // from the saved preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Update the variable that tracks the playlist
                Playlist loadedPlaylist = Radio77136_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service gets the playlist, with its current track carried
                    // over, before refreshPlaylistView can auto-play from it. The playlist is then
                    // saved back.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (restoreState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // The blinker is restarted here as well, since a loaded playlist can match one
                    // the service already holds in a paused state.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (playlistNotLoaded) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources,
                // and that expansion also saves it.
                expandPlaylist();
            } else if (playlistExpanded) {
                // Hand the new playlist to the service only if the service has none or is
                // already using ours
                boolean restoreState = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Update the variable that tracks the playlist
                Playlist loadedPlaylist = Radio77136_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Unlike the loaded path, this path does not call savePlaylist, because
                    // expandPlaylist asks the manager to save after expanding.
                    if (restoreState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the indicator started by expandPlaylist, even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if (playlistSaved) {
                // Nothing to do once the playlist has been saved
            } else if (errorReceived) {
                String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws for a status name that is not a PlaylistStatus constant;
                    // only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Syncs cache states for the playlist with the cache service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, services and
         * helper methods through it.
         */
        Radio77136 owner;

        /**
         * Reconciles cache records with the files on disk and with playback, and returns true when
         * any record changed. With the player service present it also marks the current item as
         * PLAYING, STREAMING or PAUSED; without it, only file presence is checked.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean updated = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // storageReady comes from NetworkState.isWifi(). When it is false,
                // isSavedFileCached is not consulted, so flagged records are unflagged and
                // DOWNLOADED records fall back to NONE.
                boolean storageReady = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean inSync = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the two playlists differ, sameItem is computed against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = inSync ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    // isCancelled() is checked on every pass so that the cancel from onStop ends
                    // the loop early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        if (owner.audioCacheService.isRegistered(url)) {
                            CacheItem record = owner.audioCacheService.getItem(url);
                            // A flagged record whose file can no longer be found loses its flag.
                            if (record.flagged) {
                                if (!(storageReady && owner.isSavedFileCached(record.fileName))) {
                                    // The cached file is gone
                                    owner.audioCacheService.setFlagged(url, false);
                                    updated = true;
                                }
                            } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && owner.isSavedFileCached(record.fileName)) {
                                    owner.audioCacheService.setFlagged(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = record.state;
                            // Queued items are handed to the downloader only when downloads are
                            // allowed and the item is downloadable and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!inSync || !sameItem)) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; in any other state no status is written.
                        if (inSync && sameItem) {
                            CacheItem.CacheState playState;
                            if (owner.audioService.isPlaying()) {
                                // Set cache state to playing or streaming
                                if (owner.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setStatus(url, playState);
                            updated = true;
                        }
                    }
                } else {
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.audioCacheService.isRegistered(url)) {
                            CacheItem record = owner.audioCacheService.getItem(url);
                            // Without the service, a flagged record whose file still exists is
                            // skipped, since nothing changes for it.
                            if (record.flagged) {
                                if (storageReady && owner.isSavedFileCached(record.fileName)) {
                                    continue;
                                }
                                // The cached file is gone
                                owner.audioCacheService.setFlagged(url, false);
                            } else {
                                // Only DOWNLOADED records need a file check here; other unflagged
                                // records are left as they are.
                                if (record.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && owner.isSavedFileCached(record.fileName)) {
                                    owner.audioCacheService.setFlagged(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The result is the Boolean from doInBackground. Rows are redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the list
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // This handles clicks on RecyclerView items.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // Start playback for the current RecyclerView item
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    // This builds the context menu for RecyclerView items.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected reads both. Groups here: 6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, since setItemAsSound refuses ringtones on
        // devices without a phone.
        if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * Returns the title to associate with screen views in analytics reports.
     *
     * @return screen title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77136_activity_title);
    }

    /**
     * Returns the type of activity to associate with screen views in analytics reports.
     *
     * @return activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns a String array of fully-qualified activity names, needed for determining
     * navigation hierarchy.
     *
     * @return a String array of fully-qualified activity names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Lets the theme helper decide, for the "material" style, whether the parent screen can be
        // navigated to.
        return styleHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the "Modify system settings" request
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestSoundPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                // Settings access was not granted, so the pending sound request is abandoned.
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // This handles clicks for the playback control buttons.
    @Override
    public void onClick(View v) {
        // Handles the transport buttons. Play, pause and stop go to the service as Intents.
        // Previous and next go to the service only while it is playing our playlist; otherwise
        // they just move the local current index.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Ensure that the current playlist is used
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While our playlist is active, the service moves the track. Otherwise only the
            // highlighted row moves back and nothing starts playing.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Back up one track and refresh the list accordingly
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Refresh the RecyclerView
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist has been initialized
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Advance one track and refresh the list accordingly
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Refresh the RecyclerView
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist has been initialized
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode: the stored
            // preference first, then the playlist's own mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // This handles context-menu actions for the RecyclerView.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position put there by the menu builder; -1 means no row and
        // goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound types need system settings write access first. If it is missing, the settings
            // screen is opened, and onActivityResult continues to the storage-permission step.
            case 1: // Set this item as a ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2: // Set this item as a notification tone
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3: // Set this item as an alarm tone
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Shares the selected track's description; when that is empty, the text names the
            // station chosen by stationIndex.
            case 4: { // Share the track
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // An empty description falls back to the station name picked by
                            // stationIndex.
                            String message = describeTrack(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist has been initialized
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // The actual lookup starts in onPrepareDialog(3), which reads pendingTrack, so the
            // field has to be set before showDialog.
            case 6: { // Show the track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Downloads the track and plays it afterwards. The play Intent is wrapped in a
            // PendingIntent for the cache service to fire, and it carries a second PendingIntent
            // that reloads the saved playlist. Each PendingIntent gets its own RequestCodes.next()
            // value so the two cannot be treated as the same PendingIntent.
            case 11: { // Download the track and play it when the download completes
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77136_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77136_PlaylistManager.createLoadIntent(this,
                                "Radio77136_playlist.json");
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD Intent with the AUTOPLAY flag and the same PendingIntent starts
                        // it.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case 12: { // Download the track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Without a bound cache service, the download is requested with AUTOPLAY
                        // false; with it, the track is simply queued.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                return true;
            }
            case 13: { // Cancel the download
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the service is playing our playlist and the chosen row is
            // its current track; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Resets the saved progress of the track to 0. If it is the track now playing from our
            // playlist, playback stops first; the list is redrawn whenever something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE Intent otherwise.
            case 19: { // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(track.uri);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in a fixed order: controls and RecyclerView first, then saved state,
        // then auto-play flags, then the playlist. The playlist step reads the restored flags and
        // may call refreshPlaylistView, which needs the RecyclerView.
        super.onCreate(savedInstanceState);
        // Get a reference to the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the app bar title
        setToolbarTitle(R.string.Radio77136_activity_title);

        // Inflate the audio controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation yields no view, the stub is
        // hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            // If the inflate attempt fails, hide the stub
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Find the play button and wire up the listener that handles clicks
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Find the pause button and wire up the listener that handles clicks
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Find the stop button and wire up the listener that handles clicks
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Obtain a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager for managing scroll position
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station was chosen, so the default station index is used.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean showingInfo = false;
        // Saved state exists only after recreation. These keys must match the ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {// configuration changes
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info lookup also counts as showing info, which later forces a fresh
            // playlist load.
            if (pendingTrack != null) {
                showingInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The explicit track from the launch Intent is read only on a fresh start, so
            // recreation does not play it a second time.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: opened from the launcher gives true; opened from the notification gives false
        // because playback is already under way; recreated after rotation gives false.
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;

        // If a load or expansion is already running, no new one is started; its result comes
        // through the receiver registered in onStart.
        if (!Radio77136_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77136_track_types,
                    R.array.Radio77136_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With track info showing or pending, a maximum age of 0 is passed; otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist younger than a day counts as
                // fresh.
                long maxAgeMilliSecs =
                        (showingTrackInfo || showingInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMilliSecs);
            } else {
                // Non-expandable playlists are built here from the resource arrays and shown at
                // once, with the stored shuffle mode and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77136/radio_playlist_37";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio77136_track_files,
                        R.array.Radio77136_track_titles,
                        R.array.Radio77136_track_descriptions,
                        R.array.Radio77136_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                tracks.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                tracks.repeatMode = repeatMode;
                tracks.ownerClassName = this.getClass().getName();
                Playlist expanded = tracks.build();
                playlist = expanded;
                refreshPlaylistView();
            }
        } else {
            // Loading is in progress
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77136_track_types,
                        R.array.Radio77136_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the busy indicator for an expansion started before recreation; it is
            // deferred until the menu exists.
            if (Radio77136_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume keys to control audio player volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to use the toolbar theme's primary color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds dialog 2, which shows track info, and dialog 3, which shows progress during the
        // lookup. Dialog 2's view is kept in trackInfoView so onPrepareDialog can fill it on each
        // show.
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag so recreation does not
                                // reopen it.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and discards dialog 3;
                        // nothing happens when no task is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh are adjusted before the menu is handed on to the superclass.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set. If a refresh was started before
        // the menu existed, its indicator is shown now.
        if (refreshNeeded) {
            // Find the refresh menu item and, if a refresh is
            // already underway, show the progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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

    @Override
    public void onDestroy() {
        // Cancels the pending lookup and drops the track and service references.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    // This handles options menu item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also sees them; repeat items count
        // as handled only when a playlist exists.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // This item only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll and track position are saved before expansion replaces the playlist, so
            // refreshPlaylistView can restore the scroll afterwards.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            String message = "";
            // Whenever the service has a track, its now-playing text is shared, with the URI
            // appended for remote tracks.
            if (audioService != null && audioService.hasTrack()) {
                String currentTrackText = audioService.getNowPlayingText();
                if (currentTrackText != null && currentTrackText.length() > 0 &&
                        !currentTrackText.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, currentTrackText);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentTrack.uri;
                }
            } else {
                // Without a service track, the playlist's current item is described, but only when
                // an index is set (not -1).
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    message = describeTrack(currentTrack);
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        StationNames.getName(this, stationIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        boolean result = handled;
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        // Saves the first visible row and the current track each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; each optional row's heading, divider and
        // text are shown or hidden together. Dialog 3 starts the lookup for pendingTrack.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Rows are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no height to scroll through.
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingTrack is read into a final local so the callbacks keep this track even if the
            // field changes later.
            final AudioItem track = pendingTrack;
            if (track != null) {
                boolean isAsset = track.isAsset();
                boolean isLive = track.type.isLiveStream();
                // Live streams go through the station-info task, unless this URI's last lookup
                // failed, in which case empty metadata is shown at once.
                if (isLive) {
                    if (differsFromLastBadHtml(track.uri)) {
                        pendingTrack = track;
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackMetadata metadata) {
                                        // Null metadata is replaced by the empty marker.
                                        // showTrackInfo compares against that marker by identity.
                                        // A failed URI is kept, so it is not fetched again.
                                        if (metadata == null) {
                                            lastBadHtml = track.uri;
                                        }
                                        showTrackInfo(track, metadata == null ? TrackMetadata.empty() : metadata);
                                    }
                                };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    // Callback passed to the asset or stream info task
                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(track, metadata);
                                }
                            };
                    // Bundled assets are read through an AssetFileDescriptor; other tracks go
                    // through the stream info task.
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        // Keep a reference to the task so that it can be canceled
                        // if the user cancels the dialog
                        pendingTask = task;
                        try {
                            // The asset may be in the playlist's subfolder
                            String assetFilename = track.uri;
                            // A playlist folder is prefixed to the asset name: folder "tracks" and
                            // uri "a.mp3" give "tracks/a.mp3".
                            String subfolder = playlist != null ? playlist.folder : null;
                            if (subfolder != null && !"".equals(subfolder)) {
                                assetFilename = subfolder + "/" + assetFilename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the lookup is abandoned and dialog 3
                            // removal is posted, so it runs after onPrepareDialog has returned.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // Keep a reference to the task so that it can be canceled
                        // if the user cancels the dialog
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no track to look up, for instance after recreation, the progress dialog is
                // removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Called with the result of the "Write external storage" permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestSoundPermission. The item comes
        // from permissionItemIndex because the callback carries none, and an empty grantResults,
        // as for an interrupted request, does nothing.
        switch (requestCode) {
            case 1:
                // Set the selected item as a ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Set the selected item as a notification tone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Set the selected item as an alarm tone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whatever the outcome.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // When an expandable playlist returns to the foreground, the ads are refreshed and the
        // saved status picks the next step: EXPANDED expands again, SAVED reloads if older than a
        // day, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio77136_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMilliSecs);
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
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match the reads in onCreate. The scroll offset is stored only
        // while dialog 2 is showing, so otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the player service once and registers the three local receivers; onStop undoes
        // both. updatePlaybackUi at the end acts only if a service reference is already present.
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if we aren't already bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 goes with every command this screen sends and matches the playerType
            // it sets on the service.
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a filter specifying which Intents to handle
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register this receiver to receive Intents filtered above.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register this receiver to receive Intents filtered above.
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register this receiver to receive Intents filtered above.
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the current playlist to disk
        if (playlistExpandable &&
                !Radio77136_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service
        if (serviceBound || bindRequested) {
            // Unbinding happens after the save, which goes out as a started Intent and does not
            // depend on the binding.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // The updater posts to the seek bar when there is one and to the time view otherwise, so
        // pending runs are removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Nulling the title view makes the next updatePlaybackUi write the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Colors the playback controls to match the toolbar.
     *
     * @param toolbarBgColor toolbar background color
     * @param toolbarTextColor toolbar text color
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        // A background of -1 means no color was supplied, and the controls keep their color; the
        // text color is applied through applyThemeColor, where -1 means the theme color.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass's content setup.
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a user grant only from API 23 (M); below that this is
        // always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Checks whether or not this device has telephony hardware
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE means none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Returns the label of the given sound type
    private String getSoundLabel(int soundType) {
        // Only the three RingtoneManager types are valid; any other value throws, so callers must
        // pass one of them.
        int labelResourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                labelResourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(soundType));
        }
        return getString(labelResourceId);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // Stores the pending sound request, then asks for confirmation. OK opens the system
        // settings screen for this package with request code 50, which onActivityResult handles;
        // cancel or dismissal clears the request.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        DialogInterface.OnClickListener okOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okOnClickListener, cancelListener);
    }

    // Show the current playback time
    private void setCurrentTime(String timestamp) {
        // The time view is looked up lazily, and the text is dropped when the layout has no such
        // view.
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timestamp);
        }
    }

    /**
     * Applies the given color to the playback controls, using the toolbar theme's
     * color when the given color is -1.
     *
     * @param color the main theme color
     */
    private void applyThemeColor(int color) {
        // themeColor is settled first because the accent color is derived from it. The play, pause
        // and stop icons are tinted with SRC_IN, and the title and time text use the same color.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        toolbarAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView =
                (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView =
                (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the selected item (track) as ringtone, notification or alarm sound
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // ringtone only with telephony. The first failure shows a toast and returns; otherwise
        // SetRingtoneService gets the item, the playlist folder and the sound type.
        if (!isExternalStorageMounted()) {
            String label = getSoundLabel(ringtoneType);
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // Grab the file at the given index in the active playlist
        AudioItem selectedItem = null;
        if (playlist != null) {
            // An out-of-range index leaves selectedItem null, which ends in the could-not-get-item
            // toast.
            if (playlist.isValidIndex(itemIndex)) {
                selectedItem = playlist.getItem(itemIndex);
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (selectedItem != null) {
            // A live stream can't be set as a sound
            boolean isLive = selectedItem.type.isLiveStream();
            if (isLive) {
                String label = getSoundLabel(ringtoneType);
                Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG);
                toast.show();
                return;
            } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
            // Set the folder where the item is located
            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
    }

    // Set the title of the current track
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text survives recreation.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void playTrack(int itemIndex) {
        // The current index is set before the adapter lookup, so the highlighted row moves even if
        // playback cannot start. Playback needs both an adapter item at that index and a service
        // reference.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // Get the RecyclerView item specified by the user
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the new track's text.
            trackTitleView = null;
            // If the service is not bound, the play Intent is also used to bind, and
            // onServiceConnected refreshes the controls instead of this method.
            if (!serviceBound) {
                bindRequested = true;
                // Bind to AudioService
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private static String buildEventName() {
        // Produces "radio_event": the activity type lowercased plus "_event".
        String event = "Radio".toLowerCase();
        return event + "_event";
    }

    // Asks the playlist manager to expand the playlist from the track resources and save it
    private void expandPlaylist() {
        // Publishes a playlist built with the stored shuffle mode and repeat OFF as the manager's
        // loaded playlist, then asks the manager to expand the four track resource arrays and save
        // the result. The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77136.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio77136_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77136/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = this.getClass().getName();
        Playlist expanded = expander.build();
        Radio77136_PlaylistManager.setLoadedPlaylist(expanded);
        // AudioItem arrays
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77136_track_files);
        // Track titles
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77136_track_titles);
        // Track descriptions
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77136_track_descriptions);
        // Track types
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77136_track_types);
        // Filename used for saving the Playlist
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77136_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Start the busy indicator
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter and later calls swap its playlist; the scroll
        // position is then restored. Auto-play runs only once a service reference exists; until
        // then onServiceConnected does it.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77136));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit launch track takes precedence. Either way both auto-play markers are
            // cleared, so the launch request is acted on once.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayOnLoad false; it was already false.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    // Returns the SharedPreferences file containing the player settings
    private SharedPreferences getPlayerPreferences() {
        // Private preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode
        // and setRepeatMode.
        final String prefFileName = "com.gardario.Music70s.radio.AudioActivity";
        return getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    // Returns the shuffle mode that should be applied to the current playlist
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of precedence: stored preference, then the current playlist's mode, then the
        // service's mode, then SEQUENTIAL. Enum valueOf throws if the stored text is not a
        // ShuffleMode name.
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Scroll to the RecyclerView's position remembered in onPause
    private void restoreScrollPosition() {
        // Reads "listIndex", written by savePlaybackState into the activity's own preferences; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int positionKey = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionKey);
            }
        }
    }

    // Saves the list index and the current player state
    private void savePlaybackState() {
        // Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION),
        // plus the playlist's playback state and current index. commit writes synchronously before
        // the screen goes further.
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // Save the current playback state
                        editor.putString("playerState", playlist.playbackState.name());
                        // Save the current track index
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // True only when a service reference exists and its playlist has the same tracks as ours;
        // playback started from another screen makes it false.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Shows the progress indicator on the refresh menu item, or remembers to do so once
    // the menu item exists
    private void startRefreshAnimation() {
        // Without the menu item, the request is remembered in refreshAnimating and carried out by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a deferred request, so a menu built later does not start the indicator.
        refreshAnimating = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Needs the time view, since it is shown again after the blinker stops; without the view
        // nothing is changed.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up only here, so progress code until this point updates just the
        // time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlaybackUi() {
        // Acts only while our playlist is active. The title is set only when the title view has
        // not been cached yet, and the progress loop starts when the service is playing.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Specify 1,000 milliseconds to update the current time
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the given playlist to the service, carrying over the service's current track and
    // playback state when the service is already playing the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist. If the service is playing the same tracks from
        // another object, the new playlist takes over the service's current track and playback
        // state; if the service holds unrelated tracks, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already set the playlist field to newPlaylist. If the service's
                // playlist matches it, only the playback state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted unless it is -1 or its item differs from
                    // the service's current item. In that case the current item is searched in the
                    // new playlist, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, for example -1 when the track is gone, leaves
                    // the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so row markers
                // show whether it is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist so that the next track
     * follows it, and stores it for later playlists. The menu passes a null message, so no toast
     * is shown then.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        // Pass the user-selected shuffle mode to the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Pass the user-selected shuffle mode to the service's playlist
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Remember the last user-selected shuffle mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service, to our playlist and to preferences; the button path passes a
     * message that is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        // Pass the user-selected repeat mode to the audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // Pass the user-selected repeat mode to the playlist
            playlist.repeatMode = repeatMode;
        }
        // Remember the last user-selected repeat mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service resolves the path and the file's existence decides.
     */
    private boolean isSavedFileCached(String filename) {
        if (audioCacheService == null || filename == null || filename.length() <= 0) {
            return false;
        }
        String path = audioCacheService.getFilePath(filename);
        return new File(path).exists();
    }

    // Called by the set*Mode() methods
    private void showToast(String message) {
        // The toast is created once with empty text, and later messages replace its text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Shows the play button or the pause button depending on whether this activity's
    // playlist is playing
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and our
        // playlist is active; if the service plays another screen's playlist, play stays visible.
        boolean playbackActive = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Asks the playlist manager to write the current playlist to internal storage
    private void savePlaylist() {
        // The playlist is put in the manager's static holder before the SAVE Intent starts,
        // because the manager takes what it saves from there.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77136.PlaylistManager.action.SAVE",
                null,
                this,
                Radio77136_PlaylistManager.class);
        // Filename used for saving the Playlist
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77136_playlist.json");
        Radio77136_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives lookup results. It clears the pending lookup and posts the dialog swap to the
     * handler, where dialog 3 is removed, the trackInfo fields are rebuilt, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusText = "";
                    // The empty marker is compared by identity, so only the instance from
                    // TrackMetadata.empty() counts as no info. Then the title is just the track
                    // title and the status block is empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = track.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the station title and the song title are separated by
                        // a blank line, made of two line separators.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero status selects the online text. The following lines show
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        int statusRes = metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        statusText = getString(statusRes) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = statusText;
                    // Only title, status and description are known here, so artist, album and year
                    // are cleared and their rows hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(track.uri);
                }
            });
        }
    }

    // Returns true if the given URI is not the one whose info last failed to load
    private boolean differsFromLastBadHtml(String html) {
        // True for a non-null URI that differs from lastBadHtml. A null URI returns false, and an
        // equal URI returns false, which skips a lookup that already failed.
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a confirmation dialog
     *
     * @param message the message to display in the dialog window
     * @param ocl the listener to respond when the user taps one of the dialog's buttons
     * @param cancelListener the listener to respond when the dialog is canceled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles OK and Cancel and tells them apart by the button
        // constant; dismissal goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound needs external storage in the mounted state; read-only or absent storage
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
