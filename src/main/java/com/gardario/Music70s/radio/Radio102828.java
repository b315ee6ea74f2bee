/*
 * Shows a fixed radio playlist in a RecyclerView and drives its playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when expandable,
 * loaded from a saved JSON file or expanded by the playlist manager service. The manager reports
 * back through local broadcasts to PlaylistManagerReceiver, which installs the new playlist and
 * hands it to the audio service when that service is on this list or has none. The audio service's
 * state, position, title and errors arrive as local broadcasts to AudioServiceReceiver, which
 * updates the title, time text, seek bar, play and pause buttons and the blinking time display.
 * Receivers and the service binding are set up in onStart and released in onStop. The track info
 * dialog, ringtone and alarm setting, sharing, and the shuffle and repeat preferences are handled
 * through the context and options menus.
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
 * Receives its own control clicks and the playlist adapter's item click and context menu
 * callbacks; refreshTrackList passes this activity to the adapter constructor three times, once
 * for each role.
 */
public class Radio102828 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Mirrors the audio service's local broadcasts in the control bar. It is registered in onStart
     * and unregistered in onStop, so these UI updates arrive only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore updates from the service when the playlist isn't active
            if (isPlaylistActive()) {
                // The state extra must be the exact name of a PlaybackState constant: valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // when the extra is missing.
                if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                    intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing means a new track is starting, so the time text goes back to
                        // 0:00 and the seek bar to 0. The pause button shows only if this playlist
                        // is still the service's, because updatePlayButtons also checks
                        // isPlaylistActive.
                        case Preparing:
                            if (audioService != null) {
                                // Display the title supplied by the audio service unconditionally
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            // The blinker toggles the time text between visible and invisible, so
                            // stopping it mid-cycle could leave the text hidden; it is forced back
                            // to VISIBLE. The same pair of steps recurs for Playing and Stopped.
                            if (blinkTimer != null) {
                                if (timeView != null) {
                                    blinkTimer.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // updateNowPlaying reads the position from the service and, while
                            // playing, schedules progressUpdater to advance the time text once a
                            // second.
                            updateNowPlaying();
                            updatePlayButtons(true);
                            if (blinkTimer != null) {
                                if (timeView != null) {
                                    blinkTimer.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinker, which flashes
                            // the time text until another state or onStop stops it.
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                if (timeView != null) {
                                    blinkTimer.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // If there isn't a track selected ("No Track"), don't clear the
                            // selection
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                    }
                    // Every row is redrawn after any of the four states, so the list follows the
                    // new playback state. recyclerView is assumed non-null, as onCreate sets it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra counts as 0. The same value feeds the seek bar and
                    // the formatted time text; when the seek bar is absent only the text changes.
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Null or empty text becomes the no_track string. Non-empty text while the
                    // service is stopped is blanked unless the title already shows no_track. For
                    // example, stopped with the title "Song A" and new text "Song B" gives "", but
                    // with the title showing no_track the new text "Song B" is shown.
                    String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, just clear the title out
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTitleText(text);
                } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title in place; any other message replaces
                    // it.
                    String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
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
     * Handles the manager's replies to the LOAD command sent by loadPlaylist and the EXPAND
     * command sent by expandPlaylist, plus its save and error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old list. A service holding no playlist also counts as active, so the new
                // list is handed to it. This local shadows the isPlaylistActive() method.
                boolean isPlaylistActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Every load resets repeat to OFF, while shuffle comes from the saved preference
                // through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager publishes its result through a static getter, not through the
                // broadcast intent. A null result leaves the current playlist and list untouched.
                Playlist newPlaylist = Radio102828_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // applyLoadedPlaylist carries the service's current track and playback state
                    // over to the new list and gives the list to the service, before the adapter
                    // is pointed at it and the list is written back through the manager.
                    applyLoadedPlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // This calls the isPlaylistActive() method, which now tests the newly
                    // installed list. The blinker restarts if the service is paused on it,
                    // matching what onServiceConnected does.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if we couldn't load it from the saved file
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, but there is no savePlaylist here: expandPlaylist
                // asks the manager to save after expanding.
                boolean isPlaylistActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio102828_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylist(playlist);
                    refreshTrackList();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                hideRefreshAnimation();
            } else if ("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles every playlist item's cache entry with the files on disk and
     * with what the audio service is playing. It returns true when any entry changed, and
     * onPostExecute then redraws the list. All state is read through radio, which must be set
     * before execute; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio102828 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateNeeded = false;
            if (radio.playlist != null) {
                if (radio.cacheService != null) {
                    // When allowStreaming is false, the existence checks below are skipped and
                    // treated as missing, so flagged entries get unflagged and DOWNLOADED entries
                    // drop to NONE.
                    boolean allowStreaming = NetworkState.isWifi();
                    boolean allowCaching = NetworkState.isDownloadAllowed();
                    if (radio.audioService != null) {
                        // Compared in the direction playlist-to-service. When the service is on
                        // another playlist, the empty item stands in as the current item, and the
                        // playing-state update further down also needs isPlaylistActive, so it is
                        // skipped either way.
                        boolean isPlaylistActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                        AudioItem currentItem;
                        if (isPlaylistActive) {
                            currentItem = radio.audioService.getCurrentItem();
                        } else {
                            currentItem = AudioItem.empty();
                        }
                        // Walk the list of items in the playlist and update their status
                        int numTracks = radio.playlist.size();
                        for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex) {
                            // Checked before each item so that cancel(true) from onStop ends the
                            // walk between items.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = radio.playlist.getItem(trackIndex);
                            if (item != null) {
                                String currentUri = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                // Only items the cache service knows are reconciled here;
                                // unregistered items still reach the playing-state update below.
                                if (radio.cacheService.isRegistered(currentUri)) {
                                    CacheItem cacheEntry = radio.cacheService.getItem(currentUri);
                                    // A flagged entry whose file cannot be confirmed is unflagged.
                                    // A flagged entry whose file exists stays unchanged and does
                                    // not count as an update.
                                    if (cacheEntry.flagged) {
                                        boolean isCaching;
                                        if (allowStreaming && radio.cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                            // See if the cached file exists
                                            String path = radio.cacheService.getFilePath(cacheEntry.fileName);
                                            File file = new File(path);
                                            isCaching = file.exists();
                                        } else {
                                            isCaching = false;
                                        }
                                        if (!isCaching) {
                                            radio.cacheService.setFlagged(currentUri, false);
                                            updateNeeded = true;
                                        }
                                    } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCaching;
                                        if (allowStreaming && radio.cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                            // See if the cached file exists
                                            String path = radio.cacheService.getFilePath(cacheEntry.fileName);
                                            File file = new File(path);
                                            isCaching = file.exists();
                                        } else {
                                            isCaching = false;
                                        }
                                        if (isCaching) {
                                            radio.cacheService.setFlagged(currentUri, true);
                                        } else {
                                            radio.cacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                    CacheItem.CacheState cacheState = cacheEntry.state;
                                    // A QUEUED entry is handed to the download queue only when
                                    // downloads are allowed and the item is downloadable and not a
                                    // live stream. Queueing alone does not count as an update.
                                    if (allowCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                        // We're allowed to cache it, and it's waiting for that to happen
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            radio.cacheService.queueDownload(item.uri);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        // The audio player isn't playing this...the cache needs to be updated
                                        if (!isPlaylistActive || !isCurrentItem) {
                                            radio.cacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
                                            updateNeeded = true;
                                        }
                                    }
                                }
                                // The service's current item takes its status from the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused. A
                                // stopped player leaves the entry as it is.
                                if (isPlaylistActive && isCurrentItem) {
                                    // The audio player is playing this...the cache needs to be updated
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.cacheService.setStatus(currentUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.cacheService.setStatus(currentUri, CacheItem.CacheState.PLAYING);
                                        }
                                        updateNeeded = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.cacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Walk the list of items in the playlist and update their status
                        int numTracks = radio.playlist.size();
                        for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = radio.playlist.getItem(trackIndex);
                            if (item != null) {
                                String currentUri = item.uri;
                                if (radio.cacheService.isRegistered(currentUri)) {
                                    CacheItem cacheEntry = radio.cacheService.getItem(currentUri);
                                    if (cacheEntry.flagged) {
                                        boolean isCaching;
                                        if (allowStreaming && radio.cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                            // See if the cached file exists
                                            String path = radio.cacheService.getFilePath(cacheEntry.fileName);
                                            File file = new File(path);
                                            isCaching = file.exists();
                                        } else {
                                            isCaching = false;
                                        }
                                        if (!isCaching) {
                                            radio.cacheService.setFlagged(currentUri, false);
                                            updateNeeded = true;
                                        }
                                    } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCaching;
                                        if (allowStreaming && radio.cacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0) {
                                            // See if the cached file exists
                                            String path = radio.cacheService.getFilePath(cacheEntry.fileName);
                                            File file = new File(path);
                                            isCaching = file.exists();
                                        } else {
                                            isCaching = false;
                                        }
                                        if (isCaching) {
                                            radio.cacheService.setFlagged(currentUri, true);
                                        } else {
                                            radio.cacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updateNeeded;
        }

        @Override
        protected final void onPostExecute(Boolean updateNeeded) {
            // The list is redrawn only when the background pass changed an entry and the list view
            // still exists.
            if (!isCancelled()) {
                if (updateNeeded && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The first two are legacy showDialog ids, handled in onCreateDialog and onPrepareDialog.
     * MENU_TRACK_INFO is the context menu group id that onContextItemSelected matches; groups 1 to
     * 4 are literal ids for ringtone, notification, alarm and share.
     */
    private static final int DIALOG_HTML      = 2;
    private static final int DIALOG_WAITING   = 3;
    private static final int MENU_TRACK_INFO  = 6;
    /**
     * The same file name goes to the manager for load, save and expand; PLAYLIST_FOLDER prefixes
     * the playlist name built in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_FILENAME = "Radio102828_playlist.json";
    private static final String PLAYLIST_FOLDER   = "Radio102828";

    private static boolean   defaultFlag     = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    private        int       toolbarColor;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog shows them, and
     * onSaveInstanceState and onCreate carry them across recreation. showTrackInfo sets artist,
     * album and year to "", so those sections stay hidden unless restored values hold text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the waiting dialog is shown. It is saved under
     * "GettingTrackInfo" and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask loadTask;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. The receiver
     * compares it with no_track to decide whether to blank the title.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives.
     * Either one stops onStart from binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * -1 means no station has been chosen; onCreate replaces it with the StationNames default.
     */
    int stationId;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean showShareAction;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on each blinker tick to alternate the time text's visibility.
     */
    private boolean blinkVisible;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created during construction on the main thread, so Runnables posted from task callbacks run
     * there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    private View trackInfoView;
    private int textColor;
    private int accentColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode;
    private Playlist playlist;
    /**
     * Decides whether the list goes through the manager's load, save and expand cycle; it is saved
     * and restored with instance state.
     */
    private boolean playlistExpandable;
    /**
     * Index to play from the launching intent's "AutoPlayTrack" extra, or -1. autoPlayPending asks
     * for track 0 on a fresh launch that did not come from a notification. Both are consumed by
     * onServiceConnected or refreshTrackList, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;
    private CacheRequest metadataLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean configChanging;
    /**
     * refreshItem is non-null only when onCreateOptionsMenu kept the refresh entry.
     * refreshSpinning records a spinner request made before the menu existed, and the menu replays
     * it.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * Sound request waiting for permission: 1 ringtone, 2 notification, 3 alarm, with the track
     * index. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * A single Toast reused by showToast, so a new message replaces the one showing instead of
     * queuing behind it.
     */
    private Toast toast;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose info request returned no metadata. isNewHtml rejects it so
     * that stream is not queried again; it is saved under "LastBad7Html" and may be written from a
     * posted Runnable, hence volatile.
     */
    volatile String lastBadHtml;

    public Radio102828() {
        this.stationId = -1;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        // Only sharing starts enabled; ringtone, notification and alarm stay off, so
        // onCreateItemContextMenu adds no entries for them.
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamMode = PlayerType.STREAM;
        this.autoPlayTrack = -1;
        this.toast = null;
        // Placeholder colors that applyThemeColor replaces in onCreate and again when the toolbar
        // swatch arrives.
        this.textColor = 0xDFFFFFFF;
        this.accentColor = 0xDFFFFFFF;
    }

    /**
     * Asks the manager service to read the saved playlist file no older than the given age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final String ACTION = "com.gardario.Music70s.radio.Radio102828.PlaylistManager.action.LOAD";
        Intent intent = new Intent(ACTION, null, this, Radio102828_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Null is never new. Any other URI is new unless it is the last one that failed; for example,
     * with lastBadHtml "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * May run on a task's callback, so it clears the task references right away and does the
     * dialog work in a Runnable posted to uiHandler. Metadata counts as absent when it is null or
     * the very TrackMetadata.empty() instance, compared by identity.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING);
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // The title is the item title, two line separators and the song title; for
                        // example "Station" and "Tune" give "Station", a blank line, then "Tune".
                        // The server section lists on or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_HTML);
                    // A live stream that returned no metadata is remembered, so the next request
                    // for it skips the network and shows the dialog at once.
                    if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // Click handler for playlist items
    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored, since playTrack would hand them to the playlist and
        // adapter.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context Menu creation for playlist items
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry's group id is the action and its item id the track index;
        // onContextItemSelected decodes them. An invalid index or missing playlist yields an empty
        // menu. A null item gets a generic title and loses only the track info entry.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio102828_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If the permission is now granted, the stored sound request continues to the
        // storage check; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist; player type 3 is set both on the
                // service and in the intent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    // When the service is on this list it moves the track itself; otherwise the
                    // index moves locally and every row is redrawn so the selection follows.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // If the audio service isn't active, we can change the current item
                        // of the playlist ourselves right now
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // If the audio service isn't active, we can change the current item
                        // of the playlist ourselves right now
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // This only switches between SEQUENTIAL and SHUFFLE
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or repeat mode is treated as OFF.
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index the menu entry was built with; -1 and unknown groups go
        // to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            int trackIndex = id;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Only stores the item and shows the waiting dialog; onPrepareDialog starts the
                // fetch that fills the info dialog.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_WAITING);
                        }
                    }
                    return true;
                // Setting a sound first needs the system write-settings permission. Without it the
                // user is asked, and onActivityResult continues; with it the flow goes on to the
                // storage permission check in applySoundWithPermission. The same applies to
                // notification and alarm sounds.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                // Sharing falls back to the station name when buildNowPlayingText returns "",
                // which happens only for an item with neither title nor URI.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    // We don't know what's playing, but we can still share
                                    // the station name
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Pause and stop act only when the chosen track is the service's current one on
                // this same playlist; autoplay is turned off first so the service does not advance
                // afterwards.
                case 16:
                    // Pause the item if it's the current one
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 17:
                    // Stop the item if it's the current one
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // For the current track, playback stops at once and its cache progress returns to
                // 0. For any other track, only the cache progress is reset, and only when the
                // cache service is bound. The list is redrawn only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            // Update the cache UI in case we stopped this
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Cancels the item's download through the bound cache service; nothing happens
                // without it.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Queues a download of a downloadable, non-live item. Without a bound cache
                // service a DOWNLOAD command is sent instead, with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                } else {
                                    final String ACTION = "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD";
                                    Intent intent = new Intent(ACTION, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                // Download and play: a PendingIntent carrying the play command (track index,
                // player type 3, playlist id, manager prefix and title) is handed to the cache,
                // which fires it once the file is ready. A nested PendingIntent that reloads the
                // saved playlist travels inside it. Each PendingIntent gets a fresh RequestCodes
                // value so that it does not match and replace an earlier one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent;
                                String title = audioItem.title;
                                final String ACTION = "com.gardario.Music70s.radio.audio.action.PLAY";
                                Intent intent = new Intent(ACTION, null, this, AudioService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio102828_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                                }
                                Intent managerIntent = Radio102828_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent managerPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);
                                pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final String ACTION2 = "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD";
                                        Intent cacheDownloadIntent = new Intent(ACTION2, null, getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                        cacheDownloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                        cacheDownloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheDownloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    return true;
                // Deletes the item's cached file, directly through the bound cache service or by
                // sending a DELETE command.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                final String ACTION = "com.gardario.Music70s.radio.AudioCache.action.DELETE";
                                Intent intent = new Intent(ACTION, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls stub is inflated before the buttons are looked up, and
        // the RecyclerView must exist, since it is used without a null check.
        super.onCreate(savedInstanceState);
        // Get a local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio102828_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        this.playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // Use the default station unless one is already set
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }
        boolean needShowTrackInfo = false;
        // Restores dialog and status state from a recreation. A pending info item marks that a
        // fetch was in progress, and a restored status text is put back on the title right away.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needShowTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Get the track to automatically play, if any
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Only a fresh launch reads the autoplay index; a recreated activity never auto-plays.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from a notification also asks to play track 0 once a
        // service and playlist are available.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // If the Playlist Manager is currently running, we'll wait until we're
        // notified that it's finished to get the playlist.
        if (!Radio102828_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio102828_track_types, R.array.Radio102828_track_files);
            if (playlistExpandable) {
                // We're going to need a refresh soon
                refreshNeeded = true;
                // Try to load the list from the last time we ran. We want to do that asynchronously,
                // so send a command to the Playlist Manager to do that.
                long maxAgeMillis = 0;
                // The saved list may be up to a day old, unless a track info dialog is showing or
                // pending, in which case 0 is passed as the maximum age.
                if (!showingTrackInfo && !needShowTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays, with no manager round trip, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_FOLDER + "/radio_playlist_57";
                builder = builder.addTracks(this, R.array.Radio102828_track_files, R.array.Radio102828_track_titles, R.array.Radio102828_track_descriptions, R.array.Radio102828_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list. A fresh launch still
            // works out whether the refresh menu entry is needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio102828_track_types, R.array.Radio102828_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The Playlist Manager is expanding. Show the status so the user knows what's going on.
            if (Radio102828_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Keep the content volume control pointed at the right content stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the current display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor resolve the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_HTML:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog shows. Both OK and cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_WAITING:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the waiting dialog stops the running fetch and forgets the item, so
                // no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled and removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when the playlist is expandable. A spinner request made
        // before the menu existed is replayed now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        // Cancels a fetch still running, so its listener has no task left to report to, and drops
        // the service reference.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;
        // The shuffle entries leave consumed false, so the superclass also receives them.
        if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The user has selected the "repeat mode off" option
            if ((playlist != null)) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            // The user has selected the "repeat all items" option
            if ((playlist != null)) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            // The user has selected the "repeat current item" option
            if ((playlist != null)) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This entry only reports that there is no current track.
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            consumed = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so restoreListPosition can return to
            // it when the new list arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.share) {
            String text = "";
            // With a service track, the text is listening_to around the now-playing title (skipped
            // when it is no_track), followed by the URI for a remote item. Without one, the
            // playlist's current item is used, and failing that the station name.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)) {
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                // We don't know what's playing, but we can still share
                // the station name
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            consumed = true;
        } else if (id == R.id.stop) {
            // The user has selected a "stop" option. Tell the audio service to stop.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and playlist state in the activity's preferences each time
        // the activity leaves the foreground.
        saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Chooses how to fetch info for the pending item: live streams go to the Shoutcast
            // task unless that stream failed before, bundled assets to AssetInfoTask with an open
            // file descriptor, and anything else to StreamInfoTask. Each listener calls
            // showTrackInfo, which closes this dialog.
            case DIALOG_WAITING: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Query the stream server unless its status page failed before
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream that failed before shows its dialog at once with empty
                        // metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        loadTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // With a folder the asset path is folder + "/" + uri, for example
                            // "music" and "a.mp3" give "music/a.mp3". With no folder, or no
                            // playlist yet, it is the uri alone.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    loadTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the waiting dialog is removed
                // in a posted Runnable.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING);
                        }
                    });
                }
                break;
            }
            case DIALOG_HTML:
                // Each section's heading, line and text show only when its field has text; an
                // empty title falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = "";
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                                // The saved scroll offset is applied in a post, after the
                                // description has been laid out.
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
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResult will be an array with one value, either PackageManager.PERMISSION_GRANTED
        // or PackageManager.PERMISSION_DENIED
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. After a completed expansion the list is expanded again;
        // after a save it is reloaded from the file if no more than a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio102828_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long ONE_DAY = (24 * 60 * 60 * 1000);
                loadPlaylist(ONE_DAY);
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

    /*
     * Callback used by the OS to retain the current object and use it for configuration changes
     * when our activity is restarted.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's live scroll offset is captured so a recreated dialog can scroll back to it.
        if (this.showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START command and player type 3. onServiceConnected then sets audioService
        // and does the playlist handover and autoplay.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final String ACTION = "com.gardario.Music70s.radio.audio.action.START";
            Intent intent = new Intent(ACTION, null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null, so repeated onStart calls never register twice;
        // onStop sets them back to null.
        if (this.audioReceiver == null) {
            // Register for local broadcasts from the audio service that we want to catch
            IntentFilter commandFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            commandFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            commandFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            commandFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            commandFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, commandFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Register for local broadcasts from the ringtone service that we want to catch
            IntentFilter commandFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            commandFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, commandFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Register for local broadcasts from the playlist manager that we want to catch
            IntentFilter commandFilter = new IntentFilter("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            commandFilter.addAction("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            commandFilter.addAction("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            commandFilter.addAction("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            commandFilter.addAction("com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, commandFilter);
            }
        }
        // Does nothing until the service connects, since it needs audioService.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved on every stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio102828_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even while a bind is pending, then clears both flags so the next onStart binds
        // again.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        // progressUpdater may be posted on either the time view or the seek bar, so it is removed
        // from both.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cleared so the next updateNowPlaying and the Stopped state look the views up and refresh
        // the title again.
        titleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarTextColor) {
        // -1 means there is no background color; otherwise the controls bar takes the toolbar's
        // color. The text color is applied either way.
        if (toolbarBackColor != -1) {
            toolbarColor = toolbarBackColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * onServiceConnected takes the service from the binder's reference, whose get() may return
     * null; every later use is guarded. It then syncs playlists and handles autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to a LocalService, cast the IBinder and get the LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Hand our playlist to the audio service, or take over the one it already has
            if ((playlist != null) && (audioService != null)) {
                Playlist savedPlaylist = audioService.getPlaylist();
                // If the service has no playlist, or an empty one, it takes ours. If it already
                // holds the same playlist, we adopt its instance so its current index and state
                // are kept, and the adapter is repointed at it.
                if ((savedPlaylist == null) || (savedPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(savedPlaylist)) {
                        playlist = savedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // If the caller said to play a track, do that now.
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                // A track plays only if the service is stopped, or paused on another playlist. For
                // example, autoPlayTrack 3 with the service paused on this list plays nothing, but
                // the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to a LocalService, cast the IBinder and get the LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            // Sets the shared cache file and queues a merge of this activity's own cache file into
            // it.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio102828_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    private void savePlaylist() {
        final String ACTION = "com.gardario.Music70s.radio.Radio102828.PlaylistManager.action.SAVE";
        Intent intent = new Intent(ACTION, null, this, Radio102828_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from this static slot, so it must be set before the SAVE
        // command starts.
        Radio102828_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Carry the current track and player state over to a newly loaded playlist
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's state, which saveListState later stores by
                // name.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        final String ACTION = "com.gardario.Music70s.radio.Radio102828.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(ACTION, null, this.getApplicationContext(), Radio102828_PlaylistManager.class);
        // Publishes a named, empty playlist with the current modes. The manager fills it from the
        // four resource arrays and, with SAVE_AFTER_EXPANDING, saves it before broadcasting
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_FOLDER + "/radio_playlist_57";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist playableList = builder.build();
        Radio102828_PlaylistManager.setCurrentPlaylist(playableList);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio102828_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio102828_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio102828_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio102828_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshAnimation();
    }

    private void showRefreshAnimation() {
        // With no menu yet, the request is only remembered; onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void playTrack(int itemIndex) {
        if (playlist != null) {
            // The playlist's index changes even when no service is bound. The item comes from the
            // adapter, so an index it does not hold starts nothing.
            playlist.setCurrentIndex(itemIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(itemIndex) : null;
        // If we got the item, and we have an audio service, tell the service to
        // change what is now playing to this item
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Clearing titleView makes updateNowPlaying take the title from the service again.
                // If not bound, a new bind is started with the same play intent.
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    // Update the UI to show what's playing and how the audio controls should be enabled
    private void updateNowPlaying() {
        // Only runs when the service is on this playlist. A position of -1 shows 0:00, and while
        // playing, progressUpdater is scheduled one second out.
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTimeText(timeString);
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            final long ONE_SECOND = 1000;
                            timeView.postDelayed(progressUpdater, ONE_SECOND);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing on this playlist; in every other case play shows. The stop
        // button is left alone.
        boolean isPlaylistActive = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ((playButton != null)) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and repointed afterwards, then the saved scroll
        // position is restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio102828));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // Same autoplay rule as onServiceConnected, for the case where the playlist
                // arrives after the service. With neither flag set the method returns early.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final String INDEX_TAG = "listIndex";
            // Returns to the first fully visible row saved by saveListState, or row 0 when none
            // was saved.
            int index = preferences.getInt(INDEX_TAG, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        // Save the position of the recycler view and the playlist state
        if (this.layoutManager != null) {
            int firstCompleteItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which happens when no row is fully visible, is stored as 0.
            if (firstCompleteItem == RecyclerView.NO_POSITION) {
                firstCompleteItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    final String INDEX_TAG = "listIndex";
                    editor.putInt(INDEX_TAG, firstCompleteItem);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here because name() is called on it.
                        String stateName = playlist.playbackState.name();
                        final String STATE_TAG = "playerState";
                        editor.putString(STATE_TAG, stateName);
                        final String TRACK_TAG = "currentTrack";
                        editor.putInt(TRACK_TAG, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    private void setTitleText(String title) {
        // The text is kept in statusText even when the view is missing, so it can be restored and
        // compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; only the Paused paths start it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Radio102828.this.timeView != null) {
                if (Radio102828.this.blinkVisible) {
                    Radio102828.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio102828.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio102828.this.blinkVisible = !Radio102828.this.blinkVisible;
            }
        }
    });

    /**
     * Update the progress bar and time text
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final long ONE_SECOND = 1000;
                        seekBar.postDelayed(progressUpdater, ONE_SECOND);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final long ONE_SECOND = 1000;
                        timeView.postDelayed(progressUpdater, ONE_SECOND);
                    }
                }
            }
        }
    };

    private boolean isPlaylistActive() {
        // True only when a service and a playlist both exist and the service holds the same
        // playlist.
        return (audioService != null)
                && ((audioService != null) && (playlist != null))
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE denies it.
        boolean telephonyOK = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null)) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyOK = false;
            }
        }
        return telephonyOK;
    }

    /**
     * For example, title "Song", artist "A" and year "1975" give "Song (A, 1975)", followed by " "
     * and the URI if the item is shareable. An item without a title uses its URI alone. A
     * non-empty result is wrapped in listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                msg = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {
                // An untitled item uses its URI alone, and a null or empty URI leaves the result
                // "".
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        msg = audioItem.uri;
                    }
                }
            }
        }
        if (msg.length() > 0) {
            msg = this.getString(R.string.listening_to, msg);
        }
        return msg;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffle is set both on this playlist and on the service's playlist, which may be a
        // different one, then stored under PLAYLIST_MODE for getPlaylistMode.
        if ((this.playlist != null)) {
            this.playlist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String saveMode = mode.name();
                final String TAG = "PLAYLIST_MODE";
                editor.putString(TAG, saveMode);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes to the service, to this playlist and to preferences under REPEAT_MODE; a
        // null or empty message shows no toast.
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if ((this.playlist != null)) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String saveMode = mode.name();
                final String TAG = "REPEAT_MODE";
                editor.putString(TAG, saveMode);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAppPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // A stored value that is not a ShuffleMode constant name makes valueOf throw. With nothing
        // stored, the mode comes from the playlist, then the service, and otherwise SEQUENTIAL.
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if ((this.playlist != null)) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getAppPreferences() {
        // App-level preferences for the modes, separate from the per-activity preferences used for
        // the list position and state.
        final String PREFERENCES = "com.gardario.Music70s.radio.AudioActivity";
        return this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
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

    private static String getAnalyticsEventName() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio102828.this);
        // The same listener handles OK and Cancel, so it must tell them apart by the button value.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean canWriteSettings() {
        boolean writeOK;
        // Before API 23 system settings are writable without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeOK = Settings.System.canWrite(this);
        } else {
            writeOK = true;
        }
        return writeOK;
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // The request is stored first, because the system screen returns through onActivityResult
        // with only the code 50.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user clicked OK. Open the system screen for granting the permission.
                        final String PERMISSION_ACTION = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(PERMISSION_ACTION);
                        // The package URI opens the settings screen for this app only.
                        Uri uri = Uri.parse("package:com.gardario.Music70s.radio");
                        intent.setData(uri);
                        Radio102828.this.startActivityForResult(intent, 50);
                        break;
                    // Any button other than OK, including dismissal through the neutral path,
                    // drops the pending request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // The user clicked NO. Do nothing.
                        Radio102828.this.pendingRequestCode = -1;
                        Radio102828.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio102828.this.pendingRequestCode = -1;
                Radio102828.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancel);
    }

    private void applySoundWithPermission(int ringtoneType, int trackIndex) {
        // Stored again so onRequestPermissionsResult knows which track to use. The sound type
        // doubles as the permission request code, so its result maps back to 1, 2 or 3.
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, writePermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog asks first; declining or cancelling
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                // Explain to the user why we need to write the file
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask for the permission
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Radio102828.this, permissions, Radio102828.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // The user clicked NO. Do nothing.
                                Radio102828.this.pendingRequestCode = -1;
                                Radio102828.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio102828.this.pendingRequestCode = -1;
                                Radio102828.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                final String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio102828.this.pendingRequestCode = -1;
                        Radio102828.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancel);
            } else {
                // We don't need an explanation. Ask for the permission.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Radio102828.this, permissions, ringtoneType);
            }
        } else {
            // Run the ringtone service to set the sound
            switch (ringtoneType) {
                case 1:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;

        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startSetRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast and
        // stops.
        if (isStorageMounted()) {
            // Get the selected item
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    final int LENGTH = Toast.LENGTH_LONG;
                    String streamMessageFormat = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast toast = Toast.makeText(this, streamMessageFormat, LENGTH);
                    toast.show();
                    return;
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // A ringtone only makes sense on a phone
            if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                final int LENGTH = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, LENGTH);
                toast.show();
                return;
            }
            // Run the ringtone service to set the sound
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(ringtoneIntent);
        } else {
            final int LENGTH = Toast.LENGTH_LONG;
            String externalMessageFormat = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, externalMessageFormat, LENGTH);
            toast.show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int messageId;
        // Accepts only the three RingtoneManager types the callers pass and throws for any other
        // value.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return this.getString(messageId);
    }

    private void applyThemeColor(int toolbarTextColor) {
        // With -1, the text color comes from the toolbar theme if it resolves; otherwise the
        // previous color stays. An explicit color is used as given.
        if (toolbarTextColor == -1) {
            int themeResourceId = ThemeUtils.resolveAttribute(Radio102828.this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio102828.this, themeResourceId));
                this.textColor = toolbarTextColor;
            }
        } else {
            this.textColor = toolbarTextColor;
        }
        // The accent color is derived from the theme and text color, but only the text color is
        // applied to the play, pause, stop icons and the two texts.
        this.accentColor = this.textColor;
        int themeResourceId = ThemeUtils.resolveAttribute(Radio102828.this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio102828.this, themeResourceId), this.textColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
