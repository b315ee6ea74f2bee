/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives a
 * bound AudioService by sending it start-service intents. The playlist is either built at once
 * from four resource arrays or, when those arrays call for expansion, loaded or expanded by
 * Radio252479_PlaylistManager, which returns it through a static slot and a local broadcast.
 * onStart binds the service and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so every service callback and broadcast arrives between those two
 * calls. Shuffle and repeat modes persist in shared preferences, and each row's context menu
 * starts track info lookups, cache downloads or a permission-gated set-as-sound flow.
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

public class Radio252479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Returned as the analytics activity type, and lowercased by analyticsEventName into
	 * "radio_event".
	 */
	private static final String ACTIVITY_TYPE = "Radio";   // or "Genres" or "Radio"

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();


    /* package */
    int stationId = -1;

    /**
     * The list this screen shows. It stays null until onCreate builds it or a manager broadcast
     * delivers it, and onServiceConnected may swap in the service's own instance so that both
     * sides share one current index.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    /**
     * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none. It is consumed the first time the service is known, whether or not the track was
     * actually played.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    /**
     * True between onServiceConnected and unbinding. serviceBinding marks a bindService call still
     * waiting for its connection, so onStart never binds twice, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /* package */
    boolean showingTrackInfo;
    /**
     * Set while the framework retains a non-configuration instance, and cleared again on every
     * pause.
     */
    private boolean retaining;
    /**
     * True only for a fresh launch that did not come from a notification; the first chance to play
     * starts track 0 and then clears it.
     */
    private boolean autoPlay;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; it is set only for
     * playlists that need expansion and is kept across recreation.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Feature flags read by onCreateItemContextMenu and onContextItemSelected; a false flag hides
     * the menu entry and also turns its handler into a no-op.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Remembers a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found; it is also saved across recreation.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshItem;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. onCreate
     * restores it, and the receivers compare it with the no_track string before blanking the
     * title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrent;

    private Toast toast = null;

    private CacheSyncTask cacheSyncTask;

    /**
     * Tint for the controls and their text until applyTheme replaces it; accentColor starts from
     * the same value.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = textColor;
    private int toolbarColor;
    private boolean blinkVisible = false;
    /**
     * Main-thread handler that the track info code posts its dialog changes to.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Which sound type and which track wait on a permission or settings result. Both fields return
     * to their -1 sentinels together once a flow ends.
     */
    private int pendingRequestType = -1;
    private static final int REQUEST_TYPE_NONE = -1;
    private int pendingTrackIndex = -1;
    private static final int NO_PENDING_TRACK = -1;


    /**
     * These codes double as the requestPermissions request code, so onRequestPermissionsResult can
     * switch on them to pick the RingtoneManager type; they must stay distinct from each other and
     * from the settings request code.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Milliseconds between position polls while a track plays.
     */
    private static final int REFRESH_PROGRESS_DELAY = 1000;


    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity getPreferences file that saveScroll writes.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Precedence: the stored PLAYLIST_MODE, then this screen's playlist, then the service's, then
     * SEQUENTIAL. A stored value must be a ShuffleMode constant name, as Enum.valueOf throws
     * IllegalArgumentException otherwise. Example: nothing stored, playlist null and no service
     * gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            String storedMode = preferences.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to this playlist and to the service's playlist, which may be the same
     * object, then persists it so currentShuffleMode returns it next time. The toast shows only
     * for a non-empty message, so menu selections, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String itemName = "PLAYLIST_MODE";
                String itemValue = shuffleMode.name();
                editor.putString(itemName, itemValue);
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes through the service's setter but straight into the playlist's field;
     * persistence and the toast rule match setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. With the service bound it also handles a pending auto-play;
     * without the service the request waits for onServiceConnected. Example: autoPlayTrack 2 with
     * the service stopped plays track 2 and resets autoPlayTrack to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as the adapter's context, click listener and context menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio252479));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        if (playlist != null) {
            if (audioService != null) {
                // An explicit track from the intent wins over plain auto-play, and it is cleared
                // even when the condition below blocks playback.
                if (autoPlayTrack >= 0) {
                    boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Playback starts only when nothing is playing, or when the service is paused
                    // on another list; a paused track of this list, or any running playback, is
                    // left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlay) {
                    boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    // No auto-play request: return before the flag reset, which would change
                    // nothing here.
                    return;
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Selects the index, fetches the item through the adapter, so recyclerView must already hold
     * one, and hands this playlist to the service before starting it with the play action and the
     * index. startService keeps playback going independently of the binding; without an item or a
     * service nothing happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view lets syncPlaybackUi write the new now-playing
                // text, because it sets the title only when that view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    // Not bound yet: bind with the same intent and let onServiceConnected refresh
                    // the controls.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer stays true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Looks the view up once and caches it; statusText is stored even when no view is found.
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

    private void setTimeText(String s) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(s);
        }
    }

    private void resetTrackProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Needs timeCurrent to have been looked up already; the view is forced visible here and the
     * blink runnable then alternates it.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * True only when the service is bound and plays this screen's playlist by isSameAs; the
     * receivers and controls use it so that another screen's playback leaves this UI alone.
     */
    private boolean isOwnPlaylistActive() {
        boolean isOwnPlaylistActive =
                (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isOwnPlaylistActive;
    }

    /**
     * Refreshes title, time and buttons from the service, but only for this screen's playlist. A
     * position of -1 shows "0:00", and while playing the first progress poll is posted for 1000 ms
     * later, after which progressUpdater reposts itself.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isOwnPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionString = "0:00";
                if (position != -1) {
                    positionString = TimeFormatter.format(position);
                }
                setTimeText(positionString);
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.postDelayed(progressUpdater, REFRESH_PROGRESS_DELAY);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service list matches this screen's current one, only the playback state
                // is copied across. Otherwise a service list that is not the same as newPlaylist
                // makes the method return without handing anything over, leaving the service on
                // another screen's list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the new list is searched by item, then by uri. Example: the
                    // service plays an item stored at index 4 and the reload inserted one entry
                    // before it, so indexOf gives 5 and 5 becomes current.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so the rows can reflect the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or for a null or empty path; otherwise the cache service
     * maps the path to a file and the file is checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it must be
     * set before startService; the manager writes it to the JSON file named in the extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio252479.PlaylistManager.action.SAVE", null, this, Radio252479_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252479_playlist.json");
        Radio252479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lowercases the activity type: "Radio" gives "radio_event".
     */
    private static String analyticsEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the screen in a fixed order: local broadcast manager (onStart needs it), the controls
     * stub, the buttons inside it, then the list. Saved state restores the dialog and refresh
     * flags, and the playlist is then either loaded, built from resources, or left to a manager
     * job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252479_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // The controls layout replaces the stub; NO_ID keeps whatever id its root declares,
            // and a failed inflate hides the stub.
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated; each one routes its clicks to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the list that adapter changes never alter its own dimensions, so it can
        // skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // A saved pendingItem means a track info lookup was running, so onPrepareDialog restarts
        // it when the progress dialog is restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = ((savedInstanceState == null) && !fromNotification);

        // Nothing running in the manager: choose between a load and a direct build. Otherwise a
        // load or expansion is already under way and its broadcast will deliver the playlist.
        if (!Radio252479_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252479_track_types, R.array.Radio252479_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // A max age of 0 while the info dialog is showing or loading, otherwise 86400000
                // ms, which is 24 hours.
                long playlistMaxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
                loadPlaylist(playlistMaxAge);
            }
            else {
                // No expansion needed: the list is built synchronously from the four arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252479/radio_playlist_73";

                expander = expander.addTracks(this, R.array.Radio252479_track_files, R.array.Radio252479_track_titles, R.array.Radio252479_track_descriptions, R.array.Radio252479_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A fresh start during a running manager job: recompute the flags that saved state
            // would otherwise supply; only an expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252479_track_types, R.array.Radio252479_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio252479_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
		
		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the color from the toolbar theme.
        applyTheme(-1);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the delayed ad load arrives.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches on the clicked view's id. Play re-hands this playlist to the service and plays
     * its current index, or 0 without a playlist; pause and stop only send the matching service
     * action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Active list: the service steps back; otherwise only the local selection moves
                // and the rows redraw, with a toast when there is no playlist at all.
                if (isOwnPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isOwnPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as shuffled, so the toggle always returns
                // to SEQUENTIAL from it.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Example: OFF becomes ONE_TRACK with the repeating_current_song toast, then
                // ALL_TRACKS, and a third tap returns to OFF; a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Encodes the action as the group id and the track index as the item id, which
     * onContextItemSelected decodes. An invalid index adds nothing; the info entry (group 6) needs
     * a non-null item, and groups 1 to 4 follow their feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // "Set as ringtone" is hidden on some phones.
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action, the same encoding as in
     * onCreateItemContextMenu. An id of -1 goes to super. Every handled group returns true, even when
     * its feature flag turned it into a no-op.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int trackIndex = itemId;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // From API 23 setting a system sound needs the user's write-settings
                        // grant; without it requestWriteSettings opens the settings page and
                        // onActivityResult resumes through requestStorageAndSet. Groups 2 and 3
                        // take the same path with their own request codes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(REQUEST_SET_RINGTONE, trackIndex);
                            } else {
                                requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                            }
                        } else {
                            requestStorageAndSet(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                            } else {
                                requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                            }
                        } else {
                            requestStorageAndSet(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(REQUEST_SET_ALARM_SOUND, trackIndex);
                            } else {
                                requestWriteSettings(REQUEST_SET_ALARM_SOUND, trackIndex);
                            }
                        } else {
                            requestStorageAndSet(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = nowPlayingText(audioItem);
                                // nowPlayingText already wraps the text in listening_to; only an
                                // empty result falls back to the station name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the lookup for this stored item.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download then play: the play intent becomes a PendingIntent that the cache
                // service fires when the file is ready, carrying the playlist id, manager prefix,
                // title and a second PendingIntent that reloads the saved playlist. Live streams
                // and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Android matches PendingIntents without comparing extras, so a fresh
                            // request code keeps one track's play intent from being reused for
                            // another track.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String s = audioItem.title;
                            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio252479_PlaylistManager.actionPrefix());
                            if (s != null && !s.isEmpty()) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", s);
                            }
                            // Lets the service load the playlist before playing the cached track.
                            Intent loadIntent = Radio252479_PlaylistManager.createLoadIntent(this, "Radio252479_playlist.json");
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the call directly; otherwise the
                                // same uri and autoplay intent go to the cache service inside a
                                // DOWNLOAD start intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without playback, through the same two routes as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the chosen row is the current track of the list the service
                // plays; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Rewinds saved progress: the current track of the active list is also
                    // stopped, while any other row only has its cached progress zeroed, which
                    // needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy directly, or through a DELETE start intent when the
                    // cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Non-null only between registration in onStart and unregistration in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager broadcastManager;

    /**
     * Updates the controls from the audio service's broadcasts, ignoring every one while another
     * screen's playlist is active. Any state change also redraws the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isOwnPlaylistActive()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf rejects any
                // other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the now-playing title, and blinks the
                    // time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play, blinks, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        resetTrackProgress();
                        updatePlayButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    // Paused stops the blinker, leaving the time view however the last tick set
                    // it.
                    case Paused:
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: stopped, statusText "Song A" and incoming "Song B" give a blank title;
                // when statusText is the no_track string, "Song B" is shown. Empty or missing text
                // always becomes no_track.
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a null message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the current shuffle mode, pass it to the service and refill the list; LOADED
     * also saves it and refreshes the controls. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or plays
                // the one this screen showed, so the new list is handed to it below.
                boolean wasPlayingWhenReloading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio252479_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (wasPlayingWhenReloading) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    syncPlaybackUi();
                    if (audioService != null && isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingWhenReloading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio252479_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlayingWhenReloading) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            }
            else if ("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; only ERROR_EXPANDING needs action
                // here, stopping the spinner.
                String error = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(error);
                    switch (errorCode) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Seeds the manager's static slot with a playlist holding name, source, modes and owner but no
     * tracks added here, then passes the four resource array ids for the manager to expand into
     * it. SAVE_AFTER_EXPANDING has the result written to the JSON file; the reply is
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio252479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252479_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252479/radio_playlist_73";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio252479_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252479_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252479_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252479_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252479_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252479_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to read the JSON file, passing maxAgeMillis along; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio252479.PlaylistManager.action.LOAD", null, this, Radio252479_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252479_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Builds a share line from the item's fields. A title with artist "A" and year "1977" but no
	 * album gives "Title (A, 1977)", and the url follows after a space when the item has one.
	 * Without a title, only the url is used. A non-empty result is passed through the listening_to
	 * format; with neither title nor url the result is empty.
	 */
	private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // An album without artist gives "Title (Album, 1977)"; a year alone gives "Title
                // (1977)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                // Only items reporting isRemote get their uri appended.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
        }
        if (nowPlayingText.length() == 0) {
            return nowPlayingText;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(id);
    }

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252479_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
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
	 * -1 means no swatch color: the control strip keeps its background while the text color is
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
    		this.toolbarColor = color;
    		
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
    		}
		}
        applyTheme(textColor);
    }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * The share item is pinned as an action with an icon or removed; the refresh item is kept only
     * when needRefresh, and a spinner requested before the menu existed starts now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /* package */ void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /* package */ void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so no stale request replays later.
        refreshProgressPending = false;
    }

    /**
     * A false selected sends the item on to super as well, which happens for both shuffle items,
     * the repeat items without a playlist, and unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        Intent shareIntent = null;

		switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
				break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
				break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    selected = false;
                }
                break;

            case R.id.share:
                // Share text prefers the service's current track: listening_to over its title
                // unless empty or no_track, then the uri of a remote item after a space. Without a
                // service track the playlist's current item goes through nowPlayingText; any empty
                // result falls back to the station name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;


            case R.id.refresh:
                // Saves the scroll position first, so refreshList can restore it when the expanded
                // list arrives.
                saveScroll();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only ever shows a toast.
                Toast.makeText(Radio252479.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                selected = false;
       }

        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are written on every pause.
        saveScroll();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each run flips the time view: with blinkVisible false the view is hidden, and the next run
     * shows it again.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms for as long as the service
     * reports playing; syncPlaybackUi posts the first run and onStop removes it from both views. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_PROGRESS_DELAY);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, REFRESH_PROGRESS_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Binds with a START intent unless a bind is done or pending, and registers each receiver only
     * when onStop has cleared it. syncPlaybackUi may find no service on the first start;
     * onServiceConnected repeats it then.
     */
    @Override
    public void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Only expandable playlists react: a saved EXPANDED status re-expands, SAVED reloads with a
     * 24-hour max age, and any other status does nothing beyond the ad refresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252479_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keys mirror the reads in onCreate, so renaming one side loses that value on recreation.
     * The dialog's scroll offset is read only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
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
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases everything onStart set up. The cached seek bar and title view are dropped so the
	 * next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio252479_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
		
		if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called, so unbinding is needed.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference before the activity goes.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The binder exposes the service through serviceRef; once connected, the cache service gets
     * its current file and a merge of this screen's cache file is queued. A disconnect clears
     * cacheBound and cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio252479_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Refreshes the controls, then reconciles playlists: a service with no list or an empty one
     * gets this one, a service holding the same list lends its instance so both share one current
     * index, and a service on another list keeps it. A pending auto-play then runs as in
     * refreshList, and both auto-play fields are cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Computed after any handover, so if the service just received this list a paused
                // state no longer allows auto-play. Example: service stopped with an empty list
                // and autoPlay true, so track 0 starts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Dialog ids for showDialog: one shows the track info, the other an indeterminate progress
     * dialog while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog inflates trackInfoView once and keeps it for onPrepareDialog and
     * onSaveInstanceState; closing it by OK or cancel clears showingTrackInfo. Cancelling the
     * progress dialog cancels the lookup and drops the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio252479.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio252479.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(Radio252479.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Need the following line to hide the progress dialog immediately.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Stores the first fully visible row, 0 when none is, in the per-activity preferences, along
     * with the playlist's playback state and current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * A missing key scrolls to the top.
     */
    private void restoreScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Pending description.
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled by the progress dialog and in onDestroy, and cleared once
     * results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup returned no data; restored from saved state.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    /**
     * Values the info dialog shows; filled by setTrackInfo and saved and restored with the
     * activity.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, applied after layout when a description is shown.
     */
    int trackInfoScrollY;

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The info dialog is refilled only while showingTrackInfo holds; preparing the progress dialog
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Every group below follows one rule: heading, divider and text become
                        // visible for a non-empty value and GONE otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // content.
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the stream query for a url that failed last time.
                        boolean isDifferent = isDifferentFromLastBad(item.uri);
                        if (isDifferent) {
                            pendingItem = item;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata info) {
                                    // A null result records this uri as failed and still opens the
                                    // dialog, with empty metadata.
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                        info = TrackMetadata.empty();
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            showTrackInfo(item, info != null ? info : TrackMetadata.empty());
                        }
                    };
                    // Assets are opened relative to the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri as is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskHandler);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe) {
                            // An unreadable asset clears the lookup state and, on the handler,
                            // closes the progress dialog with an error toast.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other item is looked up by its uri in the background.
                    StreamInfoTask urlTask = new StreamInfoTask(taskHandler);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    break;
                }
                // No pending item means nothing to look up, so the progress dialog is removed on
                // the handler once this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Clears the lookup state at once, then on the handler swaps the progress dialog for the info
     * dialog, with fields freshly filled and the scroll offset reset to 0.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only metadata other than the shared empty instance adds stream details: the song title under
     * the item title after two line separators, plus lines for online status (status non-zero),
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * blank, so their rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcastInfo =
                    getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            // No info from shoutcast, so don't show the shoutcast blurb.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url counts like the last failure, so it never starts a stream query.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * -1 takes the primary color of the toolbar theme when that attribute resolves and otherwise
     * keeps the previous textColor. The accent comes from the same theme with textColor passed
     * along, and then play, pause, stop, title and time are tinted.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }
        accentColor = textColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), textColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(textColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so each call changes its text and shows it again.
     */
    private void showToast(String message) {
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

    /**
     * Pause is visible only while this screen's own playlist plays; in every other case play is
     * visible, even while another list plays.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isOwnPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean isExternalStorageMounted =
                android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isExternalStorageMounted;
    }

    /**
     * Assumes a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * counts as present.
     */
    private boolean hasPhoneService() {
        boolean has = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, after a rationale
     * dialog when the system wants one, or, with the permission held, sets the sound right away
     * and clears the pending pair. The request type itself serves as the permission request code.
     */
    private void requestStorageAndSet(final int requestType, final int whichTrack) {
        pendingRequestType = requestType;
        pendingTrackIndex = whichTrack;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252479.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = REQUEST_TYPE_NONE;
                                        pendingTrackIndex = NO_PENDING_TRACK;
                                        break;
                                    default:
                                        pendingRequestType = REQUEST_TYPE_NONE;
                                        pendingTrackIndex = NO_PENDING_TRACK;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = REQUEST_TYPE_NONE;
                                pendingTrackIndex = NO_PENDING_TRACK;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // An unknown type sets nothing but still clears the pending pair.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(whichTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(whichTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = REQUEST_TYPE_NONE;
            pendingTrackIndex = NO_PENDING_TRACK;
        }
    }

    /**
     * Shows a rationale whose OK opens the system write-settings page for this app's package, with
     * onActivityResult continuing from there; cancel, back or a tap outside clears the pending
     * pair.
     */
    private void requestWriteSettings(final int requestType, final int whichTrack) {
        pendingRequestType = requestType;
        pendingTrackIndex = whichTrack;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = REQUEST_TYPE_NONE;
                                pendingTrackIndex = NO_PENDING_TRACK;
                                break;
                            default:
                                pendingRequestType = REQUEST_TYPE_NONE;
                                pendingTrackIndex = NO_PENDING_TRACK;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = REQUEST_TYPE_NONE;
                        pendingTrackIndex = NO_PENDING_TRACK;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings page continues only if the grant now exists and a request is
        // still pending; otherwise the pair is cleared. Every result is also passed to super.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestType != REQUEST_TYPE_NONE && pendingTrackIndex != NO_PENDING_TRACK) {
                    requestStorageAndSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = REQUEST_TYPE_NONE;
                pendingTrackIndex = NO_PENDING_TRACK;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the saved track index, since the result carries none. A denial or empty result sets
     * nothing, and the pending pair is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = REQUEST_TYPE_NONE;
        pendingTrackIndex = NO_PENDING_TRACK;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid non-live item and, for ringtones, a
     * phone radio; then SetRingtoneService receives the item, folder and type. An invalid index
     * ends in the could-not-get-item toast.
     */
    private void setRingtone(int whichTrack, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(whichTrack)) {
                    audioItem = playlist.getItem(whichTrack);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                            return;
                        }
                        else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                if (audioItem != null) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Background pass that aligns the cache service's entries for every playlist item with files
     * on disk and with the service's playback, returning whether anything changed. activity must
     * be set before execute; each item first checks for cancellation, and onPostExecute redraws
     * the list on change.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio252479 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem current;
                boolean isOnline = NetworkState.isOnline();
                boolean isWifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another screen's list an empty item stands in for the current one, and
                    // the sameList checks below keep playback states from being applied.
                    current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = activity.playlist.size();

                    for (int i = 0; i < totalItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean same = audioItem.isSameAs(current);
                            // Flagged entries are unflagged when the file cannot be confirmed,
                            // which includes being offline; unflagged DOWNLOADED entries are
                            // flagged if the file exists and reset to NONE if not.
                            if (activity.cacheService.isRegistered(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.flagged) {
                                    boolean exists = (isOnline && activity.cacheFileExists(ci.fileName));
                                    if (!exists) {
                                        // Cached file no longer exists.
                                        activity.cacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (isOnline && activity.cacheFileExists(ci.fileName));
                                        if (exists) {
                                            activity.cacheService.setFlagged(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries are queued again when downloads are allowed;
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED.
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !same) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live state; a stopped service leaves it unchanged.
                            if (sameList && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run.
                    int totalItems = activity.playlist.size();
                    for (int i = 0; i < totalItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isRegistered(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.flagged) {
                                    boolean exists = (isOnline && activity.cacheFileExists(ci.fileName));
                                    if (!exists) {
                                        // Cached file no longer exists.
                                        activity.cacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (isOnline && activity.cacheFileExists(ci.fileName));
                                        if (exists) {
                                            activity.cacheService.setFlagged(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Redraws only for an uncancelled pass that changed something.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
