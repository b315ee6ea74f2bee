/*
 * Runs a playlist screen for a radio station: it shows a RecyclerView of tracks, drives playback
 * through a bound AudioService, and asks a download cache service and a playlist manager service
 * for work through intents. The playlist comes either straight from resource arrays or from the
 * playlist manager, whose load, expand, save and error results come back as local broadcasts to an
 * inner receiver. That receiver merges each new playlist into the audio service so the playing
 * track keeps its place. Service state changes come back through a second receiver and update the
 * play/pause buttons, the elapsed-time text and the title. Context-menu actions cover sharing,
 * caching and track info, and setting a ringtone after write-settings and storage permissions are
 * granted. The track-info flow shows a progress dialog, fetches metadata in a task, then refills a
 * second dialog from saved fields so the dialog survives recreation.
 */
package com.gardario.Music70s.radio;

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
 * Serves as its own click listener for the transport buttons and as the row-click and
 * row-context-menu listener that PlaylistAdapter calls back, so every user action on the list ends
 * up in a method of this class.
 */
public class Radio77107 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids handed to showDialog and removeDialog; onCreateDialog builds the dialog for each
     * id and onPrepareDialog fills it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    //region Properties
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    // toolbar and ads
    private int toolbarColor;
    /**
     * Mirrors whatever setTitleText last wrote, even when no title view exists; it is saved in the
     * instance state and compared with the no_track string to decide whether to blank the title on
     * stop.
     */
    private String statusText;

    // services
    private AudioService audioService;
    /**
     * Null means not registered: onStart registers a new receiver only when this is null, and
     * onStop unregisters it and sets it back to null, so registration and removal stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection on connect; the context-menu and sync code check it for null
     * and fall back to sending intents to the cache service when it is absent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background sync never posts adapter updates after the
     * screen stops.
     */
    private CacheSyncTask cacheTask;

    // dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; saved only while that dialog is showing and
     * reapplied after the dialog's text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled either by fillTrackInfo or by the track-info listener,
     * saved and restored with the instance state, and read by onPrepareDialog; empty or null
     * values hide the matching dialog section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // current track info gathering
    AudioItem pendingTrack;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * cleared when the result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose metadata lookup returned null; isNewTrackInfo compares
     * against it so that stream is not queried again. Declared volatile because the metadata
     * listener can write it from a different thread than the one that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether playlists are loaded, saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a first creation not opened from the notification; the first place that sees
     * both a playlist and the service (onServiceConnected or refreshList) consumes it and starts
     * track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain a non-config instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog buttons clear it and
     * onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheRequest;

    // data binding
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no station chosen yet; onCreate replaces it with the default index, which the share
     * text uses as its fallback station name.
     */
    int stationIndex = -1;
    /**
     * Ringtone group id awaiting a permission, or -1 for none; together with pendingItemId it
     * carries the request across the permission dialogs and the system settings screen, and both
     * are reset to -1 on every exit path.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the visible text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Initial colours, overwritten by applyThemeColor once the toolbar theme or swatch colour is
     * known.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * bound turns true in onServiceConnected; binding turns true as soon as bindService is called.
     * onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to start playing that came from the AutoPlayTrack intent extra; -1 means none, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayIndex = -1;

    /**
     * Binding callback for the audio service; it reconciles this screen's playlist with the
     * service's and may start an autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instead of the service itself; if that
            // reference has been cleared, audioService is null and every later step here is
            // skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Draws the title, elapsed time and buttons from the service's current state before
            // any playlist syncing.
            updateProgressDisplay();

            // if the track is paused, flash the current track time display
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track on this playlist makes the time text blink; onStop stops the
                // blinker, so it restarts here on each reconnect.
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // sync to the audio service's playlist if there is one
            if (playlist != null && audioService != null) {
                // A service playlist that is non-empty and the same list as ours replaces ours; a
                // non-empty different list is left alone; a null or empty one gets ours.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Adopting the service's instance keeps its current index and state; the
                        // adapter is pointed at the same object so the rows show them.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist, so it takes this screen's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after the sync above, so it reflects the list the service now holds.
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                // An explicit autoplay row wins over autoPlayPending. Playback starts only when
                // the service is stopped, or paused on a different list, so a user's paused track
                // on this list is not overridden; both flags clear either way, and the return
                // stops the track-0 branch from also running.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // First-launch autoplay of row 0, guarded by the same stopped-or-paused-elsewhere
                // rule as above.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Binding callback for the cache service; on connect it keeps the service and queues a merge
     * of this screen's cache file into the current one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file name is set before the merge is queued.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77107_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheRequest is cleared here because the cache service it belongs to is gone.
            cacheRequest = null;
        }
    };

    /**
     * Each run flips timeText between visible and invisible; blinkOn flips after every run, so
     * successive runs alternate. A null timeText skips the run without flipping.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                if (blinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service's position once a second while it is playing; with a seek bar it reposts
     * through the seek bar, otherwise through the time text, so onStop must remove it from both
     * views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returns before rescheduling, so the polling loop ends when the service reference is
            // gone.
            if (audioService == null)
                return;

            // if there's a seekbar, update its position and the time text too
            if (seekBar != null) {
                // A position of -1 shows as 0:00; any other value is formatted by TimeFormatter.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // if we're still playing, update again in 1 second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }

            // No seek bar in the layout, so only the time text is updated.
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }

            // if we're still playing, update again in 1 second
            if (audioService.isPlaying()) {
                timeText.postDelayed(progressUpdater, 1000);
            }
        }
    };
    //endregion

    private void updateControlVisibility(boolean inProgress) {
        boolean showProgress = inProgress && isPlayingThisPlaylist();

        // get and show/hide the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showProgress) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // get and show/hide the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showProgress) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on demand because playTrack clears timeText to force a fresh lookup; if
     * the layout has no such view the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeText == null)
            timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setText(text);
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept for the saved state and
     * later comparisons even when no title view exists.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Null and empty messages are ignored, so callers may pass an empty string to mean no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a ringtone type code to its display name: 1 is ringtone, 2 is notification sound, 4 is
     * alarm sound, and any other value throws IllegalArgumentException. Callers therefore pass 4
     * for alarms, which is why permission code 3 is turned into type 4 before setRingtone.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, the index valid, not a
     * live stream, and a phone-capable device for type 1. Each failure shows a long toast and
     * returns; only when all pass is the set-ringtone service started.
     */
    private void setRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(itemId))
                    track = playlist.getItem(itemId);
                if (track != null) {
                    // live stream
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // phone only
                    if (!isPhoneDevice()) {
                        if (type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The work goes to SetRingtoneService with the track, the playlist folder and
                    // the type code as extras; its result comes back as a broadcast handled by
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index first so the list shows the selection even when the
     * service is absent; playback is sent only if the adapter returns a track and the service
     * reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem track = null;
        // recyclerView is created in onCreate, so this relies on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = adapter.getItem(index);
        if (track != null) {
            if (audioService != null) {
                // The service takes this screen's playlist before the play intent so the track
                // index refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play intent is built from the service's own action and class and carries the
                // row index as TRACK_INDEX.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes setTimeText look the time view up again.
                timeText = null;
                // When not bound yet, the same intent is also used to bind; onServiceConnected
                // will then refresh the display instead of this method.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateProgressDisplay();
            }
        }
    }

    // player mode preferences
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.gardario.Music70s.radio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads listIndex from the activity's private preferences, defaulting to 0, and scrolls the
     * list there; nothing happens when the layout manager is absent.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        int firstVisibleItem = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(firstVisibleItem);
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * saved as 0. commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1)
            first = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", first);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * themeColor -1 means derive the colour from the toolbar theme's primary colour; if that theme
     * attribute does not resolve, the previous themeColor stays. The chosen colour tints play,
     * pause, stop, the title and the time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resid != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resid));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // The accent starts equal to the theme colour and is replaced from the toolbar theme when
        // the attribute resolves, passing the theme colour to the accent lookup.
        accentColor = this.themeColor;
        int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resid != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), this.themeColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.themeColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(this.themeColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    //region AndromoActivity overrides
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int themeColor) {
        // A muted colour of -1 leaves the controls' background unchanged; the theme colour is
        // applied either way.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false tells the base activity that this screen does not apply a custom window
        // colour.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed ad work, a content ad is loaded into the layout's ad
        // container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77107_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Overridden with an empty body, so the superclass's leave-hint handling does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The screen's content is the audio_main layout; onCreate looks up the controls and the
        // list in it.
        setContentView(R.layout.audio_main);
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list, restored state and the playlist source, in that order:
        // the autoplay flags must be set before the playlist is built because refreshList may
        // consume them immediately.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77107_activity_title);

        // player
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // player is not present
                stub.setVisibility(View.GONE);
            }
        }

        // Wires play, pause and stop to onClick; any button missing from the inflated controls is
        // skipped.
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

        // initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station chosen earlier in this instance is kept; otherwise the default index is used.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        boolean gettingTrackInfo;
        // gettingTrackInfo starts as the saved "dialog showing" flag and becomes true if a pending
        // track was saved, so either case suppresses the cached-playlist age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Pushes the restored status text back into the title view.
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null) {
            // The autoplay row is read only on first creation, so a rotation does not replay the
            // track chosen by the launching intent.
            autoPlayIndex = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // if this is the first time playing this list and it was not opened from the notification, play immediately
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // build or load the playlist unless the playlist manager already has one
        if (!Radio77107_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77107_track_types, R.array.Radio77107_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age of the cached playlist file for a
                // normal launch; a track-info dialog being shown or fetched passes 0 instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the files, titles, descriptions
                // and types arrays, with shuffle from preferences and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77107/radio_playlist_9";
                Playlist.PlaylistExpander loaded = expander.addTracks(
                        this,
                        R.array.Radio77107_track_files,
                        R.array.Radio77107_track_titles,
                        R.array.Radio77107_track_descriptions,
                        R.array.Radio77107_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // With the playlist built synchronously, the adapter can be attached and autoplay
                // tried right away.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager busy, the expandable flag is worked out here
                // because no saved state carries it; it also decides whether the refresh menu item
                // is shown.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77107_track_types, R.array.Radio77107_track_files);
            }
            // if the playlist is being expanded, start showing the progress bar
            if (Radio77107_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for an expansion already running; if the menu is not built yet
                // this sets startProgressWhenReady.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // note the initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    //region Context Menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a phone-capable device, matching the check
            // setRingtone repeats.
            if (showRingtoneMenu && isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String message = null;
        Intent intent;
        int itemId = item.getItemId();
        // An item id of -1 is not a row position, so it goes to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14
        // and 15 play, 16 and 17 pause and stop, 18 resets progress and 19 deletes the cached
        // file.
        switch (groupId) {
            case 1:
            case 2:
            case 3:
                // The feature flags are checked again so a disabled sound type does nothing even
                // if its group id arrives.
                if (groupId == 2 && !showNotificationMenu)
                    break;
                if (groupId == 1 && !showRingtoneMenu)
                    break;
                if (groupId == 3 && !showAlarmMenu)
                    break;
                // Write-settings access comes first; once it is granted, the storage permission is
                // requested, and the ringtone is set only after both.
                if (canWriteSettings()) {
                    requestRingtonePermission(groupId, itemId);
                } else {
                    requestWriteSettingsPermission(groupId, itemId);
                }
                break;
            case 4:
                if (!showShareMenu)
                    break;
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(itemId);
                    if (selectedTrack != null) {
                        // With no text from describeItem, the share text falls back to "listening
                        // to" plus the station name.
                        String trackDescription = describeItem(selectedTrack);
                        if (trackDescription.length() == 0)
                            trackDescription = getString(R.string.listening_to,
                                    StationNames.getName(this, stationIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        startActivity(intent);
                    } else {
                        message = getString(R.string.error_could_not_get_selected_item);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(itemId);
                    if (selectedTrack != null) {
                        // Only records the track and shows the progress dialog; onPrepareDialog
                        // for that dialog starts the actual fetch.
                        pendingTrack = selectedTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
            }
            break;
            // Download-then-play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache service, which fires it when the download finishes. Live streams
            // and non-downloadable tracks are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code so PendingIntents built
                        // from equal intents are not merged with, or overwritten by, earlier ones.
                        final int id = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null)
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlistCopy.id);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77107_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
                        // A second PendingIntent to reload the saved playlist travels with the
                        // play intent.
                        Intent managerIntent = Radio77107_PlaylistManager.createLoadIntent(this,
                                "Radio77107_playlist.json");
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Bound cache service: call it directly; otherwise start it with a
                            // DOWNLOAD intent carrying the same URI, autoplay flag and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            // Download without autoplay, with the same stream and downloadability checks as group
            // 11, either queued directly or sent as a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
            case 14:
            case 15:
                // Both groups start the row in the same way as a row click.
                playTrack(itemId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause and stop act only on the row the service is currently playing from this
                // screen's list; other rows do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Resets the row's stored progress to 0 in the cache service; if the row is the
            // service's current track it also stops playback first. The list is redrawn only when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(track.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed, including groups that ended up doing
        // nothing.
        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI for remote
     * tracks, and uses the URI alone when the title is empty. Example: title "T", artist "X", no
     * album, year "Y" gives "T (X, Y)". A non-empty result is wrapped in the listening_to string;
     * an empty one returns "".
     */
    private String describeItem(AudioItem trackToDescribe) {
        StringBuilder description = new StringBuilder();
        if (trackToDescribe != null) {
            String title = trackToDescribe.title;
            if (title != null && title.length() > 0) {
                String artist = trackToDescribe.artist;
                String album = trackToDescribe.album;
                String date = trackToDescribe.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                description.append(title);

                if (hasArtist || hasAlbum || hasDate) {
                    description.append(" (");
                    if (hasArtist) {
                        description.append(artist);
                        if (hasAlbum) {
                            description.append(", ");
                            description.append(album);
                        }
                        if (hasDate) {
                            description.append(", ");
                            description.append(date);
                        }
                    } else if (hasAlbum) {
                        description.append(album);
                        if (hasDate) {
                            description.append(", ");
                            description.append(date);
                        }
                    } else if (hasDate) {
                        description.append(date);
                    }
                    description.append(")");
                }

                // Remote tracks get their URI appended after a space so the shared text links to
                // the stream.
                if (trackToDescribe.isRemote()) {
                    if (description.length() > 0) {
                        description.append(" ");
                    }
                    description.append(trackToDescribe.uri);
                }
            } else {
                String uri = trackToDescribe.uri;
                if (uri != null && uri.length() > 0) {
                    description.append(trackToDescribe.uri);
                }
            }
        }
        return description.length() == 0 ? "" : getString(R.string.listening_to, description.toString());
    }

    /**
     * The group id (1 to 3) doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound type was asked for; pendingItemId keeps the row.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemId) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees a confirm dialog;
            // OK asks for the permission, and cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77107.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // permission already granted
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemId, 1);
                    break;
                case 2:
                    setRingtone(itemId, 2);
                    break;
                case 3:
                    setRingtone(itemId, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system write-settings screen for this package
     * with request code 50; onActivityResult resumes the flow from pendingPermissionType and
     * pendingItemId.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int itemId) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent openSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                openSettingsIntent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(openSettingsIntent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener tappedListener,
                                   DialogInterface.OnCancelListener canceledListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, tappedListener)
                .setNegativeButton(android.R.string.cancel, tappedListener)
                .setOnCancelListener(canceledListener)
                .create()
                .show();
    }

    /**
     * Write-settings access is a runtime grant from API 23; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: if access is now granted and a request is pending,
        // the storage-permission step runs; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the sound groups and map to types 1, 2 and 4; an empty or denied
        // result sets nothing, and other codes go to the superclass. The pending values are
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport button handling; play, pause and stop need the service reference and do nothing
     * without it.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        Intent intent;
        int buttonId = view.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // Play resumes this list at its current index, or index 0 without a playlist, and
                // asks for player type 3.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // If the service is playing this list it moves tracks; otherwise only the local
            // playlist's index moves and the list redraws to show it.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the playlist
            // field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or repeat mode
            // counts as OFF, so the first tap then turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Writes the mode to the screen's playlist, to the service's playlist (which may be the same
     * object) and to preferences, so getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service is told first, then the local playlist and preferences; a null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private static String sendAnalyticsEvent() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    //region Lifecycle
    @Override
    public void onStart() {
        // Binds the audio service with a START intent, registers the three local receivers, then
        // refreshes the progress display; onStop undoes each step.
        super.onStart();

        // playerType comes from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses the service if it is already bound; otherwise onServiceConnected refreshes the
        // display later.
        updateProgressDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Radio77107_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // stop the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // disconnect from the audio service
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        if (progressBlinker != null) {
            // The time text is made visible again so it is not left hidden mid-blink.
            progressBlinker.stop();
            if (timeText != null)
                timeText.setVisibility(View.VISIBLE);
        }

        // stop the progress updates (onStart starts them again while playing)
        if (timeText != null)
            timeText.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // set these views to null here (they are looked up again when needed)
        titleText = null;
        seekBar = null;

        // hide the progress indicator
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the pending track dropped so no dialog callback runs for
        // a destroyed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists, a manager status of EXPANDED starts a new expansion and SAVED
     * reloads the file if it is under 24 hours old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // reload or re-expand an expandable playlist
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77107_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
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
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining a non-config instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region Playlist Loading and Saving
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77107.PlaylistManager.action.LOAD", null, this,
                Radio77107_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77107_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Starts an expansion of the resource arrays, saved to the playlist file afterwards, and shows
     * the spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77107_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77107/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the service starts so the expansion begins
        // from a playlist carrying this screen's name, source, modes and owner class.
        Radio77107_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77107_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77107_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77107_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77107_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77107_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's static current playlist, with only the
     * file name in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77107.PlaylistManager.action.SAVE", null,
                this, Radio77107_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77107_playlist.json");
        Radio77107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // bring the loaded playlist up to date, preserving the currently playing/paused/stopped song
    private void mergePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist))
                        return;
                    int position = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current.
                    if (position == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            position = loadedPlaylist.indexOf(currentTrack);
                            if (position == -1)
                                position = loadedPlaylist.indexOfUri(currentTrack.uri);
                        } else {
                            position = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(position))
                        loadedPlaylist.setCurrentIndex(position);
                }
                // The loaded list takes the service's playback state so rows show the right
                // playing or paused state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service and loaded playlist exist and the early return was not
            // taken; the service then plays from the merged list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies manager results to this screen; registered in onStart and unregistered in onStop, so
     * results arriving while stopped are not handled here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new list.
                boolean playingCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Loaded lists always get repeat OFF and the shuffle mode from preferences.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77107_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;
                    mergePlaylist(playlist);

                    // save the merged playlist
                    refreshList();
                    // The merged playlist is saved back so the file holds the merged state.
                    savePlaylist();

                    // re-initialize the audio service if we're playing the current playlist
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws progress because the service may now be on the merged list; a paused
                    // track restarts the blinker.
                    updateProgressDisplay();

                    // if the track is paused, flash the current track time display
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77107_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;
                    mergePlaylist(playlist);

                    refreshList();

                    // re-initialize the audio service if we're playing the current playlist
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            String action = intent.getAction();
            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates controls from service broadcasts, but only while the service is playing this
     * screen's list; events about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // if we're not playing our playlist, no need to handle these events
            if (!isPlayingThisPlaylist())
                return;

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the service's now-playing text, switches to the pause
                    // button, stops blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updateControlVisibility(true);
                        if (progressBlinker != null && timeText != null) {
                            progressBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped: the seek bar is looked up here because onStop cleared it; the title
                    // is blanked unless it already shows the no-track text.
                    case Stopped:
                        // seek to 0
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updateControlVisibility(false);
                        if (progressBlinker != null && timeText != null) {
                            progressBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        // update the current track title to an empty string
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing: updateProgressDisplay restarts the one-second updater, which ends
                    // itself when playback stops.
                    case Playing:
                        updateProgressDisplay();
                        updateControlVisibility(true);
                        if (progressBlinker != null && timeText != null) {
                            progressBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and blinks the time text; the updater stops
                    // itself on the next tick.
                    case Paused:
                        updateControlVisibility(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's play state indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown on the seek bar if one exists, and
                // as text either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the new message and display it
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // if the session is ended, clear the text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * False when either side is missing, so callers can use it as a guard before touching
     * audioService.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Attaches a new adapter the first time and otherwise swaps its playlist, restores the scroll
     * position, then applies any pending autoplay with the same rules as onServiceConnected. The
     * flags are cleared once both the playlist and the service exist, so the autoplay happens at
     * most once.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77107));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a row index or pending autoplay the autoplay flags are left alone.
                if (!autoPlayPending)
                    return;
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    //endregion

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    //region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so showRefreshAction and hideRefreshAction can expand or collapse
            // it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets result; items that leave it false, including the shuffle items, also
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Intent intent;
        switch (item.getItemId()) {
            // This item always just shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist.
                saveListState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else
                    result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else
                    result = false;
                break;
            // Share text comes from the service's now-playing text plus the URI of a remote item;
            // otherwise from the playlist's current item; otherwise "listening to" plus the
            // station name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0)
                            description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * With no refresh menu item yet, startProgressWhenReady is set so onCreateOptionsMenu shows
     * the spinner once the menu is built.
     */
    private void showRefreshAction() {
        boolean forceSetProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            forceSetProgress = false;
        }
        startProgressWhenReady = forceSetProgress;
    }

    /**
     * Clears the deferred request too, so a later menu build does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    //endregion

    //region Track Info
    private boolean isCachedFileValid(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * Does nothing unless the service is playing this list. With a track it shows the position and
     * starts the one-second updater while playing; without one it shows 0:00. The buttons follow
     * isPlaying either way.
     */
    private void updateProgressDisplay() {
        // if we're playing this playlist, get the current track and its elapsed time
        // if nothing is loaded, show 0:00 like a stopped track
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is reset only after its view was cleared, such as by onStop, so live
                // now-playing updates are not overwritten on every call.
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControlVisibility(audioService.isPlaying());
        }
    }

    // synchronizes the cache states of the playlist's tracks with the audio service
    final class CacheSyncTask extends AsyncTask {
        Radio77107 radio;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = radio.playlist;
            boolean needsAdapterUpdate = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean onWiFi = NetworkState.isWifi();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playingCurrentList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    // The loop also checks isCancelled so onStop's cancel ends the walk early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (radio.audioCacheService.isRegistered(fromUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                            // A flagged entry stays flagged only on Wi-Fi with an existing cached
                            // file.
                            if (cacheItem.flagged) {
                                if (!(onWiFi && radio.isCachedFileValid(cacheItem.fileName))) {
                                    radio.audioCacheService.setFlagged(fromUri, false);
                                    needsAdapterUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWiFi && radio.isCachedFileValid(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlagged(fromUri, true);
                                } else {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                needsAdapterUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only when allowed, and never for live
                            // streams or non-downloadable tracks.
                            if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    radio.audioCacheService.queueDownload(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentList || !isCurrentTrack)) {
                                radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                needsAdapterUpdate = true;
                            }
                        }

                        // The row the service is playing gets STREAMING, PLAYING or PAUSED; in any
                        // other player state the row keeps its status and the loop moves on.
                        if (playingCurrentList && isCurrentTrack) {
                            CacheItem.CacheState playerStatus;
                            if (radio.audioService.isPlaying()) {
                                playerStatus = radio.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!radio.audioService.isPaused())
                                    continue;
                                playerStatus = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setStatus(fromUri, playerStatus);
                            needsAdapterUpdate = true;
                        }
                    }
                } else {
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        if (radio.audioCacheService.isRegistered(fromUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                            if (cacheItem.flagged) {
                                if (onWiFi && radio.isCachedFileValid(cacheItem.fileName))
                                    continue;
                                radio.audioCacheService.setFlagged(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (onWiFi && radio.isCachedFileValid(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlagged(fromUri, true);
                                } else {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            needsAdapterUpdate = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService acs = radio.audioCacheService;
            }
            return needsAdapterUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // No redraw after cancellation, when nothing changed, or when the list view is gone.
            Boolean needRefresh = (Boolean) o;
            if (!isCancelled() && needRefresh && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False for a null URL or for the stream last recorded as returning no metadata.
     */
    private boolean isNewTrackInfo(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * With real metadata the title becomes the item title, two line breaks and the song title, and
     * the shoutcast text lists status, current and unique listeners, peak, max and bitrate on
     * separate lines. Otherwise the title is the item's and shoutcast is empty. Artist, album and
     * year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo() {
    }
    void refreshTrackInfoViews() {
    }
    void prepareTrackInfoDialog() {
    }

    /**
     * Posts to the handler, which belongs to the thread that created this activity, so the dialog
     * work runs there even when a task calls this from elsewhere; the progress dialog is removed
     * before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismissDialog, discards the progress dialog so the
                    // next request builds a fresh one and prepares it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and back both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog;
                        // with no running task the dialog just closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: the info dialog is filled from the trackInfo fields with empty
     * sections hidden, and the progress dialog starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Nothing is filled when the dialog is not meant to be shown or its view was not
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView value = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (value != null) {
                    // An empty title falls back to the "track has no title" string.
                    value.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together when it is empty.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // Live streams get metadata from ShoutcastInfoTask unless their URI previously
                // returned none, in which case empty metadata is shown at once; other tracks use
                // AssetInfoTask for assets or StreamInfoTask by URI.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrack = item;
                            TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // A null result records the URI so the next request for this
                                    // stream skips the network lookup.
                                    if (metadata == null)
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(metadataListener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            // The fetched title is used only when non-empty;
                                            // otherwise the item's own title.
                                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoArtist = info != null ? info.artist : null;
                                            trackInfoAlbum = info != null ? info.album : null;
                                            trackInfoYear = info != null ? info.year : null;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String fromFile = item.uri;
                                String fromFolder = playlist != null ? playlist.folder : null;
                                // Asset path is folder plus "/" plus file when a folder is set;
                                // example: folder "music" and uri "a.mp3" give "music/a.mp3".
                                String filePath = fromFolder != null && !"".equals(fromFolder)
                                        ? fromFolder + "/" + fromFile : fromFile;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
    //endregion
}
