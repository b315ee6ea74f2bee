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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Listens to its own control buttons through onClick, and to row taps and row context-menu
 * creation from PlaylistAdapter. Dialog ids 2 (track info result) and 3 (fetch progress) are built
 * in onCreateDialog and filled in onPrepareDialog.
 */
public class Radio77133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verboseLogging = true;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before onStart for registration to succeed.
     */
    private LocalBroadcastManager broadcastManager = null;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; the share actions pass
     * it to StationNames.getName for fallback text when a track has nothing to describe.
     */
    int stationIndex = -1;
    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or a cancel clears it;
     * it is saved in the bundle, and onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo = false;
    /**
     * The trackInfo fields below are filled by showTrackInfo or restored in onCreate;
     * onPrepareDialog hides a row whenever its field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView; onSaveInstanceState captures it,
     * onPrepareDialog restores it, and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * Item whose info is being fetched. The track-info menu entry sets it before showDialog(3),
     * and onPrepareDialog reads it to start the task. showTrackInfo, a progress-dialog cancel and
     * onDestroy clear it. It is saved as a parcelable, so a recreated activity still knows what it
     * was fetching.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask infoTask = null;
    /**
     * URI of the last live stream whose info came back empty; isNewHtml compares against it so
     * reopening info for that same stream shows the title-only result without a new fetch.
     */
    volatile String lastBadHtml = null;
    /**
     * The activity's own playlist; it is replaced by the loaded or expanded playlist from the
     * manager, and onServiceConnected swaps in the service's instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Refresh action of the options menu; null before the menu exists or when the action was
     * removed, which is why progress requests are deferred through refreshSpinning.
     */
    private MenuItem refreshItem = null;
    /**
     * True when startRefreshProgress ran before refreshItem existed; onCreateOptionsMenu then
     * starts the spinner. It also survives recreation through the bundle.
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; set when the
     * track resources make the playlist expandable.
     */
    private boolean needsRefreshAction;
    /**
     * When true, the playlist comes from the manager's JSON file rather than straight from
     * resources; onRestart and onStop only load, expand or save when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not started from a notification; asks for track 0 to start once
     * playlist and service are both available.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It wins over
     * autoPlayFirst, and both are cleared once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text written by setTitleText, kept even when the title view is missing, so it can be
     * saved and redisplayed after recreation.
     */
    private String statusText;
    /**
     * onStop cancels and clears this background cache reconciliation task.
     */
    private CacheSyncTask cacheSyncTask = null;
    private CacheRequest cacheTask = null;
    /**
     * Views below are looked up lazily. titleText is reset to null in onStop and playTrack, and
     * updateNowPlaying writes the now-playing title only while it is null, so that reset forces a
     * fresh title.
     */
    private TextView titleText = null;
    private TextView timeText = null;
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;
    /**
     * Sound request waiting on a permission: the type code (1 ringtone, 2 notification, 3 alarm)
     * and the row position, both -1 when nothing is pending. Result callbacks read them after the
     * system or settings screen returns.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated messages replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Filled when cacheConnection connects; most cache actions fall back to sending an intent to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * On connect, takes the service from the binder's serviceRef, marks the bound flag, then
     * selects the main cache data file and queues a merge of this station's own cache file into
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77133_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheTask on disconnect leaves no reference to a request from the lost
            // service.
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog and onSaveInstanceState can reach
     * the dialog's child views.
     */
    private View trackInfoView;
    /**
     * Light swatch colour from the toolbar, also painted onto the control strip's background.
     */
    private int themeColor;
    /**
     * applyThemeColor sets currentColor and tints the controls and text with it; activeColor gets
     * the theme's accent derived from it.
     */
    private int currentColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBinding is set just before bindService so a repeated onStart does not bind twice;
     * serviceBound becomes true in onServiceConnected. onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Feature switches for the row context menu: with the shown values the ringtone, notification
     * and alarm entries are left out and only share and track info are added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time display, flipped on each blinker tick.
     */
    private boolean timeVisible = false;
    /**
     * Each tick shows or hides the elapsed-time text in turn. It is started while our playlist is
     * paused, and stopped on prepare, play and stop and in onStop, each time forcing the text
     * visible again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(timeText != null) {
                timeText.setVisibility(timeVisible ? View.VISIBLE :
                        View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Created with the looper of the thread that constructs the activity; task callbacks post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation noted in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService: on connect it syncs the UI, reconciles the two playlists and
     * carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            serviceBound = true;
            // Initialize state
            updateNowPlaying();
            // If the service is paused on our playlist, resume blinking the time, matching what
            // the Paused broadcast would have done while unbound.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // The service may already hold a playlist from an earlier session. A non-empty one
            // that is the same playlist replaces ours, so both point to one object; an empty or
            // missing one is replaced by ours. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Adopt the service's playlist if it is the same one,
                // otherwise hand ours over to the service
                if (currentPlaylist != null &&
                        currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Sets the player type value 3 used throughout this class, and turns off
                        // the service's own auto-play so only the flags below can start a track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must show the service's instance too, or row highlights
                        // would follow a copy that no longer changes.
                        RecyclerView.Adapter<?> rvAdapter =
                                recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            ((PlaylistAdapter) rvAdapter).setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over autoPlayFirst. Both are cleared so a later
                // rebind does not restart playback. As in refreshPlaylistView, auto-play starts only
                // when the service is stopped, or paused on a different playlist.
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: service stopped gives true; paused on another playlist gives true;
                // paused on this playlist gives false, so its paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist);
                // Example: launched with AutoPlayTrack 3 and the service stopped plays row 3; on a
                // stopped service with no extra and a fresh launch, row 0 plays instead.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Row tap from PlaylistAdapter; negative positions are ignored, anything else plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected decodes. Invalid positions get no menu items at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The track-info entry (group 6) appears only when the row has an item; otherwise the
        // header falls back to a generic title.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 leads to dialog 3 and an info fetch for this position.
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {   // Tablets don't have ringtones
                    menu.add(1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            // Groups 1, 2 and 3 map to ringtone, notification and alarm, and each is added only
            // when its switch is on.
            if (notificationEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice: the group id selects the action and the item id is the row
     * position. Position -1 and unknown groups go to the superclass; every handled group returns
     * true even when its guard skips the work.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int position = item.getItemId();

        String title = "";
        String url = "";

        // -1 marks an item that carries no row position, so it cannot belong to a playlist action
        // here.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 19 form the action codes; 11 to 19 cover cache and playback control of a
        // specific row.
        switch (groupId) {
            case 1: // set ringtone
                // Sound actions need two grants: WRITE_SETTINGS first, through the settings screen
                // and onActivityResult, then storage through setSoundWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Builds a text/plain send intent; when no playlist or no item exists, a toast with
            // the matching error string is shown instead.
            case 4: // share track
                if (shareEnabled) {
                    // 0 is never shown, because either intent or a real error id is set on every
                    // path below.
                    int errorMsg = 0;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack returns an empty string when the item has neither
                            // title nor URI, which switches to the station-name text.
                            String shareText = describeTrack(audioItem);

                            if (shareText.length() == 0) {
                                String appName = StationNames.getName(this,
                                        stationIndex);

                                shareText = getString(R.string.listening_to,
                                        appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    shareText);
                        } else {
                            errorMsg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsg = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            // Track info: remember the item and show dialog 3; onPrepareDialog for id 3 then
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Cache and play: builds a PendingIntent that asks AudioService to play this row of
            // this playlist, then hands the download of the item's URI, with that intent, to the
            // cache service. Live streams and non-downloadable items are skipped.
            case 11:    // cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so later calls cannot overwrite an earlier pending intent with the same
                        // intent.
                        int playIntentId = RequestCodes.next();
                        title = audioItem.title;
                        url = audioItem.uri;

                        Playlist plist = playlist;

                        // The extras identify the track, the playlist id, the manager action
                        // prefix and a title, so the service can replay the row without this
                        // activity.
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class)
                                .putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                                        position)
                                .putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE",
                                        3);
                        if (plist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
                                    plist.id);
                        }
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77133_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }

                        // A second PendingIntent that loads this station's playlist JSON lets the
                        // service rebuild the playlist if it has none in memory.
                        Intent loadIntent = Radio77133_PlaylistManager.createLoadIntent(this,
                                "Radio77133_playlist.json");
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // With flags 0, getService may still return null, which is reported as a
                        // toast.
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                playIntentId,
                                playIntent,
                                0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Bound: call the cache service directly. Unbound: start it with a
                            // DOWNLOAD intent carrying the URI, AUTOPLAY true and the play intent,
                            // which amounts to the same request.
                            if (audioCacheService != null) {
                                audioCacheService.download(url,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                android.content.Intent cacheIntent =
                                        new android.content.Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                                (android.net.Uri) null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                        url);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Cache only: queues the download, or starts the cache service with AUTOPLAY false
            // when it is not bound.
            case 12:    // cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        url = audioItem.uri;

                        // Live streams are not cached
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(url);
                        } else {
                            android.content.Intent cacheIntent =
                                    new android.content.Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                            (android.net.Uri) null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                    url);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Restore cancels the item's download; it needs a bound cache service and does nothing
            // otherwise.
            case 13:    // restore track
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries share one path: make this row current and start playback.
            case 14:    // play
            case 15:    // play file
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause only acts when the service is playing our playlist and this row is its current
            // track; pausing any other row does nothing.
            case 16:    // pause
                if (audioService != null) {
                    boolean pause = false;
                    Intent pauseIntent = null;
                    if (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        pause = true;
                    }
                    if (pause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            // Stop applies the same rule as pause: only the current row of the playlist the
            // service is playing.
            case 17:    // stop
                if (audioService != null) {
                    boolean stop = false;
                    Intent stopIntent = null;
                    if (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        stop = true;
                    }
                    if (stop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the current playing row: stop playback and, when the cache service is bound,
            // zero its saved position. For any other row, zero the saved position only, which
            // needs the cache service. The list redraws whenever a reset happened.
            case 18:    // reset position to start
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        reset = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter<?> adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy of the row's audio, directly or through a DELETE intent to
            // the cache service.
            case 19:    // purge track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        url = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(url);
                        } else {
                            android.content.Intent cacheIntent =
                                    new android.content.Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                            (android.net.Uri) null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                    url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached after any handled group, telling the system the choice was consumed.
        return true;    // return true to indicate success
    }

    /**
     * Options menu handler. result stays false for unhandled items, which then go to the
     * superclass; the two shuffle entries also leave it false, so the superclass still sees them
     * after the mode changes.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            // Stop sends the service's stop action; it still reports handled when there is no
            // service.
            case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            result = true;
            break;

            // Share text priority: the service's now-playing text plus the URI of a remote current
            // item; otherwise the description of our playlist's current row; otherwise "listening
            // to" with the station name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The "no track" placeholder is treated as empty, so it never ends up in the
                    // shared text.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += String.valueOf(audioItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but our playlist has a current index.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String appName = StationNames.getName(this, stationIndex);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            // Refresh saves the scroll position first, because the reload resets the list, then
            // re-expands the playlist from resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Repeat entries act only with a playlist and pass no toast text.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Reports that there is no current track; the list is not scrolled.
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is about to show. For id 2 it copies the trackInfo fields
     * into the inflated view; for id 3 it starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Requires the flag and the inflated view; a dialog 2 shown without both keeps whatever it
        // last displayed.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the "no title" string rather than a blank line.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    titleText.setText(getString(R.string.
                            track_has_no_title));
                } else {
                    titleText.setText(trackInfoTitle);
                }
            }

            // Artist, album, year, statistics and description each have a heading, a divider line
            // and a text view; all three are hidden together when the field is empty, so no empty
            // headings remain.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null ||
                    trackInfoShoutcast.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null ||
                    trackInfoDescription.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Only the description block restores the scroll, since it is the part long
                    // enough to need scrolling.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers scrollTo until after the current layout work, so the
                        // restored offset is applied to measured content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }

        } else if (id == 3) {
            // A null item means nothing is pending, and the progress dialog is removed below.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // For live streams the item URI is handed to the HTML info task. A URI that
                // already failed skips the network and shows the title-only result at once.
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    if (isNewHtml(html)) {
                        pendingInfoItem = item;

                        TrackInfoTask.Listener cb =
                                new TrackInfoTask.Listener() {
                                    public void onTrackInfo(TrackMetadata result) {
                                        if (result == null) {
                                            onError();
                                            return;
                                        }
                                        showTrackInfo(item, result);
                                    }

                                    public void onError() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                };
                        // infoTask is stored before execute so a cancel of dialog 3 can stop it.
                        ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(cb);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-live items use an asset task or a stream task, both reporting to the
                    // same listener: a null result counts as an error, and an error shows the
                    // title-only info.
                    pendingInfoItem = item;
                    TrackInfoTask.Listener cb =
                            new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackMetadata result) {
                                    if (result == null) {
                                        onError();
                                        return;
                                    }
                                    showTrackInfo(item, result);
                                }

                                public void onError() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };

                    // Start an async task to get the info
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        infoTask = assetTask;
                        try {
                            // Asset path: the playlist folder is prefixed when set, so folder
                            // "audio" with URI "a.mp3" opens "audio/a.mp3".
                            String filename = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // openFd failed, for example for a missing or compressed asset: the
                            // fetch state is cleared, then the posted code drops dialog 3 and
                            // shows the title-only info.
                            e.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        TrackMetadata track =
                                                TrackMetadata.empty();
                                        showTrackInfo(item, track);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read as a stream from its URI.
                        StreamInfoTask streamTask = new StreamInfoTask(cb);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The dialog cannot be removed while it is being prepared, so the removal is
                // posted to run afterwards.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes an info fetch: clears the task state at once, then posts the UI work, which removes
     * the progress dialog, fills the trackInfo fields and shows dialog 2. Posting runs that work
     * on the handler's thread whatever thread the task called back on.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // Without metadata only the item title is shown and the statistics text stays
                    // empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Platform line separator, used to break the title and statistics into
                        // lines.
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Rock Radio" and song "Tune" give "Rock Radio", a
                        // blank line, then "Tune"; an empty song title leaves just "Rock Radio".
                        trackInfoTitle = metadata.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = "" + item.title + newline +
                                    newline + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline.
                        int id = metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        // Five lines: online state, current and unique listeners, peak, maximum
                        // listeners and bitrate, each formatted through a string resource.
                        shoutcast = "" +
                                getString(id) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // These are blanked so their rows hide; only title, statistics and the item's
                    // description are filled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // Remembering a live stream that produced no metadata lets isNewHtml skip it
                    // next time.
                    if (item.type.isLiveStream() &&
                            (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * False for null or for the URI that last failed. Example: lastBadHtml "x" with "x" gives
     * false, with "y" gives true.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling by
     * back or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause while playing and play otherwise. Playing counts only when the service's
     * playlist is ours, so playback of another playlist shows the play button here.
     */
    private void updateControlButtons(boolean playing) {
        // Hide play and pause buttons when appropriate
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the pending request, then ensures storage write permission. The sound type doubles as
     * the request code, 1, 2 or 3, matching the PERMISSION_REQUEST constants that
     * onRequestPermissionsResult switches on. With permission already granted it sets the sound at
     * once.
     */
    private void setSoundWithPermission(int soundType, int position) {
        permissionRequestType = soundType;
        permissionRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, an explanation dialog comes first; only its positive
            // button leads to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the stored field, which still holds
                                // the same soundType set at the start of this method.
                                ActivityCompat.requestPermissions(Radio77133.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;

                            default:
                                // The negative button clears the pending request, so a later
                                // result cannot act on it.
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio77133.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Menu codes map to startSetSound types 1 to 1, 2 to 2 and 3 to 4; getSoundTypeName
            // accepts only 1, 2 and 4.
            switch (soundType) {
                case 1:
                    startSetSound(position, 1);
                    break;

                case 2:
                    startSetSound(position, 2);
                    break;

                case 3:
                    startSetSound(position, 4);
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Opens the system screen for granting WRITE_SETTINGS to the app. The pending type and track
     * stay set on the positive path so onActivityResult can continue with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        permissionRequestType = soundType;
        permissionRequestTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        // REQUEST_WRITE_SETTINGS (50) routes the return to onActivityResult.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    default:
                        // Declining clears the pending request.
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });


    }

    /**
     * Completes the storage permission request started in setSoundWithPermission, using the stored
     * track. The pending request is cleared after any result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array means the request was interrupted, which counts as not
        // granted.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If user canceled, array will be empty
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionRequestTrack, 1);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                // If user canceled, array will be empty
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionRequestTrack, 2);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                // If user canceled, array will be empty
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionRequestTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Ignores null or empty text; the toast is created once with empty text and then reused.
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
     * Picks the colour for the playback controls. -1 asks for the primary colour of the toolbar
     * theme; when that attribute does not resolve, currentColor keeps its previous value. Any
     * other value is used directly. The colour then tints play, pause, stop and the title and time
     * texts.
     */
    private void applyThemeColor(int wantColor) {
        int attr = -1;

        if (wantColor == -1) {
            if ((attr = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme)) != 0) {
                wantColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                currentColor = wantColor;
            }
        } else {
            currentColor = wantColor;
        }
        activeColor = currentColor;

        // activeColor falls back to currentColor unless the toolbar theme supplies an accent.
        if ((attr = ThemeUtils.resolveAttribute(this,
                R.attr.toolbar_theme)) != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), currentColor);
        }

        // SRC_IN replaces the icon's own colours with the tint while keeping its shape.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to our playlist, then stores its enum name under
     * REPEAT_MODE; a non-empty msg is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference synchronously before returning.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE, where getPlaylistMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Starts rebuilding the playlist from the four track resource arrays through the manager's
     * EXPAND action. The shell playlist is published with setSharedPlaylist before the intent is
     * sent. The manager also saves the result to the JSON file and announces it with
     * PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        int filesArray = R.array.Radio77133_track_files;
        int titlesArray = R.array.Radio77133_track_titles;
        int descriptionsArray = R.array.Radio77133_track_descriptions;
        int typesArray = R.array.Radio77133_track_types;

        Intent intent = new Intent(
                "com.gardario.Music70s.radio.Radio77133.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio77133_PlaylistManager.class);
        // The shell carries name, source, shuffle mode from preferences, repeat off and the owning
        // class; the manager adds the tracks from the resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77133/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Playlist newPlaylist = expander.build();
        Radio77133_PlaylistManager.setSharedPlaylist(newPlaylist);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                filesArray);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                titlesArray);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsArray);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typesArray);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
                "Radio77133_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The service runs asynchronously; nothing of the new playlist is available until the
        // broadcast arrives.
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to load this station's JSON file no older than maxAgeMilliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77133.PlaylistManager.action.LOAD",
                null,
                this,
                Radio77133_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
                "Radio77133_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list, creating the adapter once and reusing it
     * afterwards. It then scrolls back to the saved position and, when the service is known, runs
     * the pending auto-play under the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio77133);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter)(adapter);
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restoring right after the adapter change keeps the list from jumping to the top on each
        // reload.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Both flags are cleared here as well, so the later service connection does not start
            // a second track.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Reloads the content ad into its layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up views and service-independent state. Order matters: the controls stub is inflated
     * before the buttons are looked up, the RecyclerView before any playlist is shown, and saved
     * state is read before deciding how to load the playlist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed in onStart for registering receivers.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77133_activity_title);

        // Replaces the stub with the radio control layout; NO_ID lets the inflated layout keep its
        // own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation produced nothing, the placeholder is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All three buttons send clicks to onClick.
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
        // The RecyclerView's own size does not depend on the number of rows, so adapter updates
        // need not trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the default station is used; stationIndex has no other source here.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when a track-info dialog or fetch is being restored; it selects a max age of 0 for
        // the playlist load below.
        boolean readyToPlay = false;

        // Restores everything onSaveInstanceState wrote; a fresh start skips this block and the
        // fields keep their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            readyToPlay = showingTrackInfo;

            // Keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingInfoItem != null) {
                readyToPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            // The restored status text is written back to the title view immediately.
            String status = savedInstanceState.getString("StatusText");
            statusText = status;
            if (status != null) {
                setTitleText(status);
            }
            // The menu does not exist yet, so the refresh spinner state waits for
            // onCreateOptionsMenu.
            refreshSpinning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh start, so recreation does not replay.
        // autoPlayFirst is also off when opened from a notification, which leaves the current
        // playback alone.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded from its saved file; otherwise
        // the playlist is built at once from the resource arrays and shown.
        if (!Radio77133_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77133_track_types,
                    R.array.Radio77133_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;

                // Force a reload while track info is being restored,
                // otherwise accept a saved playlist up to a day old.
                long maxAge = readyToPlay || showingTrackInfo ? 0 : 86400 *
                        1000;
                // Max age is 86400 * 1000 = 86,400,000 ms normally, or 0 when restoring track
                // info.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: addTracks reads the four arrays directly, so the list is
                // ready without any service round trip.
                int filesArray = R.array.Radio77133_track_files;
                int titlesArray = R.array.Radio77133_track_titles;
                int descriptionsArray =
                        R.array.Radio77133_track_descriptions;
                int typesArray = R.array.Radio77133_track_types;
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.name = "Radio77133/radio_playlist_34";
                expander = expander.addTracks(this,
                        filesArray,
                        titlesArray,
                        descriptionsArray,
                        typesArray);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its pending broadcast will deliver the playlist. On a fresh
            // start the refresh flags are recomputed from resources; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                needsRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio77133_track_types,
                        R.array.Radio77133_track_files);
                playlistExpandable = needsRefreshAction;
            }

            // Shows the spinner while the expansion already running finishes.
            if (Radio77133_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme's primary colour.
        applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs, which the activity caches per id until removeDialog. Id 2 is an
     * alert wrapping the inflated track-info layout, and id 3 an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState need its child
                // views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or by cancel clears the flag, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the running task and removes the dialog, so
            // the next showDialog(3) builds it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running the cancel only closes the dialog, which stays
                        // cached.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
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

    /**
     * Inflates the options menu. Share is shown as an action with its icon, or removed. Refresh is
     * kept only when the playlist is expandable and then remembered in refreshItem, so a spinner
     * requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            // Clearing refreshItem makes startRefreshProgress fall back to only remembering the
            // request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                menu,
                false);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this,
                "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77133_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Main layout holding the recycler, the control stub and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control strip. Play, pause and stop send actions to the bound service and do
     * nothing without it. Previous and next act through the service only when it is playing our
     * playlist; otherwise they move our playlist's cursor locally and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Handing over our playlist first makes the play action use it rather than
                        // whatever the service held.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // Plays the current row; without a playlist, index 0 is sent.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE",
                                3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // isPlayingPlaylist also guarantees audioService is non-null for the intent
                    // below.
                    if (isPlayingPlaylist()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(prevIntent);
                    } else {
                        // Not playing ours: only the highlighted row moves, and nothing starts
                        // playing.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter<?> rvAdapter =
                                    recyclerView.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter<?> rvAdapter =
                                    recyclerView.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles against the stored preference rather than the playlist's field, and
                    // the toast names the new state.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;


                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                    // mode counts as OFF, so the first tap selects ONE_TRACK.
                    switch(playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Writes the state onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending fetch is stored; a missing key restores as null.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is shown; otherwise the key is absent
        // and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a deferred refresh spinner and the menu decisions across recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Set when the activity hands over a non-configuration instance and cleared in each onPause.
     */
    private boolean retainingInstance = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService once, registers the three local receivers if they are not already
     * registered, and refreshes the now-playing display; before the bind completes that refresh
     * does nothing.
     */
    public void onStart() {
        super.onStart();

        // Player type preference is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Setting the flag before bindService blocks a second bind until onStop clears it.
            serviceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio state, now-playing text, position, track change and error broadcasts all go to
        // AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter bcFilter = new IntentFilter(
                    "com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            bcFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            bcFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            bcFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            // Local intent filters also need the default category for actions sent with it.
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, bcFilter);
            }
        }
        // Ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter bcFilter = new IntentFilter(
                    "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            bcFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, bcFilter);
            }
        }
        // Load, not-loaded, saved, expanded and error results from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter bcFilter = new IntentFilter(
                    "com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcFilter.addAction("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcFilter.addAction("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcFilter.addAction("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcFilter.addAction("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.ERROR");
            bcFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, bcFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * On return to a stopped activity, an expandable playlist is refreshed: EXPANDED re-expands
     * it, SAVED reloads the file if under a day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Releases what onStart acquired and saves the playlist. Unbinding and unregistering here
     * pairs with onStart, so the receivers only run while the activity is started.
     */
    public void onStop() {
        super.onStop();

        // Skips saving while the manager is busy, so this save does not overlap its own save or
        // expansion.
        if (playlistExpandable) {
            // Skip saving while the playlist is being saved or expanded
            if (!Radio77133_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if only a bind is in progress, since bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (timeBlinker != null) {
            // The time text is forced visible so it is not left hidden in mid-blink.
            timeBlinker.stop();
            if (timeText != null) {
                timeText.setVisibility(View.VISIBLE);
            }
        }

        // progressUpdater may be queued on either view, so both are cleared.
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Forgetting these views makes the next updateNowPlaying look them up and rewrite the
        // title.
        titleText = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback snapshot each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any info fetch so no result arrives after destruction, and drops the service
     * reference.
     */
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Parent activity classes for navigation, from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the toolbar's palette: a light swatch other than -1 colours the control strip, and the
     * dark swatch is passed to applyThemeColor, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrant, int darkVibrant) {
        if (lightVibrant != -1) {
            themeColor = lightVibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }

        applyThemeColor(darkVibrant);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background check that lines up the cache database with reality for each playlist item: it
     * fixes flags whose file is missing or present, re-queues QUEUED downloads and corrects stale
     * playing states. It returns whether anything changed, so the list can redraw.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it from
         * the worker thread.
         */
        Radio77133 owner;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean updated = false;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean canDownload = true;
                // Checked once per run; only queued downloads depend on it.
                boolean connected = NetworkState.isDownloadAllowed();

                // With a bound audio service the playback states are corrected too; without one
                // only the cached files are verified.
                if (owner.audioService != null) {
                    // live means the service is playing our playlist; otherwise the current item
                    // is empty, so no row counts as current.
                    boolean live = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = live ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // While we're at it, make sure that any items that are
                    // still playing are set correctly in the database
                    int count = owner.playlist.size();
                    // Stops early once cancelled, which onStop does.
                    for (int index = 0;
                         index < count && !isCancelled();
                         ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            // Unregistered URLs have no database entry to fix, but can still get a
                            // live state written below.
                            if (owner.audioCacheService.isRegistered(url)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getItem(url);

                                // Flagged entries without a file on disk are unflagged.
                                if (cacheItem.flagged) {
                                    // Item is flagged in the database, so
                                    // before we unflag it, make sure there
                                    // is not actually an item in the cache
                                    boolean exists = canDownload &&
                                            owner.cachedFileExists(cacheItem.fileName);

                                    if (!exists) {

                                        // Item is flagged, but there is no
                                        // cached file.  Unflag it.
                                        owner.audioCacheService.setFlagged(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Item is DOWNLOADED. Flag it if it is
                                    // in the cache, otherwise reset it
                                    boolean exists = canDownload &&
                                            owner.cachedFileExists(cacheItem.fileName);

                                    // A DOWNLOADED entry whose file exists becomes flagged;
                                    // without the file it is reset to NONE.
                                    if (exists) {

                                        // Cache item exists, so flag it
                                        owner.audioCacheService.setFlagged(url, true);
                                    } else {

                                        // Cache item doesn't exist, so reset its state
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Example: an entry left QUEUED from an earlier run is queued
                                // again when downloads are allowed, unless the item is live or not
                                // downloadable.
                                if (connected &&
                                        itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!live || !current) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item gets the service's real state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service writes
                            // nothing.
                            if (live && current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {

                    // While we're at it, make sure flagged and downloaded
                    // items really are in the cache
                    int count = owner.playlist.size();
                    // Same file checks as above, without any playback-state handling.
                    for (int index = 0;
                         index < count && !isCancelled();
                         ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isRegistered(url)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getItem(url);

                                if (cacheItem.flagged) {
                                    // Item is flagged in the database, so
                                    // before we unflag it, make sure there
                                    // is not actually an item in the cache
                                    boolean exists = canDownload &&
                                            owner.cachedFileExists(cacheItem.fileName);

                                    if (!exists) {

                                        // Item is flagged, but there is no
                                        // cached file.  Unflag it.
                                        owner.audioCacheService.setFlagged(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Item is DOWNLOADED. Flag it if it is
                                    // in the cache, otherwise reset it
                                    boolean exists = canDownload &&
                                            owner.cachedFileExists(cacheItem.fileName);

                                    if (exists) {

                                        // Cache item exists, so flag it
                                        owner.audioCacheService.setFlagged(url, true);
                                    } else {

                                        // Cache item doesn't exist, so reset its state
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }

                }
            }

            // True if any database entry was changed.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean updated) {
            // Redraws only for an uncancelled run that changed something, leaving the list
            // untouched otherwise.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter<?> adapter =
                        owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Always "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Publishes our playlist through setSharedPlaylist, then asks the manager to write it to the
     * station's JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77133.PlaylistManager.action.SAVE",
                null,
                this,
                Radio77133_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
                "Radio77133_playlist.json");
        Radio77133_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist is fetched with
     * getSharedPlaylist and becomes ours with repeat off and the stored shuffle mode. A missing
     * file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced: the service takes the new list only if
                // it had none or was on our old one, so another playlist it is playing is left
                // alone.
                boolean setAudio = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newlyLoadedPlaylist =
                        Radio77133_PlaylistManager.getSharedPlaylist();

                if (newlyLoadedPlaylist != null) {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The live playlist is reconciled before the view refresh, which may auto-play
                    // from it.
                    updateLivePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is written straight back to the file.
                    savePlaylistFile();
                    if (setAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Now-playing text and the paused blink are resynced for the new list.
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list; no save is needed because the expand
                // request asked the manager to save.
                boolean setAudio = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newlyExpandedPlaylist =
                        Radio77133_PlaylistManager.getSharedPlaylist();

                if (newlyExpandedPlaylist != null) {
                    playlist = newlyExpandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateLivePlaylist(playlist);
                    refreshPlaylistView();
                    if (setAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Any expansion answer ends the spinner, even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.gardario.Music70s.radio.Radio77133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws for a name that
                // is not one.
                String status = intent.getStringExtra(
                        "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes position the current row and asks the service to play it. Nothing is sent unless the
     * adapter returns an item for that position and the service is known; without a bound service
     * the play intent is also used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set first, so the playlist handed to the service already points at the
            // chosen row.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // Uses the adapter's view of the row, since it can differ from the playlist during a
        // reload.
        RecyclerView.Adapter<?> rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
            item = ((PlaylistAdapter) rvAdapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra(
                    "com.gardario.Music70s.radio.extra.TRACK_INDEX",
                    position);
            startService(playIntent);

            // Service started, but if we are not bound yet, bind now
            titleText = null;
            // Not yet bound: bind with the same intent, and onServiceConnected will update the
            // display. Bound: update it now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Only update now playing if we're already
                // bound, otherwise we'll get our text from
                // service binding
                updateNowPlaying();
            }

        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * When the service's playlist does not match ours, it must be the same playlist as newPlaylist
     * or nothing changes. The current index is then recovered from the service's current item,
     * first by item and then by URI, and the service's playback state is copied over.
     */
    private void updateLivePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist livePlaylist = audioService.getPlaylist();

            if (livePlaylist != null) {
                Playlist.prepare();
                // A live list that matches ours needs no index repair, only the state copy and the
                // hand-over.
                if (!livePlaylist.matches(playlist)) {
                    // The service is playing an unrelated playlist, so it is left untouched.
                    if (!livePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Patch up the playlist index

                    int index = livePlaylist.getCurrentIndex();

                    // The live index is trusted only if it points at the item the service reports
                    // as current.
                    if (index == -1 ||
                            !AudioItem.areSame(livePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Live playlist has no current track or has a
                        // track that differs from this one. Try to get
                        // the current track of the service if possible.
                        AudioItem currentTrack = audioService.getCurrentItem();

                        index = -1;
                        if (currentTrack != null) {
                            // Try to find the index in the new playlist
                            index = newPlaylist.indexOf(currentTrack);
                            // Example: the service is playing a URI that moved from row 4 to row 5
                            // in the new list; if indexOf misses it, indexOfUri still returns 5.
                            if (index == -1) {
                                // Try to find the index with just matching url
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        // Set the current track
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState =
                        audioService.getState();
            }

            // Also reached when the service had no playlist, so the new list is always handed over
            // in that case.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the service exists and holds the same playlist as ours; most UI updates
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Name of a sound type for messages; only 1 ringtone, 2 notification and 4 alarm are accepted,
     * which matches what startSetSound receives.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            // Any other code throws, so callers must pass the mapped codes, not the menu's 1 to 3.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so true is returned; from 23 the runtime
     * check decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and reports PHONE_TYPE_NONE;
     * without a manager it assumes telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() ==
                    TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Back from the write-settings screen: if the grant now holds and a request is pending, the
     * storage step runs next; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent resultIntent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // returned from the write settings screen
                if (permissionRequestType != -1 &&
                        permissionRequestTrack != -1) {
                    setSoundWithPermission(permissionRequestType,
                            permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Builds share text for an item. Example: title "Intro", album "Live", artist "Band" gives
     * "Intro (Live, Band)", and a remote item appends a space and its URI. With no title the URI
     * alone is used. Non-empty text is wrapped in the listening_to string; otherwise an empty
     * string is returned.
     */
    private String describeTrack(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean album = audioItem.album != null &&
                        audioItem.album.length() > 0;
                boolean artist = audioItem.artist != null &&
                        audioItem.artist.length() > 0;
                boolean year = audioItem.year != null &&
                        audioItem.year.length() > 0;
                // Inside the parentheses album comes first, then artist, then year, joined by
                // commas, and only the present ones appear.
                if (album || artist || year) {
                    title += " (";
                    if (album) {
                        title += audioItem.album;
                        if (artist) {
                            title += ", " + audioItem.artist;
                        }
                        if (year) {
                            title += ", " + audioItem.year;
                        }

                    } else if (artist) {
                        title += audioItem.artist;
                        if (year) {
                            title += ", " + audioItem.year;
                        }
                    } else {
                        title += audioItem.year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                shareText = title;

            } else if (audioItem.uri != null &&
                       audioItem.uri.length() > 0) {
                // The bare URI is used only when there is no title.
                shareText = audioItem.uri;
            }

        }
        // An empty result lets callers fall back to the station-name text.
        return shareText.length() > 0 ?
                getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Sets a playlist item as a system sound through SetRingtoneService. The chain of checks is
     * external storage mounted, playlist present, valid row, item not a live stream, and telephony
     * for ringtones (type 1). Each failed check shows its own toast.
     */
    private void startSetSound(int position, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(
                            position);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Ringtones need a phone; notification and alarm sounds do not.
                        if (hasTelephony() || soundType != 1) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot become a sound; the message names the sound type.
                        String message = "";
                        String soundName = getSoundTypeName(soundType);
                        message = getString(R.string.unable_to_set_live_stream,
                                soundName);
                        Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    int stringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this,
                            stringId,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Storage not mounted; the message again names the sound type.
            String message = "";
            String soundName = getSoundTypeName(soundType);

            message = getString(R.string.unable_to_set_no_external_storage,
                    soundName);
            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Finds the time view on first use and ignores the text if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so saved state keeps the text even without a
     * title view.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Preference file for the repeat and shuffle modes, separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.AudioActivity",
                android.content.Context.MODE_PRIVATE);
        return prefs;
    }

    private void restoreListPosition() {
        // Activity-private preferences; a missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore preferences
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shuffle mode lookup order: stored preference, our playlist, the service, and finally
     * SEQUENTIAL. A stored name that is no longer a valid constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ?
                prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ?
                Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Starts the spinner on the refresh action or, while that item does not exist yet, remembers
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        refreshSpinning = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the spinner if present and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes title, elapsed time and buttons from the service, but only while it plays our
     * playlist. The title is written only when titleText is null, which is the state after onStop
     * or playTrack. While playing it schedules progressUpdater for one second later.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                // A position of -1 means unknown and is shown as 0:00.
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Ticks the seek bar and time text from the service position once per second, and reposts
     * itself only while playing, so a pause or stop ends the cycle. It posts through the seek bar
     * when present, otherwise through the time text; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Permission request codes equal the menu's sound type codes 1 to 3, so setSoundWithPermission
     * can pass the type straight through.
     */
    static private final int PERMISSION_REQUEST_RINGTONE = 1;
    static private final int PERMISSION_REQUEST_NOTIFICATION = 2;
    static private final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    static private final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Theme helper of the base activity, shared by all instances; isParentReachable consults it.
     */
    static private AndromoActivity.ThemeHelper activityHelper
            = new AndromoActivity.ThemeHelper();
    /**
     * Receivers are null while unregistered; onStart registers only null ones, and onStop
     * unregisters and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private AudioServiceReceiver audioReceiver = null;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(
                        action);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them unless the service is
     * playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // It may be from another playlist, so ignore it
                return;
            }

            // The STATE extra names an AudioService.PlaybackState constant and picks the case
            // below; the list is redrawn after every state change.
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.gardario.Music70s.radio.extra.STATE");

                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE",
                        0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(
                        stateName);
                switch (playerState) {
                    // Preparing shows the pause button and the new title, stops any blink and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);

                        if (timeBlinker != null && timeText != null) {
                            timeBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();

                        // State change may have turned play and pause buttons
                        // on or off
                        updateControlButtons(true);
                        if (timeBlinker != null && timeText != null) {
                            timeBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updateControlButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    // Stopped zeroes progress, shows play, ends blinking and clears leftover
                    // status text.
                    case  Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (timeBlinker != null && timeText != null) {
                            timeBlinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        // Clear up any leftover progress text like
                        // "Starting replay..." or error messages.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.
                                        no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // Row icons depend on the playback state, so the whole list is redrawn.
                RecyclerView.Adapter<?> rvAdapter =
                        recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // The position extra defaults to 0 and updates the seek bar when present and the
                // time text in any case.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION",
                                    0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // Empty text becomes the "no track" string. Example: while stopped with status
                // "Buffering", incoming text is blanked instead of shown.
                String nowPlaying = intent.getStringExtra(
                        "com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null) {
                    // Clear the text while stopped unless it is the
                    // "no track" message
                    if (!statusText.equals(getString(R.string.
                            no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(
                    action)) {
                // Nothing to do for a track change
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with their message; a missing message changes
                // nothing.
                String message = intent.getStringExtra(
                        "com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

}
