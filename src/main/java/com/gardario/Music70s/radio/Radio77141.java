/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is built in one of two ways. Static resource arrays
 * produce it directly in onCreate. Otherwise Radio77141_PlaylistManager loads or expands it and
 * broadcasts the result to PlaylistManagerReceiver. Either way it reaches the adapter through
 * refreshList and reaches the service through setPlaylist or syncServicePlaylist. Playback changes
 * come back as local broadcasts to AudioServiceReceiver, which updates the title, time text,
 * blinking and buttons. onStart binds and registers receivers; onStop saves, unbinds and
 * unregisters. Ringtone actions first pass a write-settings step, then a storage-permission step,
 * and the pending fields carry the request between those steps.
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
 * The activity passes itself to the PlaylistAdapter as the click listener, the item click listener
 * and the context menu listener, so row taps and row menus arrive back here.
 */
public class Radio77141 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugLogging = true;
    /**
     * Static, so every instance shares it; isParentReachable is the place in this class that
     * consults it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * showTrackInfo fills these and onPrepareDialog reads them for dialog 2. A null or empty value
     * hides that section of the dialog. They are saved and restored across recreation so a
     * reopened dialog shows the same text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
     * in the bundle and reapplied in onCreate. The receiver compares it with the no_track string
     * to decide whether to clear the title.
     */
    private String statusText;
    /**
     * Only the Stopped broadcast branch looks this up, and onStop clears it. While it is null,
     * progressUpdater and POSITION_CHANGED update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blinker toggles its visibility, so any code that stops
     * the blinker sets it back to VISIBLE.
     */
    private TextView timeCurrentView;
    /**
     * Cached title view. Setting it to null has two effects: the next setTrackTitle looks it up
     * again, and updatePlaybackUi writes the service's now-playing text only while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen yet; onCreate fills in the default. The share actions use it for
     * the station name when no track text is available.
     */
    int stationIndex = -1;
    /**
     * pendingPermissionRequest holds the context menu group (1 ringtone, 2 notification, 3 alarm)
     * that is waiting for permission. pendingPermissionRequestCode holds the row position. -1 in
     * both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionRequestCode = -1;
    /**
     * Comes from the binder in onServiceConnected and is cleared in onDestroy. Most methods check
     * it for null because binding is asynchronous.
     */
    private AudioService audioService;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set when cacheConnection connects. The context menu cache actions fall back to intents sent
     * to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat messages replaces the
     * text instead of stacking.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colours for the controls. applyToolbarTheme replaces themeColor whenever a swatch
     * or theme colour resolves.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentTextColor = 0xDFFFFFFF;
    /**
     * True from a bindService call until onStop. It stops onStart from binding a second time while
     * a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates both the context menu entry added in onCreateItemContextMenu and
     * the matching action in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, and used to post dialog and Toast work from
     * the track-info task callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Receivers are registered with the local broadcast manager, so only in-process broadcasts
     * reach them. A null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * The list the adapter shows. onServiceConnected may swap in the service's own instance when
     * isSameAs matches, after which index and state changes made by the service appear in the list
     * directly.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding through Radio77141_PlaylistManager, which loads,
     * expands and saves the playlist file. False when the playlist is built straight from the
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Track index requested through the AutoPlayTrack intent extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    /**
     * Null before the options menu exists, and null when needRefresh removed the refresh item.
     * startRefreshAnimation then defers through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation
     * because it depends on how the playlist was built.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation was asked for before the menu item existed. onCreateOptionsMenu
     * restarts the animation when it sees this flag.
     */
    private boolean progressPending;
    private int rotation = -1;
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCacheInfo;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack. It syncs the UI, then the playlists,
        // then any pending auto-play, in that order, because playTrack needs the service to
        // already hold this playlist.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceRef and can be null, which
            // every later step checks for.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // adjust the UI to match the current service state
            updatePlaybackUi();

            // onStop stopped the blinker, so it is restarted here when the service is still paused
            // on this playlist.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // make sure the audio service and the activity use the same playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service keeps its playlist object when it has one with items and isSameAs
                // matches. The activity adopts that object so that both sides share one current
                // index and one playback state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist; // just use the service playlist
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update the activity's adapter to the playlist in the service
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // activity has a playlist but the service does not
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // play the track if requested, as in refreshList() only when the service is stopped
                // or paused on another playlist
                boolean canAutoPlay = audioService.isStopped() ||
                        ((audioService.isPaused()) && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track request wins over auto-starting at track zero. Both flags are
                // cleared even when canAutoPlay is false, so a later reconnect does not replay the
                // request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1; // reset
                    autoPlayOnStart = false; // don't auto-start the first item
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false; // reset
                }
            }
        }

        // Only the flag is cleared; audioService keeps its value until onDestroy clears it.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Names audio_cache.dat as the cache service's current file, then queues this activity's
        // own cache file for merging.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77141_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };
    private boolean autoPlayOnStart;

    /**
     * The Runnable flips the time text between visible and invisible on each tick, which makes the
     * time blink while paused. AudioServiceReceiver starts the blinker on Paused and stops it on
     * Preparing, Stopped and Playing.
     */
    private Blinker blinkTask = new Blinker(new Runnable() { public void run() {
        if (timeCurrentView != null) {
            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    }});

    /**
     * Polls the service position about once a second. It reposts itself on the view it updates
     * only while the service reports playing, so the chain ends by itself after a pause or stop.
     * onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                // update timer and seekbar
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The seek bar then gets -1, which
                // ProgressBar clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // if still playing, post another runnable
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                // Returning here keeps the seek bar path and the text-only path from both posting
                // a follow-up.
                return;
            }
            // update timer only
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(formatTime(position));
            } else {
                setTimeText("0:00");
            }

            // if still playing, post another runnable
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    } };
    /**
     * Uri of the last live stream whose metadata query came back empty. hasNewBadHtml compares
     * against it so that stream is not queried again. It is volatile because a task callback may
     * write it off the main thread, and it is saved under the key LastBad7Html, which must match
     * in onCreate and onSaveInstanceState.
     */
    volatile String lastBadHtml;
    private TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * applied in onPrepareDialog after a post.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state, so a recreated activity restarts the query when the managed dialog is restored.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Does nothing unless the service holds this playlist. The service's title is copied only when
     * trackTitleView is null, as it is after onStop or playTrack; otherwise the title that
     * broadcasts already set is kept.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // update UI in case the state changed while the UI was stopped
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(formatTime(progress));
                } else {
                    setTimeText("0:00");
                }

                // if still playing, post first runnable
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second progressUpdater chain when the service is already
                    // playing, for example when the activity becomes visible again mid-track.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases the activity type, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // The controls bar and the list both live in audio_main; onCreate inflates the controls
        // into it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a resource array rather than hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77141_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 from the swatch means no colour. A primary colour paints the controls bar; the secondary
     * colour, or -1, goes on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            // use toolbar color for buttons area
            toolbarColor = primaryColor;
            LinearLayout buttonBar = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }

        // use secondary color for buttons and text
        applyToolbarTheme(secondaryColor);
    }

    /**
     * With -1, the colour comes from the toolbar_theme attribute's primary colour. If that
     * attribute does not resolve, themeColor keeps its previous value. accentTextColor is derived
     * from the same theme with themeColor as fallback. The icons are tinted with SRC_IN, which
     * keeps each icon's shape but replaces its colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentTextColor = themeColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because the play, pause and
     * stop views exist only in the radio_controls layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77141_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep its own id from radio_controls instead of taking
            // the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                // view was not replaced, hide the control
                controlsStub.setVisibility(View.GONE);
            }
        }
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

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so layout passes can skip remeasuring the
        // list.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            // stationIndex picks the station name used in share texts when no track text is
            // available.
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // restore song info in case of orientation change
        boolean restoringTrackInfo;
        // The keys here must match onSaveInstanceState exactly, or the restored values silently
        // fall back to null, false or 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means dialog 3 was up when the activity was recreated. The
            // activity is treated as restoring track info, so the playlist load below uses a max
            // age of 0.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true; // still fetching track info
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Reapplying the saved status text also caches trackTitleView for later updates.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // check intent for auto-play info
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            // A config change recreates the activity with the same intent, so the request is only
            // read on a fresh start.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // don't auto-play again if a config change recreates the activity
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Three paths. If the manager is idle and the playlist is expandable, it is loaded from
        // file. If the manager is idle and the playlist is not expandable, it is built
        // synchronously from the arrays. If the manager is busy, its broadcast delivers the
        // playlist later and only the expandability and the spinner are set up here.
        if (!Radio77141_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77141_track_types,
                    R.array.Radio77141_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is one day (86,400,000 ms) on a plain start, and 0 while track info is
                // shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist from the static resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same name as expandPlaylist, so the playlist built from the arrays and
                // the expanded one carry one identity.
                builder.name = "Radio77141/radio_playlist_42";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio77141_track_files,
                        R.array.Radio77141_track_titles,
                        R.array.Radio77141_track_descriptions,
                        R.array.Radio77141_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist and audioService are both still null, so the mode comes
                // from the PLAYLIST_MODE preference, or SEQUENTIAL when none is stored.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is not bound yet, so refreshList only fills the adapter here;
                // auto-play happens later in onServiceConnected.
                refreshList();
            }
        } else {
            // the playlist manager is working, the playlist will be broadcast
            if (savedInstanceState == null) {
                // On a fresh start the expandability is computed here, because no saved bundle
                // supplies it while the manager is already working.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77141_track_types,
                        R.array.Radio77141_track_files);
            }
            if (Radio77141_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is read once when the activity is created.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager service to read the JSON playlist file, passing the max age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * of these triggers expandPlaylist.
     */
    private void loadPlaylist(long milliseconds) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77141.PlaylistManager.action.LOAD", null,
                this, Radio77141_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77141_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * Publishes an empty playlist with this activity's name, shuffle mode, repeat mode and owner
     * through the static setter before starting the manager. It then passes the ids of the four
     * track arrays and asks for a save after expanding. The spinner started here stops on
     * PLAYLIST_EXPANDED or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77141_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio77141/radio_playlist_42";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio77141_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77141_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77141_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77141_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77141_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77141_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist to write goes over through the static setter rather than the intent, and is set
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77141.PlaylistManager.action.SAVE", null,
                this, Radio77141_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77141_playlist.json");
        Radio77141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. With a service bound it applies the same auto-play rule as onServiceConnected.
     * Example: with autoPlayTrack 2 and the service stopped, track 2 plays. With the service
     * playing another playlist, nothing plays, but both requests are cleared.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio77141));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // maybe start playback if playlist was received and service is bound
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !playlistSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // reset
            } else {
                // Without a pending track request or a start request there is nothing to play, and
                // the flags are left alone.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !playlistSame)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false; // reset
        }
    }

    /**
     * The stored preference wins over the playlist and then the service, and SEQUENTIAL is the
     * final fallback. valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
     * constant; setShuffleMode writes the value with mode.name(), so its values round-trip.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    /**
     * Uses the activity's private preferences, a separate file from getPrefs. With nothing saved
     * the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle mode and repeat mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.gardario.Music70s.radio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row so restoreListPosition can scroll back to it.
     * NO_POSITION, returned for an empty list or when no row fits completely, is stored as 0.
     * commit writes synchronously, so the value is on disk before the activity goes away.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    // also save the playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false; // true for ones that should stop event propagation

        // Items that return early or set result are consumed here. The shuffle items leave result
        // false, so the superclass also receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        // Share text is chosen in order: the service's now-playing text, with the URI appended for
        // remote items; then a label built from the playlist's current item; then the station
        // name. Example: text X on a remote item with uri u gives listening_to(X) followed by a
        // space and u.
        case R.id.share:
            String trackTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                // current track, could be paused too
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is excluded so that it is never shared as a title.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    // add the actual URL
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else {
                // use the current playlist item instead
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTrackLabel(playlist.getCurrentItem());
                }
            }

            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
            result = true;
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The scroll position is saved before expanding, so refreshList can put the list back
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }

        // handle other menu items in superclass
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * The playlist index is set even when the adapter has no such row. Playback starts only when a
     * row exists and a service reference is held. The play intent carries the index, and the
     * service receives the playlist first so that the index refers to this list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // always refresh the playlist if playing from a list
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // stop the current track and start this one
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes updatePlaybackUi copy the new track's title.
            trackTitleView = null; // to force an update

            // The service reference is kept after onStop or a disconnect while serviceBound is
            // false. In that case the play intent is reused to rebind, and onServiceConnected then
            // updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is captured only while
     * the info dialog is up; otherwise nothing is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the current status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binding uses BIND_AUTO_CREATE with the START action, so the service is created if needed.
     * The serviceBound and serviceBinding check prevents a second bind when onStart runs again
     * before onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // bind to the audio service
            Intent startIntent = new Intent("com.gardario.Music70s.radio.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register to receive playback change broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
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

        // register to receive ringtone set broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register to receive playlist change broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start this usually does nothing because the service is not bound yet. After a
        // restart the kept service reference lets the UI catch up at once.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the manager-built playlist is refreshed here. EXPANDED status means the saved file is
     * not the latest, so expansion runs again. SAVED means a file exists and is reloaded if it is
     * younger than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio77141_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // one day stale limit
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the scroll row even if the activity is destroyed without stopping
        // cleanly.
        saveListState();

        retainingConfig = false;
    }

    /**
     * retainingConfig is true only between this call and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved again while the manager is still saving.
        if (playlistExpandable && !Radio77141_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed while a bind is still pending, because bindService registered
        // the connection even if it has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        if (blinkTask != null) {
            blinkTask.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Removing the updater from both views ends the one-second chain whichever view posted it.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // don't write to the old control views when we come back
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so the spinner comes back only if the manager is still
        // expanding or a new request starts.
        stopRefreshAnimation();
    }

    /**
     * Cancels the metadata query. onSaveInstanceState has already run by now, so clearing
     * pendingTrackInfoItem does not drop the copy saved for a recreated activity.
     */
    @Override
    public void onDestroy() {
        // cancel pending background requests
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The row position is used as the item id and the action as the group id. An invalid index
     * adds no entries at all, and the track info entry needs a non-null item. The ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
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
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // The item id carries the row position and the group id the action. Items added by
        // onCreateItemContextMenu() always carry a position the playlist accepted, so -1 is left to
        // the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // the group id selects the action, the item id is the list position
        switch (item.getGroupId()) {
            // Groups 1 to 3 (ringtone, notification, alarm) must first pass the system
            // write-settings check and then the storage permission. The group number travels on as
            // the permission request code. It picks the RingtoneManager type in
            // requestStoragePermissionFor() and onRequestPermissionsResult(), so the numbers 1, 2
            // and 3 must stay in step across onCreateItemContextMenu(), this switch and those two
            // methods.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, position);
                    } else {
                        requestWriteSettingsFor(1, position);
                    }
                }
            break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, position);
                    } else {
                        requestWriteSettingsFor(2, position);
                    }
                }
            break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, position);
                    } else {
                        requestWriteSettingsFor(3, position);
                    }
                }
            break;
            // Builds the share text from the row's item, falling back to the station name when the
            // item has neither a title nor a URI.
            case 4: {
                if (shareAllowed) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(position);
                        if (media != null) {
                            String link = buildTrackLabel(media);

                            if (link.length() == 0) {
                                link = getString(R.string.listening_to,
                                    StationNames.getName(this, stationIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, link);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
            }
            break;
            // Only the item is recorded here. onPrepareDialog for dialog 3 starts the matching
            // metadata task, so the same path also works when a recreated activity restores the
            // dialog.
            case 6: {
                // track info, shown after the metadata task completes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            // Downloads a non-live item and plays it when the download finishes. Each
            // PendingIntent gets a fresh request code from RequestCodes.next. With flags 0, a
            // PendingIntent whose Intent matches an existing one, extras aside, would reuse that
            // older one together with its old extras.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // queue for caching and auto-play the item after download completes
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent(
                                "com.gardario.Music70s.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77141_PlaylistManager.getActionPrefix());

                        // include the title for the playlist manager's benefit
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
                        }

                        // allow the AudioService to reload the playlist after caching the file
                        Intent loadIntent = Radio77141_PlaylistManager.createLoadIntent(
                                this, "Radio77141_playlist.json");
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // create the PendingIntent after adding the load intent extra
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY set starts the service and hands over the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // we couldn't create a cache request pending intent
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Queues a download without playing it; live streams and items that cannot be
            // downloaded are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            // do not play when the service is created, just add to the queue
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            // Cancelling needs a bound cache service; without one this does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            break;
            // The pause is sent only when the row is the current track of the playlist the service
            // holds, so a menu on another row cannot pause unrelated playback.
            case 16: {
                // pause the current player
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            case 17: {
                // stop the current player
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            // When the row is the service's current track, playback stops and the cache progress
            // resets to 0. For any other row only the progress resets. The rows are redrawn only
            // if something changed.
            case 18: {
                // release the item from the player and the cache
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        notify = true;
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached file, through the bound service or through a DELETE intent when
            // unbound.
            case 19: {
                // delete file from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // The action was consumed for every group handled above.
        return true;
    }

    /**
     * These are managed dialogs: each is created once per id and cached until removeDialog, and
     * onPrepareDialog runs every time one is shown. Dialog 2 shows the info and dialog 3 shows
     * progress. Both listeners on dialog 2 reset showingTrackInfo so that saved state does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            // custom dialog for audio info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
        case 3:
            // progress dialog for audio info
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling progress dialog 3 stops the query. removeDialog drops the cached dialog,
            // so it is not restored after a configuration change.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // cancel the background metadata query
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        Radio77141.this.removeDialog(3); // make sure we don't restore the progress dialog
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
     * For dialog 2, each section (heading, line and text) is shown only when its field is
     * non-empty. For dialog 3, the metadata task matching the pending item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // show an instruction if the title is empty
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View ruler = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                ruler = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                ruler = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                ruler = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            } });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // if fetching metadata, start background task of the appropriate type
            final AudioItem media = pendingTrackInfoItem;
            if (media != null) {
                if (media.type.isLiveStream()) {
                    if (hasNewBadHtml(media.uri)) {
                        pendingTrackInfoItem = media;

                        // create and launch a background task, make sure we can cancel it
                        TrackInfoTask.Listener response = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(media, metadata);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(response);
                        trackInfoTask = task;
                        task.execute(media.uri);
                        return;
                    }
                    // don't query again, just show the simple track info
                    showTrackInfo(media, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = media;
                TrackInfoTask.Listener response = new TrackInfoTask.Listener() {
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(media, metadata);
                    }
                };

                if (media.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(response);
                    trackInfoTask = task;
                    try {
                        String path = media.uri;
                        // prepend playlist subdirectory if specified
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder a with uri b.mp3 opens the asset a/b.mp3. A null or
                        // empty folder leaves the uri unchanged.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() { public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio77141.this,
                                    getString(R.string.error_no_track_metadata, media.title),
                                    Toast.LENGTH_LONG).show();
                            } });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(response);
                trackInfoTask = task;
                task.execute(media.uri);
                return;
            }
            // no item to fetch info for
            if (mainHandler != null) {
                mainHandler.post(new Runnable() { public void run() {
                    Radio77141.this.removeDialog(3);
                } });
            }
        }
    }

    /**
     * May be called from a task callback, so all UI and field work is posted to the main handler.
     * It removes progress dialog 3 before showing dialog 2, so the info is not covered.
     */
    void showTrackInfo(final AudioItem media, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() { public void run() {
                // remove the progress dialog so it doesn't obscure the track info dialog
                removeDialog(3);

                // Missing metadata, or the TrackMetadata.empty() instance compared by identity,
                // gives title-only info. An empty shoutcast text hides that section.
                if (info == null || info == TrackMetadata.empty()) {
                    // no stream metadata, show simple info
                    trackInfoTitle = media.title;
                    trackInfoShoutcast = ""; // hide based on length
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    // Example: media title Radio with song Hit gives Radio, a blank line, then
                    // Hit. An empty song title leaves just Radio.
                    trackInfoTitle = info.getSongTitle().length() > 0 ?
                            media.title + lineSeparator + lineSeparator + info.getSongTitle() :
                            media.title;
                    trackInfoShoutcast =
                        getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                        getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate,
                                info.bitrate);
                }

                // Artist, album and year are always emptied, so the dialog never shows those
                // sections for this activity.
                trackInfoArtist = ""; // hide if length==0
                trackInfoAlbum = ""; // hide if length==0
                trackInfoYear = ""; // hide if length==0
                trackInfoDescription = media.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                Radio77141.this.showDialog(2);

                // A live stream that returned no metadata is recorded, so the next info request
                // for it skips the query.
                if (media.type.isLiveStream() && (info == null || info == TrackMetadata.empty())
                        && hasNewBadHtml(media.uri)) {
                    lastBadHtml = media.uri;
                }
            } });
        }
    }

    // Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() {
    }

    void refreshTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * A null url returns false, so no Shoutcast query is started for it.
     */
    private boolean hasNewBadHtml(String url) {
        // true unless this url is the one recorded as bad
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Examples: title "T" with artist "A", album "B" and year "Y" gives "T (A, B, Y)". Title and
     * year alone give "T (Y)", album and year give "T (B, Y)". A shareable URI follows after a
     * space. Without a title, the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; with neither title nor URI it is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        // A further example: artist A and year Y without an album give T (A, Y). For a remote item
        // the URI follows that label, as in T (A, Y) u.
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // append the details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Share is pinned to the action bar when showShareAction is set. The refresh item is kept only
     * when needRefresh holds, and a deferred spinner is restarted once the item exists. The
     * superclass receives the inflater with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                // restart the progress indicator
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Records the text even if no title view is found, so it can be saved and reapplied later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playingThisTrack) {
        // only show the pause button if this playlist is playing
        playingThisTrack = (playingThisTrack && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, even when it is stopped
     * or paused; it does not check whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Resolves the path through the cache service and checks that the file exists on disk. It is
     * false when the cache service is unbound or the argument is null or empty.
     */
    private boolean isCachedFileOf(String uri) {
        return (audioCacheService != null &&
                uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists());
    }

    private static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Updates the service, the playlist and the REPEAT_MODE preference. Playlists delivered by the
     * manager are reset to OFF in PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // store in the prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object, then stores it as PLAYLIST_MODE for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        // store in the prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) { showToast(toastText); }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // reuse one toast so repeated messages replace each other
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The OK and Cancel buttons share one listener, which tells them apart by the which argument;
     * back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            switch (button.getId()) {
                // Plays the playlist's current index, or 0 without a playlist, after handing the
                // playlist to the service so that the index refers to this list.
                case R.id.play: {
                    if (audioService != null) {
                        // make the audio service use the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent i = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        i.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        startService(i);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                // When the service holds this playlist, it moves to the previous track. Otherwise
                // only the local selection moves and the rows are redrawn, with no playback
                // started.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            // not playing from this activity, move the selection anyway
                            playlist.previous();

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            // not playing from this activity, move the selection anyway
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // getPlaylistMode reads the stored preference first, so the toggle follows the
                // last saved mode rather than only the playlist's field.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and a null repeat
                // mode counts as OFF.
                case R.id.indicator_repeat:
                    switch (playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        // change off to single play
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // change single to all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // change all to off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands newPlaylist to the service while keeping its current track selected. At both call
     * sites playlist already equals newPlaylist, so the first test compares the service playlist
     * with the new one. An unrelated service playlist is left in place and the method returns.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is using selected in the new playlist
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    if (currentPosition == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentPosition),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentPosition = newPlaylist.indexOf(currentTrack);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // Copies the service's playback state so the list shows it without waiting for a
                // broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // Paused starts the blinker. Preparing sets the new title and resets progress.
                // Stopped clears progress and any real title. Playing refreshes from the service.
                // Every state is followed by a redraw of the rows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        updatePlayPauseButtons(false);

                        // start blinking the time
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Preparing:
                        // show the track's name
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop(); timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0); // reset
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // clear the progress info
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // stop blinking
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop(); timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A real title is cleared on stop, but the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // update the title and time texts too since this could be a track skip
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop(); timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(formatTime(progress));
                } else {
                    int progress = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(progress));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives after a
                // stop is blanked, unless the current status is already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the manager's results. The service-match test runs before playlist is replaced,
     * because it compares the service with the old playlist; a service with no playlist also
     * counts as a match.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Loaded and expanded playlists always start with repeat OFF and take the shuffle
                // mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio77141_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // update trackList, save, and update audio service again
                    refreshList();
                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blinker when the service is paused on the newly adopted
                    // playlist.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand it
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio77141_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.gardario.Music70s.radio.Radio77141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs action, since it is the
                    // error that leaves the spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop any visible refresh spinner
                            stopRefreshAnimation();
                            break;
                        default:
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
     * Registered in onStart for the ringtone service's results; the activity takes no action on
     * either broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here
            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
                // don't react here in the activity
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value.
     * setRingtoneFromItem passes only those three types.
     */
    private String ringtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Below Android M the write-settings permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending action and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult matches.
     * Any other outcome clears the pending pair.
     */
    private void requestWriteSettingsFor(int permission, final int itemPosition) {
        pendingPermissionRequest = permission;
        pendingPermissionRequestCode = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // reset the cached permission and request code
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask System Settings for permission, continued in onActivityResult()
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(i, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionRequestCode = -1;
                    }
                });
    }

    /**
     * The settings screen gives no useful result code, so canWriteSettings is checked again. If
     * the user granted it, the chain continues to the storage permission with the saved action and
     * row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionRequestCode != -1) {
                        requestStoragePermissionFor(pendingPermissionRequest,
                                pendingPermissionRequestCode);
                    }
                } else {
                    // reset the cached permission and request code
                    pendingPermissionRequest = -1;
                    pendingPermissionRequestCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The animation runs on the refresh item's action view. Without the item the request is only
     * recorded, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // start it once the menu item exists
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The group number (1 to 3) is used as the permission request code, so
     * onRequestPermissionsResult can recover the ringtone type. When permission is already
     * granted, the ringtone is set at once and the pending pair is cleared. Otherwise the pair
     * stays for the result callback.
     */
    private void requestStoragePermissionFor(int permission, final int itemPosition) {
        pendingPermissionRequest = permission;
        pendingPermissionRequestCode = itemPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // reset the cached permission and request code
                                        pendingPermissionRequest = -1;
                                        pendingPermissionRequestCode = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77141.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionRequestCode = -1;
                            }
                        });
                return;
            }
            // continued in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permission);
            return;
        }

        // permission is granted
        switch (permission) {
            case 1:
                setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // reset the cached permission and request code
        pendingPermissionRequest = -1;
        pendingPermissionRequestCode = -1;
    }

    /**
     * An empty grantResults array means the request was interrupted, and nothing is set. The
     * pending pair is cleared after every result, including results passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // pass it up to the parent class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the last pending request
        pendingPermissionRequest = -1;
        pendingPermissionRequestCode = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid row exist,
     * that the item is not a live stream, and, for the ringtone type only, that the device has a
     * phone radio. Example: an out-of-range position leaves item null and shows the
     * could-not-get-item Toast.
     */
    private void setRingtoneFromItem(int itemPosition, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // a service sets the ringtone
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts as usable only in the MEDIA_MOUNTED state; read-only and other
        // states are refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Brings the cache service's entries into line with the playlist on a background thread,
     * reading the activity's fields directly. Its activity field is not set by any constructor, so
     * it must be assigned before execute. onPostExecute redraws the rows only when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio77141 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // sync the cache states with the playlist items
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network checks are read once per run, so every item in this pass is judged
                // by the same network state.
                boolean canStream = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // only use the audio service's current track if it plays this playlist
                    boolean fromAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for its
                    // current item, so no row matches the service's track.
                    AudioItem current = fromAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackMatches = item.isSameAs(current);
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A flagged entry stays flagged only on Wi-Fi with its cached file
                                // on disk. An unflagged DOWNLOADED entry becomes flagged under the
                                // same condition; otherwise it is reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!(canStream && activity.isCachedFileOf(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canStream && activity.isCachedFileOf(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed. PLAYING or STREAMING entries that are no longer the
                                // service's current track are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (
                                        !fromAudioService || !trackMatches)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes STREAMING, PLAYING or PAUSED from
                            // the service's live state. Any other state leaves the entry as it is.
                            if (fromAudioService && trackMatches) {
                                // show the state of the track the service is using
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no service, only check the cached files
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(canStream && activity.isCachedFileOf(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canStream && activity.isCachedFileOf(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Runs on the main thread. A cancelled task never redraws, because onStop may already
            // have torn the UI down.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
