/*
 * Shows a playlist of radio tracks and its controls, and drives playback through a bound
 * AudioService. The playlist is either built in place from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio77122_PlaylistManager.
 * PlaylistManagerReceiver turns that manager's broadcasts back into the playlist field.
 * AudioServiceReceiver and the service connection keep the controls and the playlist in step with
 * the service. Showing dialog 3 starts a track info lookup in onPrepareDialog, and showTrackInfo
 * then fills the trackInfo fields and shows dialog 2. Setting a sound goes through a
 * write-settings and storage-permission round trip held in the pending fields.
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
 * Passed three times as listener to its own PlaylistAdapter in updateAdapter, so onClick,
 * onItemClick and onCreateItemContextMenu all run for views of this activity.
 */
public class Radio77122 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Menu group ids. onCreateItemContextMenu puts one of these in the group and the row position
     * in the item id, and onContextItemSelected switches on the group to choose the action.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_QUEUE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_ITEM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_CLEAR_RESUME_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    /**
     * Managed dialog ids for showDialog and removeDialog. 2 is the track info dialog filled in
     * onPrepareDialog, and 3 is the progress dialog whose onPrepareDialog starts the lookup task.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Permission request codes, one per kind of sound that can be set
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * -1 until onCreate resolves it through StationNames.getDefaultIndex.
     */
    int stationId = -1;
    /**
     * Request code for the system write-settings screen, which answers in onActivityResult. Codes
     * 1 to 3 arrive in onRequestPermissionsResult instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * The sound type (one of the three REQUEST_CODE values) and the playlist row of a ringtone
     * request that waits for a settings or permission answer; -1 in both means none. Each refusal,
     * cancel and finished request sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, with only its text changing per call.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB defaults. applyToolbarTheme overwrites the text colour unless it receives -1 and the
     * toolbar_theme attribute resolves to 0; in that case this value stays.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. It stays null until the
     * binding connects, so its uses check for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioServiceStarting is set just before bindService and audioServiceBound once the service
     * connects. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a binding that has not connected yet is still released.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Feature switches. Each one adds its context menu entry and guards the matching branch of
     * onContextItemSelected. showShareAction decides whether the toolbar share action is kept or
     * removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blink runnable applies on its next tick; it is flipped after every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it.
     * showTrackInfo and onPrepareDialog use it to move work from lookup callbacks onto that
     * thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Row index from the AutoPlayTrack extra, read only on first creation; -1 means none.
     * Whichever of updateAdapter and onServiceConnected first has both a playlist and a service
     * plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from the notification. It makes the same code play
     * row 0 when no autoPlayTrack is pending.
     */
    private boolean autoPlayOnStart;
    private boolean wasRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when refresh progress is requested before the options menu has created refreshMenuItem.
     * onCreateOptionsMenu replays it, and it is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action stays in the menu. It is true whenever the playlist is
     * expandable, and is set in onCreate or restored from the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private CacheSyncTask cacheTask;
    private CacheRequest cacheLoader;
    /**
     * The lookup started by onPrepareDialog for dialog 3, or null when none is running. Cancelling
     * the progress dialog and destroying the activity both cancel it, and showTrackInfo drops the
     * reference when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Root of dialog 2's content, set when onCreateDialog inflates it. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled. onPrepareDialog fills
     * the dialog only while it is true, and it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState,
     * reapplied by onPrepareDialog, and reset to 0 by showTrackInfo for each new result.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * Text for dialog 2, written by showTrackInfo and saved with the instance state.
     * onPrepareDialog hides a section's heading, line and text when its field is null or empty,
     * and shows track_has_no_title in place of an empty title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the lookup
     * ends or is cancelled. It is saved as GettingTrackInfo, and a restored non-null value makes
     * onCreate pass a max age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose Shoutcast lookup returned null; isNewHtml then skips the
     * lookup for that uri. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable queries it with the material name.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();

    /**
     * Builds the controls and the list, restores what onSaveInstanceState wrote, reads the
     * auto-play extras, and starts or waits for the playlist. Only the button and stub lookups are
     * null-guarded; recyclerView is used directly, so the layout must contain it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77122_activity_title);

        // radio_controls replaces the music_controls stub. With View.NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The fields are null on creation, so these lookups fill them. A layout without one of the
        // buttons simply gets no listener for it.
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

        // -1 marks a station not yet chosen; StationNames picks the default for this context.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean isGettingTrackInfo = false;
        // Keys must match those written in onSaveInstanceState, including LastBad7Html as spelled.
        // A restored GettingTrackInfo item means a lookup was pending when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while dialog 2 is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra counts only on first creation. A recreated activity gets -1, so it does
            // not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
        // While the manager is loading, the playlist arrives later through PLAYLIST_LOADED.
        // Otherwise an expandable playlist is requested from the saved file, and a fixed one is
        // built here from the resource arrays.
        if (!Radio77122_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77122_track_types, R.array.Radio77122_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age in ms: 1000 * 60 * 60 * 24 = 86,400,000, one day, the same figure
                // onRestart passes. 0 is sent instead while dialog 2 is showing or a lookup is
                // pending.
                long maxAge = (showingTrackInfo || isGettingTrackInfo) ? 0L : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // Built synchronously, so the list shows at once. Name, source, modes and owner
                // class match those in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio77122/radio_playlist_24";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Radio77122_track_files,
                        R.array.Radio77122_track_titles,
                        R.array.Radio77122_track_descriptions,
                        R.array.Radio77122_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle follows the stored preference when there is one, while repeat always
                // starts OFF.
                trackBuilder.shuffleMode = getPlaybackMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name used as ownerClassName matches the one given in expandPlaylist.
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // Only a fresh start recomputes these two flags; a recreated activity already restored
            // them from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77122_track_types, R.array.Radio77122_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh progress, or defers it until the menu exists.
            if (Radio77122_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the text colour from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the PlaylistAdapter once and afterwards only swaps its playlist, then scrolls to the
     * saved row. When both playlist and service are present it also settles any pending auto-play;
     * without a bound service the flags stay for onServiceConnected. Example: autoPlayTrack 2 with
     * the service stopped plays row 2 and sets autoPlayTrack to -1 and autoPlayOnStart to false.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio77122);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or is paused on a
                // different playlist. It never cuts into running playback, and it never resumes a
                // pause on this same playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so there is nothing to clear.
                return;
            }
            // Cleared after either branch, so a later adapter update cannot start playback again.
            autoPlayOnStart = false;
        }
    }

    /**
     * One preferences file, shared under the AudioActivity name, that holds PLAYLIST_MODE and
     * REPEAT_MODE. The list position uses the per-activity getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the stored preference first, then the activity's playlist, then the service, and
     * finally SEQUENTIAL. A stored name must be a ShuffleMode constant, because Enum.valueOf
     * throws for any other text.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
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
     * Scrolls to listIndex as written by saveListState, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is completely visible, along with
     * the playlist's playback state and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Binds AudioService and registers the three local receivers, each only if it is not already
     * present, then refreshes the controls. onStop undoes each step, so every start and stop pair
     * binds and registers once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceStarting) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            audioServiceStarting = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the value this class passes in intents and assigns to
            // audioService.playerType everywhere.
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts for AudioServiceReceiver. They come through
            // LocalBroadcastManager, so only senders inside this app's process reach it.
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results. LOADED and EXPANDED install a playlist, NOT_LOADED starts an
            // expansion, and ERROR can end the refresh progress.
            IntentFilter intentFilter = new IntentFilter(
                    "com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cacheTask, unbinds
     * the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio77122_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // progressUpdater may be posted on either view, so both queues are cleared.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Nulling trackTitleView makes the next updatePlaybackUi set the title again, since it
        // does so only while the reference is null. seekBar is looked up again when it is needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * For an expandable playlist, acts on what the manager last reported. EXPANDED runs
     * expandPlaylist again, SAVED reloads with a one-day max age, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77122_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The row position is saved here rather than in onStop, so it is stored each time the activity
     * leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        wasRetained = false;
    }

    /**
     * Cancels a pending lookup and drops the item and the service reference before the superclass
     * tears down.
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
     * Mirrors the keys that onCreate reads. GettingTrackInfo is written only while a lookup is
     * pending, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is taken only while dialog 2 is showing. Otherwise
        // TrackInfoScrollY is not written and restores as 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Trims the inflated menu. The share action is pinned to the toolbar or removed, and refresh
     * is kept only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here so showRefreshProgress can expand it, and progress
        // requested earlier is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the toolbar actions and passes anything left unhandled to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text is chosen in order: the service's now-playing text when it is neither
            // empty nor no_track, followed by a space and the uri of a remote item; else
            // buildListeningText of the playlist's current item; else listening_to with the
            // station name. Example: now playing Song on a remote item with uri U gives
            // listening_to for Song, a space, then U.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = buildListeningText(currentItem);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before the playlist is rebuilt, so updateAdapter can scroll
            // back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A barColor of -1 leaves the control bar background alone. Either way, the text and icon
     * colours are applied again.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int restingTextIconColor) {
        LinearLayout layout;
        if (barColor != -1) {
            toolbarColor = barColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(restingTextIconColor);
    }

    /**
     * With -1, the text colour becomes the primary colour of the toolbar_theme context; any other
     * value is used as given. The icon colour is then the theme's accent, with the text colour as
     * fallback. Play, pause and stop are tinted, and title and time coloured, with the text
     * colour.
     */
    private void applyToolbarTheme(int restingTextIconColor) {
        int toolbarThemeId;
        if (restingTextIconColor == -1) {
            toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
                restingTextIconColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                toolbarTextColor = restingTextIconColor;
            }
        } else {
            toolbarTextColor = restingTextIconColor;
        }
        toolbarIconColor = toolbarTextColor;
        toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
            toolbarIconColor = ThemeUtils.getAccentColor(toolbarTheme, toolbarTextColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77122_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Back from the write-settings screen. Access is checked again with canWriteSettings rather
     * than from resultCode. If it was granted and a request is still pending, the storage
     * permission step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions, so each maps to its
     * RingtoneManager type. An empty grant array, as for an interrupted request, counts as
     * refused. The pending request is cleared on every path, the default one included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result is true. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package; the answer comes back in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     * The negative button, any other button and cancel all clear the pending request.
     */
    private void showWriteSettingsDialog(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Called once per id until removeDialog discards the dialog; onPrepareDialog then fills it on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach into this
                // view later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo. That flag is saved with the instance
                // state and gates the filling in onPrepareDialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds it afresh. With no task running, a cancel does nothing further here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Runs before each showDialog display. For dialog 2 it copies the trackInfo fields into the
     * views. For dialog 3 it starts the lookup for trackInfoItem, so showing dialog 3 is what
     * begins a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Each of the five sections below follows one rule. A non-empty field makes the
                // heading, divider line and text visible with that text, and a null or empty field
                // hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackTitle = trackInfoTitle;
                        if (trackTitle == null || trackTitle.length() <= 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackTitle);
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied only in this branch, that is
                            // only when a description exists. post defers the scroll until the
                            // view has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Final local copy for the anonymous listeners; showTrackInfo clears the field
                // itself later.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams use ShoutcastInfoTask unless isNewHtml rejects the uri as the
                    // last failed one. In that case the dialog appears at once with empty
                    // metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // A failed query (null) marks this uri, so the next request
                                    // for it skips the lookup.
                                    if (metadata == null) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            // execute receives a one-element array holding the stream uri.
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // Assets are opened as file descriptors; StreamInfoTask reads any other
                        // item from its uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Example: folder music and uri a.mp3 open music/a.mp3. A null or
                                // empty folder opens the uri as given.
                                String folder = audioItem.uri;
                                String trackFolder = playlist != null ? playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder)) {
                                    folder = trackFolder + "/" + folder;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(folder);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem,
                                                    TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No item to look up. The dialog is removed on a later handler turn, after the
                    // current showDialog has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

            default:
                break;
        }
    }

    /**
     * Returns false for a null uri or for the uri held in lastBadHtml, and true otherwise.
     * Example: after a failed lookup for uri U, a second request for U sends no query.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Called from lookup callbacks. It drops the task and item at once and posts the UI work to
     * the handler. The posted part closes dialog 3, rebuilds every trackInfo field and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // Null or empty metadata gives the item title alone and no Shoutcast section.
                    // Otherwise a non-empty song title follows two line separators: Station and
                    // Song give Station, a blank line, then Song.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online when status is not 0 and offline otherwise, then
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcastText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always emptied on this path, so dialog 2 then
                    // shows at most the title, the Shoutcast text and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, and stores its name as PLAYLIST_MODE for getPlaybackMode. A toast appears only
     * for non-empty text; the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Sets the service through its setter and the activity's playlist directly, and stores
     * REPEAT_MODE. PlaylistManagerReceiver sets OFF on each playlist it installs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Looks the view up lazily and tolerates a layout without it.
     */
    private void setTimeText(String str) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(str);
        }
    }

    /**
     * Selects row index. With a service present, it then gives the service this playlist and sends
     * the PLAY action with the index. The item comes from the adapter, and a null item sends
     * nothing. A lost binding is restored with the same intent; otherwise the controls are
     * refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                audioIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                startService(audioIntent);
                // Clearing the view reference makes updatePlaybackUi show the new now-playing
                // text.
                trackTitleView = null;
                if (!audioServiceBound) {
                    audioServiceStarting = true;
                    bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when there is no title view.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any deferred request, so a later menu creation will not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is taken from the service only
     * while trackTitleView is null, and position -1 shows 0:00. While playing, progressUpdater is
     * posted to run in 1000 ms, after which it reschedules itself.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int trackPosition = audioService.getPosition();
                String time = "0:00";
                if (trackPosition != -1) {
                    time = TimeFormatter.format(trackPosition);
                }
                setTimeText(time);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private static void setPlaylistInService(Radio77122 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = activity.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the activity's current one, newPlaylist keeps
                // its own index. Otherwise a service on an unrelated playlist is left alone. For
                // the same playlist the current index carries over: the service's index if it
                // still points at the service's current item, else that item's position in
                // newPlaylist, by item and then by uri. Example: index 4 holds A while B plays and
                // B is at 7, so row 7 becomes current.
                if (!svcPlaylist.matches(activity.playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is installed.
                newPlaylist.playbackState = activity.audioService.getState();
            }
            // Also reached when the service has no playlist yet; only the unrelated-playlist case
            // returns early.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * The item id is the row position and the group id is the action. Track info is offered only
     * for a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type except NONE
     * does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateItemContextMenu. -1 means no row and goes
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // trackInfoItem must be set before showDialog, because onPrepareDialog for dialog
                // 3 starts the lookup from it and closes the dialog when it is null.
                case CONTEXT_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // A two-step request: write-settings access first, then the storage permission in
                // setRingtoneWithPermission, whose request code is the sound type.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_RINGTONE, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Shares buildListeningText of the row, or the station name when that text is
                // empty. A null item or a missing playlist shows an error Toast instead.
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildListeningText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case CONTEXT_GROUP_QUEUE:
                    // Download the item, then let the cache service start playback when it is ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own fresh request code. PendingIntent
                            // matching ignores extras, so with flags 0 a reused code would return
                            // an earlier intent that still carries its old track index.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio77122_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio77122_PlaylistManager.createLoadIntent(this,
                                    "Radio77122_playlist.json");
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly. Otherwise the DOWNLOAD
                                // action starts the service with autoplay on and the play
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay. intent stays null when the cache service
                // handles it directly or the item is not downloadable.
                case CONTEXT_GROUP_DOWNLOAD:
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                            false);
                                }
                            }
                        }
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_GROUP_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_ITEM:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row the service is playing from this playlist.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Resets the saved resume position to 0, stopping playback first when this is the
                // current row. Without a cache service only that stop happens, and the rows are
                // still redrawn.
                case CONTEXT_GROUP_CLEAR_RESUME_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, either directly or by starting the cache service with
                // DELETE.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;

                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its guard skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop reach the service through
     * startService intents.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Starts at the playlist's current index; 0 is used only when there is no
                    // playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (view.getId() == R.id.prev) {
                // Previous and next go to the service when it holds this playlist. Otherwise only
                // the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
                // naming the new state.
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                int resId;
                if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playbackMode = Playlist.ShuffleMode.SHUFFLE;
                    resId = R.string.audio_shuffle_is_on;
                } else {
                    playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
                    resId = R.string.audio_shuffle_is_off;
                }
                setShuffleMode(playbackMode, getString(resId));
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * ringtoneType is one of the three REQUEST_CODE values and doubles as the permission request
     * code, so onRequestPermissionsResult can recover the sound type from it. If storage
     * permission is already granted, the sound is set at once and the pending request cleared.
     * Otherwise a rationale dialog or the system request follows.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType as it stands when the button is
                                // clicked.
                                ActivityCompat.requestPermissions(Radio77122.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case REQUEST_CODE_RINGTONE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, an item is at trackIndex, it is not
     * a live stream, and a ringtone also needs telephony. SetRingtoneService then gets the item,
     * the playlist folder and the RingtoneManager type. Each failed check shows its own Toast.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String soundTypeName = getSoundTypeName(ringtoneType);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR. Name and ownerClassName match
        // the ones onCreate uses.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77122.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77122_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio77122/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        // The template playlist goes to the manager through its static setter before startService.
        // savePlaylist uses the same channel, and the receivers read it back with
        // getCurrentPlaylist.
        Radio77122_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77122_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77122_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77122_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77122_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
                "Radio77122_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist over the same static channel and asks the manager to write it to
     * Radio77122_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77122.PlaylistManager.action.SAVE", null,
                this, Radio77122_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77122_playlist.json");
        Radio77122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager for the saved file with the given max age. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77122.PlaylistManager.action.LOAD", null,
                this, Radio77122_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77122_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both result actions are matched, and neither one changes any state.
     */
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
     * Installs each playlist the manager finishes loading or expanding, and ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSamePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist and false when there is no
                // service.
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Each installed playlist starts with repeat OFF and the stored or inherited
                // shuffle mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio77122_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(Radio77122.this, playlist);
                    updateAdapter();
                    // A loaded playlist is written back at once. An expanded one is not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist stops the blink, so the time text stays
                    // steady.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                newPlaylist = Radio77122_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(Radio77122.this, playlist);
                    updateAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio77122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String str = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (str != null) {
                    // The STATUS extra must name a PlaylistStatus constant, as valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(str);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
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
     * Ignores every broadcast unless the bound service holds this playlist. Otherwise it maps
     * state, position, now-playing text and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, null included.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing and Playing show pause and blink the time. Paused stops the blink.
                    // Stopped resets the bar and time, blinks, and clears a title that is not
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change, including states without a case.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: with the service stopped and the title
                // showing a track name, any new text is replaced by an empty string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean stopped = audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped;
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls and reconciles the playlists. A
     * service without tracks gets this playlist, and one holding the same playlist has its object
     * adopted, so both share one state. Pending auto-play runs here at most once; with no playlist
     * yet it waits for updateAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }

            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }
                // Auto-play requested before the service was bound is handled here, once, and both
                // flags are then cleared. It never cuts into running playback.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at audio_cache.dat and asked to merge
     * Radio77122_cache.dat. A disconnect clears the flag and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Brings the cached state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Radio77122 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist, stopping early if cancelled, and returns whether any cache entry
         * changed. A flagged entry whose file is gone is unflagged. A DOWNLOADED entry is flagged
         * when its file exists and reset to NONE otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                int index;
                boolean fileExists;
                boolean wifi = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService == null) {
                    int total = activity.playlist.size();
                    index = 0;
                    while (index < total && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean shouldSave = false;
                                if (cacheItem.flagged) {
                                    fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        shouldSave = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    shouldSave = true;
                                }
                                if (shouldSave) {
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // With a service, queued items are queued again when downloads are allowed.
                    // PLAYING or STREAMING entries that are not the service's current item become
                    // STOPPED, and the current item mirrors the service state.
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another playlist, isCurrent is only ever used
                    // together with isSame, so no row counts as current.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    index = 0;
                    while (index < total && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            boolean shouldSave = false;
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        shouldSave = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    shouldSave = true;
                                }
                                CacheItem.CacheState percentage = cacheItem.state;
                                if (canDownload && percentage == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (percentage == CacheItem.CacheState.PLAYING || percentage == CacheItem.CacheState.STREAMING) {
                                    if (!isSame || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        shouldSave = true;
                                    }
                                }
                                if (shouldSave) {
                                    changed = true;
                                }
                            }
                            // Streaming, playing and paused map to their cache states. Any other
                            // service state leaves the entry as it is and counts as no change.
                            if (isSame && isCurrent) {
                                shouldSave = true;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    shouldSave = false;
                                }
                                if (shouldSave) {
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Redraws the rows on the UI thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Toggles the elapsed-time text on and off
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored visibility and then flips it, so visible and invisible
            // alternate.
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and the time text, and reposts itself 1000 ms
     * later while the service plays; once playback stops, the chain ends. It is posted on the seek
     * bar if present, else on the time view, and onStop removes it from both. Position -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    String time = "0:00";
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        time = TimeFormatter.format(trackPosition);
                    } else {
                        seekBar.setProgress(trackPosition);
                    }
                    setTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int trackPosition = audioService.getPosition();
                    String time = "0:00";
                    if (trackPosition != -1) {
                        time = TimeFormatter.format(trackPosition);
                    }
                    setTimeText(time);
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String buildListeningText(AudioItem audioItem) {
        // Example: title "Song", artist "Art" and year "Yr" give "Song (Art, Yr)", then a space
        // and the uri if there is one. Without a title only the uri is used. The result goes
        // through R.string.listening_to; with neither title nor uri it is an empty string.
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String itemArtist = audioItem.artist;
                String album = audioItem.album;
                String itemYear = audioItem.year;
                boolean artist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean year = itemYear != null && itemYear.length() > 0;
                // Bracket parts are joined with commas in the order artist, album, year, and empty
                // ones are skipped. Album Al and year Y alone give Song (Al, Y), and year alone
                // gives Song (Y). The uri is appended only for a remote item.
                if (artist || hasAlbum || year) {
                    text += " (";
                    if (artist) {
                        text += itemArtist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (year) {
                            text += ", ";
                            text += itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (year) {
                                text += ", ";
                                text += itemYear;
                            }
                        } else if (year) {
                            text += itemYear;
                        }
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = "";
                String str = audioItem.uri;
                if (str != null) {
                    if (str.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ThemeHelper with the material name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
