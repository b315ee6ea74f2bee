/*
 * Shows one radio station's track list and drives an AudioService that it binds to, keeping the
 * screen in step with the service through local broadcasts. The playlist is either built at once
 * from resource arrays or, when the arrays need expanding, requested from
 * Radio77137_PlaylistManager, which answers by broadcast with a shared playlist that the receiver
 * swaps in, hands to the service and writes back to disk. onStart binds the service and registers
 * the receivers, and onStop saves, cancels, unbinds and unregisters in the reverse direction.
 * Buttons, list taps, context and options menus become intents started at the playback, cache or
 * ringtone service, or a share chooser. The playlist, audioService and the one-shot auto-play
 * fields are shared by onServiceConnected, refreshList and the receivers, so whichever runs first
 * with both a playlist and a service consumes the auto-play request.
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
 * Listens for clicks on its own control buttons and, through the two adapter interfaces, receives
 * the row index of a tapped or long-pressed track; that index is what every play, info, cache and
 * ringtone action later works from.
 */
public class Radio77137 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    //region Constants
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys in the activity's own preferences file (getPreferences), written by saveListState
     * together with the first visible list row.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Holds the first fully visible row; restoreListIndex reads it back with 0 as the default, so
     * a first launch starts at the top.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Joined as directory, then "/", then PLAYLIST_NAME to form the expander name in both onCreate
     * and expandPlaylist, so the static and the expanded playlist carry the same name.
     */
    private static final String PLAYLIST_DIRECTORY = "Radio77137";
    private static final String PLAYLIST_NAME = "radio_playlist_38";

    /**
     * One file name serves the manager's LOAD, SAVE and EXPAND requests and the pending load
     * intent built for download-then-play, so all of them refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio77137_playlist.json";
    /**
     * Given to the cache service on connect: the first becomes its current file and the second is
     * queued for merging into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String STATION_CACHE_FILENAME = "Radio77137_cache.dat";

    /**
     * Ids for the legacy showDialog pair: 2 is the result dialog filled from the trackInfo fields,
     * 3 is the progress dialog whose onPrepareDialog starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; only onActivityResult's matching branch
     * resumes a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These values are both the pendingPermissionType codes and the request codes passed to
     * requestPermissions, so onRequestPermissionsResult can map the answer straight back to a
     * ringtone, notification or alarm sound.
     */
    private static final int PERMISSION_READ_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_READ_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_READ_STORAGE_ALARM = 3;

    /**
     * Context-menu group ids choose the branch in onContextItemSelected, while each menu item's id
     * carries the track index it was built for.
     */
    static private final int MENU_GROUP_INFO = 6;
    //endregion

    //region Variables
    private int appTitleRes = -1;

    /**
     * Looked up in onCreate with no null check; playTrack, refreshList and several receivers then
     * call getAdapter on it directly, so the layout must contain this view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View references are filled lazily by findViewById when null; onStop sets trackTitleView and
     * seekBar back to null so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    //permissions
    private int pendingPermissionType = -1;
    /**
     * A ringtone request waiting for a permission answer; -1 in both fields means none is pending,
     * and every cancel, refusal or completion puts them back to -1.
     */
    private int pendingTrackIndex = -1;

    //style
    private int toolbarSwatch;
    /**
     * Replaced by applyToolbarTheme once the theme or swatch colour is known; every tinted control
     * and text reads this field.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Refreshed from the stored player-type preference at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is kept so a new message from showToast changes the text of the same toast
     * rather than creating another.
     */
    private Toast toast = null;

    //playback service
    private CacheRequest metadataLoader;
    /**
     * Comes from the binder in onServiceConnected and stays set after a disconnect; onDestroy is
     * where it is dropped.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
     * a connection is pending and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Local broadcasts only: the three receivers are registered and unregistered through this one
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    //playlist manager
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item once it is available.
     */
    private boolean startProgressWhenReady;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onCreate and onRestart load a stored playlist and whether onStop saves one, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;

    //playlist and options
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneEnabled = false;
    /**
     * Each flag both adds its context-menu entry and guards the matching branch of
     * onContextItemSelected, so with a flag false the entry is neither shown nor acted on.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Row to play once the service is connected, read from the launching intent's "AutoPlayTrack"
     * extra; -1 means none, and it is reset to -1 after its first use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh start that did not come from a notification; when set without an
     * explicit track, the first row is played once.
     */
    private boolean autoPlayOnStart;
    private Playlist playlist;
    /**
     * The text last passed to setTrackTitle, kept even when the view is missing; it is saved and
     * restored, and compared with the no_track string before the title is cleared.
     */
    private String statusText;

    //caching
    private boolean cacheBound;
    /**
     * Set only through cacheConnection; CacheSyncTask and the cache menu branches fall back to
     * starting the cache service by intent when it is null.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    //track info dialog
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status lookup produced null metadata; isNewHtml compares
     * against it, and it is written by the stream listener on a worker-facing path, hence
     * volatile.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and read by onPrepareDialog and onSaveInstanceState, which
     * take the scroll offset from it.
     */
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Vertical offset of the info dialog's scroll view, saved while the dialog shows and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoShoutcast;
    /**
     * Set just before the info dialog is shown and cleared by its OK or cancel; onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated progress dialog
     * can start the lookup again.
     */
    AudioItem pendingTrackInfoItem;

    //ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Whether the refresh menu item is kept; it is true for expandable playlists and survives
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    //blinker
    private boolean titleBlinkVisible = false;
    /**
     * Each tick toggles the time label, making it blink while playback is paused; every stop() in
     * this class is followed by forcing the label visible so it is never left hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet, in which case the tick does nothing.
            if (timeCurrentView != null) {
                if (titleBlinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                // Flipped after applying, so the next tick shows the opposite state.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created with the thread that constructs the activity, so posted runnables reach the UI
     * thread even when a lookup listener calls from elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    //endregion

    //region ServiceConnections
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs after bindService succeeds: stores the service, refreshes controls, restarts the
        // pause blinker, then either hands the activity's playlist to an empty service or adopts
        // the service's own instance when it is the same playlist, and last consumes any pending
        // auto-play.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() may give null, which every later step checks for before touching
            // audioService.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Does nothing unless the service already plays this playlist, so on a first bind the
            // controls are only refreshed later by playTrack or a broadcast.
            refreshPlaybackUi();

            if (audioService != null) {
                // Reconnecting to paused playback of this playlist restarts the blink that onStop
                // stopped.
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist or an empty one takes this activity's list, with
                    // auto play off so that nothing starts until requested here.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        //The service does not yet have its playlist set
                        audioService.setPlaylist(playlist);
                        // Every hand-over of the playlist in this class sets playerType to 3
                        // alongside the setPlaylist call.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // Sync the activity's playlist to the service playlist
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance makes the activity and service share
                            // one object, so index and mode changes made by the service show up in
                            // the list; the adapter is pointed at the same instance.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track index wins over autoPlayOnStart. Both are cleared so that
                    // refreshList does not start playback a second time. As in refreshList,
                    // playback starts only when the service is stopped, or when it is paused on a
                    // different playlist.
                    boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());
                    // For example, a service paused on another station's playlist gives
                    // canAutoPlay true, while one paused on this playlist gives false, so a paused
                    // track here is left for the user to resume.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSameAsService);
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay)
                            playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay)
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect the cache service is told which cache file is current and is asked to merge
        // in the station's own cache file, in that order.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.queueMerge(STATION_CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the metadata loader with the connection.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //This receiver receives broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles state, position, now-playing text and error broadcasts from the playback
            // service.
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays some other playlist, so another
            // station's playback never changes this screen.
            if (!isPlaylistPlaying())
                return;

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on an unknown or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While a track is being prepared the title is refreshed from the service, the
                    // pause button shows, blinking stops and the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing refreshes title, time and the progress poller, then shows the pause
                    // button and a steady time label.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the time label until another state
                    // arrives.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    // Stopped resets the seek bar, looking it up first since onStop drops the
                    // cached reference, and clears blinking.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop unless it already reads no_track, so
                        // that placeholder stays visible.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                //This changes formatting of the play/pause track list item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String posLabel = TimeFormatter.format(seekPosition);
                    setTimeText(posLabel);
                } else {
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    String posLabel = TimeFormatter.format(seekPosition);

                    setTimeText(posLabel);
                }

            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text arriving while the
                // service is stopped is replaced by "" unless the title already reads no_track,
                // for example "Song" after a stop leaves the title blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes the results of the playlist manager's load, expand and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;

                // Computed before the field is replaced: true when the service has no playlist or
                // plays the old one, meaning it should follow the new one.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat off and the shuffle mode from
                // preferences or the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands its result over through a static shared playlist; null means
                // there is nothing to swap in.
                newPlaylist = Radio77137_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service gets the list and current index first, then
                    // refreshList may auto-play from it, and only then is the result written back
                    // through savePlaylist.
                    applyLoadedPlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    if (isPlaying && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // If the service is still paused on this playlist, blinking resumes after the
                    // swap.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, the arrays are expanded instead, which later
                // answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as after a load but without savePlaylist, because expandPlaylist asks
                // the manager to save after expanding; the refresh progress is hidden whether or
                // not a playlist arrived.
                Playlist newPlaylist;

                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio77137_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshList();

                    if (isPlaying && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshOption();
            } else if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, since valueOf throws
                // otherwise; only ERROR_EXPANDING has an effect, hiding the refresh progress.
                String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Events
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position and reposts itself after 1000 ms for as long as the service
        // reports playing, so the poller stops on its own after a pause or stop; a position of -1
        // shows "0:00".
        public void run() {
            String str;

            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        str  = TimeFormatter.format(seekPosition);

                        setTimeText(str);
                    } else {
                        seekBar.setProgress(seekPosition);

                        setTimeText("0:00");
                    }

                    // Reposted on the seek bar when there is one, otherwise on the time label;
                    // onStop removes callbacks from both views.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        str  = TimeFormatter.format(seekPosition);

                        setTimeText(str);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles cache records with the playlist on a worker thread and returns Boolean true when
     * any record changed, so the list is redrawn; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Radio77137 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean res = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // then stays false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isConnected = NetworkState.isOnline();
                boolean isUnmetered = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in as the current item.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation from onStop is checked before each track, so a long
                        // playlist stops part way.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            boolean isItemPlaying = isPlaying && audioItem.isSameAs(currentItem);
                            String fromUri = audioItem.uri;

                            if (activity.cacheService.isRegistered(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // A flagged record is unflagged when offline or when its file is
                                // gone; for example, with no connection isValid is false, the flag
                                // is cleared and a redraw is requested.
                                if (cacheItem.flagged) {
                                    boolean isValid = isConnected && activity.cacheFileExists(cacheItem.fileName);

                                    if (!isValid) {
                                        activity.cacheService.setFlagged(fromUri, false);
                                        res = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = isConnected && activity.cacheFileExists(cacheItem.fileName);

                                    if (isValid) {
                                        activity.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    res = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                //Only download if the network is unmetered
                                if (isUnmetered && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaying || !isItemPlaying) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        res = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the live service state, whether or not it was registered above.
                            if (isPlaying && isItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    res = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    res = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and download checks run.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.cacheService.isRegistered(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                if (cacheItem.flagged) {
                                    boolean isValid = isConnected && activity.cacheFileExists(cacheItem.fileName);

                                    if (!isValid) {
                                        activity.cacheService.setFlagged(fromUri, false);
                                        res = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = isConnected && activity.cacheFileExists(cacheItem.fileName);

                                    if (isValid) {
                                        activity.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    res = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService == null) {
                }
            }

            return res;
        }

        protected final void onPostExecute(Object result) {
            // Cast back to the Boolean produced by doInBackground; the list is redrawn only if not
            // cancelled and something changed.
            boolean requiresRefresh = (Boolean)result;

            if (!isCancelled() && requiresRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled () { }
    }

    //endregion

    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and a file present at the
        // service's path for that name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Clears the task and pending item at once so onSaveInstanceState stops saving a lookup
        // that has finished; the dialog work is posted to the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing makes the next progress dialog be created
                    // anew.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String playerStatus;

                    // Compared by identity with TrackMetadata.empty(), so only real metadata fills
                    // the status section.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        String sep = separator;

                        // With a song title, the item title, a blank line and the song title are
                        // joined, e.g. "Station", two separators, then "Song"; otherwise the item
                        // title alone.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? audioItem.title + sep + sep + metadata.getSongTitle() : audioItem.title;

                        // Five lines joined by the system line separator: online or offline from
                        // status, current and unique listeners, peak, maximum, and bitrate.
                        playerStatus =
                                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        playerStatus = "";
                    }

                    trackInfoShoutcast = playerStatus;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String fromUri) {
        // True for a non-null URI that differs from the last failed stream, e.g. a stream that
        // just failed gives false until another stream fails or succeeds.
        boolean res = ((fromUri != null) && !fromUri.equals(lastBadHtml));

        return res;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads a content ad into the same layout that onCreate fills.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77137_activity_title);
    };

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    };

    /**
     * Gives "radio_event", the lower-case form of "Radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio" + "_event";

        return eventName.toLowerCase();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colour of -1 means resolve the primary colour from the toolbar theme attribute; if that
     * attribute is missing the previous colour stays.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        // The accent falls back to the toolbar colour and is then taken from the themed context,
        // with the toolbar colour passed as the second argument.
        toolbarAccentColor = this.toolbarColor;

        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.toolbarColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN draws the colour only where the icon is opaque, so the buttons keep their
            // shapes in the toolbar colour.
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTitle = (TextView)findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(this.toolbarColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    private static boolean enabledByDefault = true;

    /**
     * A swatch of -1 leaves the controls' background alone; the text colour is always passed on,
     * and -1 there makes applyToolbarTheme use the theme.
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextColor) {
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.toolbarSwatch);
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean res;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res = Settings.System.canWrite(this);
        } else res = true;

        return res;
    }

    /**
     * Keeps the request pending, then offers to open the system write-settings screen for this
     * package; onActivityResult continues from there, and the negative button or a cancel discards
     * the request.
     */
    private void handleSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    } break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Runs the ringtone step at once when storage write is granted and clears the request;
     * otherwise shows a rationale dialog or asks directly, using the permission type as the
     * request code so onRequestPermissionsResult can match it.
     */
    private void handleStoragePermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission((this), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (permissionType) {
                case PERMISSION_READ_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_READ_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_READ_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77137.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio77137.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; back or an
     * outside tap goes to onCancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77137_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Derives the age limit: 1000 ms, times 60, times 60, times 24, gives 86,400,000
                // ms.
                final long SECONDS = 1000;
                final long MINUTES = 60 * SECONDS;
                final long HOURS = 60 * MINUTES;
                final long maxAgeMillisecs = (24 * HOURS);

                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this activity's playlist; in every other case
        // the play button shows, so exactly one of them is visible when both exist.
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the local current index first, then takes the item from the adapter; with no
        // adapter or no item nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The play intent carries the row index; the service is started before binding so
                // playback keeps running after the activity unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the view makes refreshPlaybackUi reload the title from the service,
                // since it sets the title only while this reference is null.
                trackTitleView = null;

                // With no connection yet the same intent is used to bind, and onServiceConnected
                // refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view cannot be found, so the saved state still carries the text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int titleRes;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleRes);
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // telephony for the ringtone type only; any failure shows a toast and sends nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on a device without
                    // telephony.
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The ringtone service gets the item, the playlist folder and the type, and
                    // reports back through the ringtone receiver's broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showRefreshOption() {
        // Expands the refresh item to show progress now, or defers it through
        // startProgressWhenReady until the menu is created.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the deferred flag even without a menu, so a later menu creation does not show
        // progress.
        startProgressWhenReady = false;
    }

    private void refreshList() {
        // Creates the adapter on first use with this activity as all three listeners, otherwise
        // swaps in the current playlist, then restores the scroll position and consumes auto-play
        // under the same rule as onServiceConnected.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77137
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // Auto-play happens here only when the service is already bound; otherwise
        // onServiceConnected handles it.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One private preferences file holds the shuffle and repeat choices for this screen.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved name is matched against every ShuffleMode; a missing or unknown name falls
        // back to the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        for (Playlist.ShuffleMode m : Playlist.ShuffleMode.values()) {
            if (m.name().equals(savedMode)) mode = m;
        }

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

    private static Playlist.RepeatMode getRepeatModeDefault() {
        // Loaded and expanded playlists always start with repeat off through this value.
        return Playlist.RepeatMode.OFF;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on both the local and the service playlist, which may be one object, and
        // commits the choice synchronously before the optional toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes through the service setter as well as the local field, then is stored under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Keeps the current track of the service when it plays the same playlist
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist is newPlaylist here;
        // with a service playlist present, the service's current track is located in the new list
        // and its playback state copied before the hand-over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service plays a playlist that is a different one altogether, nothing is
                // handed over and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // If the service's index no longer points at its current item, that item is
                    // searched in the new list, first as an item and then by URI; e.g. a track
                    // moved from row 4 to row 2 is found at 2.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the state lets the rows show the right play or pause formatting.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, which then simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void restoreListIndex() {
        // Scrolls to the saved first row, 0 when nothing is saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, e.g. for an empty list, is stored as 0; the playback state and current
            // index are written with it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True only with a service whose playlist is the same as this activity's; most UI updates
        // and all broadcasts are gated on it.
        boolean isPlaying = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));

        return isPlaying;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // A phone type of NONE means no telephony; without a TelephonyManager the device is
        // assumed to have it.
        boolean res = true;

        TelephonyManager teleMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (teleMan != null) {
            int dataActivity = teleMan.getPhoneType();

            res = (dataActivity != TelephonyManager.PHONE_TYPE_NONE);
        }

        return res;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77137_activity_title);

        ImageButton button;

        // The controls stub is replaced by radio_controls; -1 is View.NO_ID, so the inflated root
        // keeps its own id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // On a new instance these fields are null, so each button is looked up and given this
        // activity as its listener.
        button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
        }
        if (button != null) {
            button.setOnClickListener(this);
            playButton = button;
        }

        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
        }
        if (button != null) {
            button.setOnClickListener(this);
            pauseButton = button;
        }

        button = stopButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.stop);
        }
        if (button != null) {
            button.setOnClickListener(this);
            stopButton = button;
        }

        // Fixed size lets the list skip relayout when only rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = StationNames.getDefaultIndex(this);
        }
        // Local copy: true also when a lookup was pending, so the playlist load below uses a zero
        // age while the info dialog is being rebuilt.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title before the service reconnects keeps the last text on screen
            // after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so recreation after rotation does not play the track
            // again.
            if (savedInstanceState == null)
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // While the manager is already loading or expanding, no new request is made; flags are
        // recomputed only on a fresh start and progress shows if it is expanding.
        if (!Radio77137_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77137_track_types
                    , R.array.Radio77137_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                boolean hasCurrentTrackInfo = this.showingTrackInfo || showingTrackInfo;

                long maxAgeMillisecs;

                // A normal start accepts a stored copy up to one day old, 86,400,000 ms; with
                // track info showing or pending, 0 is passed instead.
                if (!hasCurrentTrackInfo) {
                    final long SECONDS = 1000;
                    final long MINUTES = 60 * SECONDS;
                    final long HOURS = 60 * MINUTES;
                    final long DAYS = 24 * HOURS;

                    maxAgeMillisecs = (1 * DAYS);
                } else {
                    maxAgeMillisecs = 0;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                //Playlist is not expandable so we create a static playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = PLAYLIST_DIRECTORY + "/" + PLAYLIST_NAME;

                // The four arrays give file, title, description and type per track, combined by
                // index into one static playlist.
                expander = expander.addTracks(this,
                        R.array.Radio77137_track_files,
                        R.array.Radio77137_track_titles,
                        R.array.Radio77137_track_descriptions,
                        R.array.Radio77137_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClassName = this.getClass().getName();

                // The list shows at once; auto-play waits for the service unless it is already
                // bound.
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77137_track_types
                        , R.array.Radio77137_track_files
                );

                // Only a fresh start recomputes this; after recreation the saved value is kept.
                needRefreshAction = playlistExpandable;
            }

            if (Radio77137_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 resolves the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Group ids 1 to 4, with 6 for info, name the context actions; the cases 11 to 19 in
     * onContextItemSelected use literal group numbers.
     */
    static private final int MENU_GROUP_EDIT_RINGTONE = 1;
    static private final int MENU_GROUP_EDIT_RINGTONE_NOTIFICATION = 2;
    static private final int MENU_GROUP_EDIT_RINGTONE_ALARM = 3;
    static private final int MENU_GROUP_SHARE = 4;

    /**
     * Builds "title (album, artist, year)" from the parts that are present, for example title "T",
     * artist "A" and year "1977" give "T (A, 1977)". The URI is added when the item asks for it,
     * and an item without a title shares only its URI. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as "".
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (audioItem.isRemote()) {
                    // The title is never empty in this branch, so a remote item always gets a
                    // space between the title and its URI.
                    text = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String streamUrl = audioItem.uri;
                if ((streamUrl != null) && (streamUrl.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }

        if (text.length() > 0)
            text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds entries only for a valid index; each entry's item id is the row index and its
        // group the action. The info entry needs a non-null item, and the ringtone entry also
        // needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(MENU_GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    int res = R.string.audio_context_menu_title;
                    menu.setHeaderTitle(res);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_EDIT_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(MENU_GROUP_EDIT_RINGTONE_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(MENU_GROUP_EDIT_RINGTONE_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 skips every branch and goes to the base class; every branch reached
        // marks the item consumed even if it did nothing.
        int itemId = item.getItemId();

        boolean consumed = false;

        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Stored before showDialog because the progress dialog's
                            // onPrepareDialog starts the lookup for this item.
                            pendingTrackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    consumed = true;
                } break;

                // Download the track and play it once it is cached
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes keep the autoplay and load pending
                            // intents distinct, since PendingIntents differing only in extras
                            // would otherwise be treated as the same.
                            int requestCode = RequestCodes.next();
                            Playlist thisPlaylist = playlist;
                            String audioItemTitle = audioItem.title;

                            // The autoplay intent tells AudioService what to play once the file is
                            // cached: row, player type, playlist id, manager prefix, optional
                            // title, and a pending request to load PLAYLIST_FILENAME.
                            Intent pendingIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            pendingIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
                            pendingIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                pendingIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            pendingIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77137_PlaylistManager.getActionPrefix());
                            if ((audioItemTitle != null) && !audioItemTitle.isEmpty())
                                pendingIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", audioItemTitle);

                            Intent loadIntent = Radio77137_PlaylistManager.createLoadIntent(Radio77137.this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            pendingIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, pendingIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same URI, flag and autoplay intent starts
                                // it.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent service = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    service.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(service);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    consumed = true;
                } break;

                // Add the track to the cache
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is started by intent with
                            // autoplay off; with one, it is queued.
                            if (cacheService == null) {
                                Intent service = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);

                                startService(service);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }

                    consumed = true;
                } break;

                // Remove the track from the cache
                case 13: {
                    // Cancelling needs a bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    consumed = true;
                } break;

                // Play the track
                case 14:
                // Both groups play the row exactly as a tap does.
                case 15: {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    consumed = true;
                    break;
                }

                // Pause the track
                case 16: {
                    if (audioService != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service plays.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }

                    consumed = true;
                } break;

                // Stop the track
                case 17: {
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }

                    consumed = true;
                } break;

                // Remove the track from playback
                case 18: {
                    if (audioService != null) {
                        if ((playlist != null)) {
                            // The current track is stopped and its cached progress reset; any
                            // other row only has its progress reset when the cache service is
                            // bound, and the flag is reused to request the redraw in both cases.
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                isCurrentTrack = true;
                            }

                            if (isCurrentTrack) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    consumed = true;
                } break;

                // Delete the cached file
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes through the bound cache service, otherwise by a DELETE
                                // intent with the URI.
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent service = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);

                                startService(service);
                            }
                        }
                    }

                    consumed = true;
                } break;

                case MENU_GROUP_EDIT_RINGTONE: {
                    // Write-settings permission is checked first; the storage step runs directly
                    // only when settings can already be written, and otherwise follows
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        //Check for permissions to Android Marshmallow or from option menu
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_READ_STORAGE_RINGTONE, itemId);
                        } else {
                            handleSettingsPermission(PERMISSION_READ_STORAGE_RINGTONE, itemId);
                        }
                    }
                    consumed = true;
                } break;
                case MENU_GROUP_EDIT_RINGTONE_NOTIFICATION: {
                    if (notificationSoundEnabled) {
                        //Check for permissions to Android Marshmallow or from option menu
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_READ_STORAGE_NOTIFICATION, itemId);
                        } else {
                            handleSettingsPermission(PERMISSION_READ_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    consumed = true;
                } break;
                case MENU_GROUP_EDIT_RINGTONE_ALARM: {
                    if (alarmSoundEnabled) {
                        //Check for permissions to Android Marshmallow or from option menu
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_READ_STORAGE_ALARM, itemId);
                        } else {
                            handleSettingsPermission(PERMISSION_READ_STORAGE_ALARM, itemId);
                        }
                    }
                    consumed = true;
                } break;
                case MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                // An empty share text, possible when the item has neither title
                                // nor URI, falls back to the station name.
                                String text = buildShareText(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationNames.getName(this, appTitleRes));

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    consumed = true;
                }
                break;
            }
        }

        if (!consumed) {
            // Anything not handled above goes to the base class.
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup with interruption and drops the pending item; the service
        // reference is cleared here, while unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request creates and prepares it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title string.
                        title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider and a text view; an empty value hides
                    // all three, and the same pattern repeats for album, year, status and
                    // description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the description is laid out;
                            // e.g. a saved offset of 240 is restored once the text is tall enough
                            // to reach it.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem currentAudioItem = pendingTrackInfoItem;

                if (currentAudioItem != null) {
                    // A live stream that failed last time is not looked up again and shows
                    // title-only info; otherwise the stream listener records the outcome.
                    if (currentAudioItem.type.isLiveStream()) {
                        if (isNewHtml(currentAudioItem.uri)) {
                            pendingTrackInfoItem = currentAudioItem;

                            TrackInfoTask.Listener listener = new StreamInfoResultListener(currentAudioItem);
                            trackInfoTask = new ShoutcastInfoTask(listener);
                            ((ShoutcastInfoTask) trackInfoTask).execute(currentAudioItem.uri);
                        } else {
                            showTrackInfo(currentAudioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = currentAudioItem;

                        TrackInfoTask.Listener listener = new TrackInfoResultListener(currentAudioItem);

                        // Bundled assets are read through a file descriptor; an open failure
                        // clears the lookup and removes the progress dialog.
                        if (currentAudioItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);

                            try {
                                String fromUri = currentAudioItem.uri;

                                // Assets live under the playlist folder when one is set, for
                                // example folder "audio" and URI "a.mp3" open "audio/a.mp3". Without
                                // a playlist the URI is used as it is.
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    fromUri = playlist.folder + "/" + fromUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fromUri);
                                ((AssetInfoTask) trackInfoTask).execute(afd);
                            } catch(IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up by its URI.
                            trackInfoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) trackInfoTask).execute(currentAudioItem.uri);
                        }
                    }
                } else {
                    // Nothing to look up, e.g. the dialog was rebuilt without a saved item;
                    // removal is posted so it runs after the current show returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the stored playlist if younger than the given age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.LOAD", null, this, Radio77137_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.SAVE", null, this, Radio77137_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist must be shared before the SAVE intent starts, since the manager saves the
        // shared playlist.
        Radio77137_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar when visible; the refresh item is kept only
        // when needed, and deferred progress is shown now that the item exists.
        boolean showShareAction = shareMenuVisible;

        if (showShareAction) {
            MenuItem shareItem = null;

            if (shareItem == null) {
                shareItem = menu.findItem(R.id.share);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshOption();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position before expanding so the list comes back at the same
        // row.
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                consumed = true;

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Both shuffle branches leave consumed false, so the item is also passed to the base
            // class after the mode is set.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
            } break;

            // Repeat changes need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);

                    consumed = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);

                    consumed = true;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);

                    consumed = true;
                }
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                consumed = true;
            } break;

            case R.id.share: {
                String text = "";

                // With a loaded track the service's now-playing text is used, plus the URI for
                // remote items; otherwise the playlist's current item is described, and an empty
                // result falls back to the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    text = buildShareText(audioItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, appTitleRes));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");

                startActivity(sendIntent);

                consumed = true;
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
            } break;
        }

        if (!consumed)
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Saves the scroll row and playback state whenever the screen leaves the foreground.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live scroll view only while the info dialog is
                // showing; otherwise the previous value is saved.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    //If a ringtone request is pending, continue it now
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1 ) {
                        handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_READ_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_READ_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        //If we get here without setting the ringtone, then consume the pending request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
            // arrive.
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");

            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Uses the service kept from an earlier binding if there is one; a fresh binding refreshes
        // again in onServiceConnected.
        refreshPlaybackUi();
    }

    private void refreshPlaybackUi() {
        // Acts only while the service plays this playlist: sets the title when the view was
        // dropped, shows the position and schedules the poller when playing, then updates the
        // buttons.
        if ((audioService != null) && isPlaylistPlaying()) {
            boolean isLoaded = audioService.hasTrack();

            if (isLoaded) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value goes through TimeFormatter.
                String posLabel = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";

                setTimeText(posLabel);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1_000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio77137_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinds while a connection is still pending too, which releases the connection made
            // by bindService.
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Dropped so the next start and playTrack look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshOption();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat: {
                    // A missing playlist or mode counts as OFF, so the first tap turns on repeat
                    // of the current song.
                    Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                } break;

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                    }
                } break;

                case R.id.play:
                    //This is for starting playback from the button,
                    //and is different from playing a selected item
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts from the playlist's current index, or row 0 without a playlist.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    //This is for pausing playback from the button,
                    //and is different from playing a selected item
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.next: {
                    // isPlaylistPlaying being true guarantees audioService is set.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else if (playlist != null) {
                        //If not playing, skip to next
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;

                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else if (playlist != null) {
                        //If not playing, skip to previous
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;

                default:
                    break;
            }
        }
    }

    private void expandPlaylist() {
        // Shares an empty playlist shell with name, source, modes and owner, then passes the four
        // array resource ids so the manager fills it and saves it after expanding.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77137_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = PLAYLIST_DIRECTORY + "/" + PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName = this.getClass().getName();

        // Set before startService, since the manager expands the shared playlist.
        Radio77137_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77137_track_files
        );
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77137_track_titles
        );
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77137_track_descriptions
        );
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77137_track_types
        );
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshOption();
    }

    class TrackInfoResultListener implements TrackInfoTask.Listener {
        final AudioItem audioItem;

        TrackInfoResultListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackMetadata metadata) {
            // Forwards the result for an asset or remote file to showTrackInfo.
            showTrackInfo(audioItem, metadata);
        }

    }

    // Also remembers a stream whose status page could not be read
    class StreamInfoResultListener implements TrackInfoTask.Listener {
        final AudioItem audioItem;

        StreamInfoResultListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final TrackMetadata metadata) {
            // Null metadata records the stream's URI; any result clears it, so only the latest
            // failure is remembered; e.g. a failed stream followed by a working one leaves null.
            lastBadHtml = (metadata == null) ? audioItem.uri : null;

            showTrackInfo(audioItem, metadata);
        }
    }

}
