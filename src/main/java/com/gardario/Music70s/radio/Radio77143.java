/*
 * Drives a radio station screen: a RecyclerView of playlist tracks, a control bar with play, pause
 * and stop buttons, and per-track context menu actions. Playback runs in AudioService, bound in
 * onStart and released in onStop, and its local broadcasts update the title, elapsed time and
 * buttons through AudioServiceReceiver. The playlist is built straight from resource arrays, or,
 * when expandable, comes from Radio77143_PlaylistManager, whose load, expand and save replies are
 * handled by PlaylistManagerReceiver. Most methods share the playlist and audioService fields, and
 * many branches depend on isPlayingCurrentPlaylist, which compares the two.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio77143 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the parent screen, passing this
     * activity and the "material" argument.
     */
    private static AndromoActivity.ThemeHelper parentReachability = new AndromoActivity.ThemeHelper();
    /**
     * Toolbar swatch color received in onToolbarSwatchReady and used as the background of the
     * music controls bar.
     */
    private int swatch;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved as
     * StatusText across recreation and compared with the no_track string to decide whether a stop
     * or an empty now-playing update blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so its background loop stops checking the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState stores each under its own key and onCreate reads them back, so dialog 2
     * can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being looked up for progress dialog 3. It is non-null only while a
     * lookup is pending, and is saved under GettingTrackInfo so onCreate can tell that a lookup
     * was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup; cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose lookup produced no metadata. isNewHtml compares against it
     * so that stream is not queried again, and the value survives recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that Radio77143_PlaylistManager must expand;
     * onRestart reloads or expands only then, and onStop saves only then.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; cleared once
     * autoplay has been considered with both a playlist and a service available.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefresh is true. Expanding its action view serves as
     * the progress spinner while the playlist is expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before the options menu existed, so onCreateOptionsMenu
     * can start it once the refresh item is found; also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is meant to be visible; its OK button and cancel both clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheClient;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index passed to StationNames; -1 until onCreate asks for the default, and used as the share
     * text fallback when a track yields no description.
     */
    int stationIndex = -1;
    /**
     * A pending ringtone request: menu type 1 to 3 and row index, both -1 when nothing is pending.
     * They are kept across the permission dialogs and the system settings screen, then cleared on
     * every outcome.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the control bar icons and texts and its accent variant; applyThemeColor sets both.
     */
    private int controlsColor = -536870913;
    private int controlsAccentColor = -536870913;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet. Together with
     * serviceBound it keeps onStart from binding twice, and tells onStop that unbindService is
     * needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Which entries onCreateItemContextMenu adds to a row's menu; onContextItemSelected checks the
     * same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blinker: true means the next tick makes the time visible, false
     * that it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity; showTrackInfo and
     * onPrepareDialog post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, -1 for none. It is
     * consumed once, by onServiceConnected or refreshList, whichever first runs with both a
     * playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * Completes the bind made in onStart or playTrack: stores the service, refreshes the control
     * bar, reconciles the activity's playlist with the service's and applies any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over a reference to the running service; the checks that follow
            // allow for audioService being null.
            Radio77143.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio77143.this.serviceBound = true;
            Radio77143.this.updateNowPlayingUi();
            // A paused player is shown by a blinking time, so reconnecting while this playlist is
            // paused starts the blinker again.
            if (Radio77143.this.audioService != null && Radio77143.this.isPlayingCurrentPlaylist() && Radio77143.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio77143.this.startBlinking();
            }
            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's object so the list shows the service's current index
            // and state; a different playlist in the service is left untouched. A missing or empty
            // service playlist is replaced by this one.
            if (Radio77143.this.playlist != null && Radio77143.this.audioService != null) {
                Playlist servicePlaylist = Radio77143.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio77143.this.playlist.isSameAs(servicePlaylist)) {
                        Radio77143.this.playlist = servicePlaylist;
                        Radio77143.this.audioService.playerType = 3;
                        Radio77143.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio77143.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio77143.this.audioService.setPlaylist(Radio77143.this.playlist);
                    Radio77143.this.audioService.playerType = 3;
                    Radio77143.this.audioService.setAutoPlay(false);
                }
                // A track requested through the AutoPlayTrack extra takes precedence over the
                // plain auto-play of track 0, and the return skips that second check. As in
                // refreshList, either starts only if the service is stopped, or paused on a
                // different playlist. Both are cleared so autoplay fires only once per launch.
                boolean canAutoPlay = Radio77143.this.audioService.isStopped() || Radio77143.this.audioService.isPaused() && !Radio77143.this.playlist.isSameAs(Radio77143.this.audioService.getPlaylist());
                if (Radio77143.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio77143.this.playTrack(Radio77143.this.autoPlayTrack);
                    }
                    Radio77143.this.autoPlayTrack = -1;
                    Radio77143.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio77143.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio77143.this.playTrack(0);
                    }
                    Radio77143.this.autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared here; the audioService field is reset in onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77143.this.serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at audio_cache.dat and asked to merge the entries
     * from Radio77143_cache.dat; a disconnect also drops cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio77143.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio77143.this.cacheServiceBound = true;
            Radio77143.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio77143.this.cacheService.queueMerge("Radio77143_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77143.this.cacheServiceBound = false;
            Radio77143.this.cacheClient = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio77143.this.timeCurrentView != null) {
                if (Radio77143.this.blinkVisible) {
                    Radio77143.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio77143.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio77143.this.blinkVisible = !Radio77143.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself one second later while the
     * service reports playing, so a pause or stop ends the chain. A position of -1 means none and
     * shows 0:00. onStop removes any pending post from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio77143.this.audioService != null) {
                if (Radio77143.this.seekBar != null) {
                    int position = Radio77143.this.audioService.getPosition();
                    if (position != -1) {
                        Radio77143.this.seekBar.setProgress(position);
                        Radio77143.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77143.this.seekBar.setProgress(position);
                        Radio77143.this.setTimeText("0:00");
                    }
                    if (Radio77143.this.audioService.isPlaying()) {
                        Radio77143.this.seekBar.postDelayed(Radio77143.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes on
                // timeCurrentView instead.
                int position = Radio77143.this.audioService.getPosition();
                if (position != -1) {
                    Radio77143.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio77143.this.setTimeText("0:00");
                }
                if (Radio77143.this.audioService.isPlaying()) {
                    Radio77143.this.timeCurrentView.postDelayed(Radio77143.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions the WRITE_SETTINGS
     * grant is not checked at run time, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Yields "radio_event" by lowercasing the activity type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Environment.MEDIA_MOUNTED is the string "mounted", so this is true only when external
     * storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it without a check.
         */
        Radio77143 owner;

        CacheSyncTask() {
        }

        /**
         * Returns Boolean true when any cache entry changed, which onPostExecute uses to redraw
         * the list. With an audio service, each registered item is reconciled against its file and
         * the player's state; without one only the flag and downloaded-state reconciliation runs.
         * isCancelled is checked before every item, so onStop's cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean dirty = false;
            if (ownerPlaylist != null && this.owner.cacheService != null) {
                // isWifi gates flagging a downloaded entry, and isDownloadAllowed gates requeueing
                // QUEUED entries.
                boolean wifiEnabled = NetworkState.isWifi();
                boolean useRadio = NetworkState.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean isPlayingPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When another playlist is playing, each row is compared with
                    // AudioItem.empty() instead of the player's item.
                    AudioItem playerItem = isPlayingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameTrack = item.isSameAs(playerItem);
                            if (this.owner.cacheService.isRegistered(fromUri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(fromUri);
                                // A flagged entry loses its flag unless isWifi is true and its
                                // file exists. An unflagged DOWNLOADED entry is flagged when both
                                // hold, otherwise reset to NONE. Example: wifi off with the file
                                // present turns DOWNLOADED into NONE and marks the list dirty.
                                if (cacheItem.flagged) {
                                    if (!(wifiEnabled && this.owner.isCachedFilePresent(cacheItem.fileName))) {
                                        this.owner.cacheService.setFlagged(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiEnabled && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only when downloading is
                                // allowed, and never for live streams or items that can't be
                                // downloaded.
                                if (useRadio && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isSameTrack)) {
                                    this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The player's current track gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other player state leaves the
                            // entry alone through continue, so dirty stays as it was.
                            if (isPlayingPlaylist && isSameTrack) {
                                CacheItem.CacheState playerState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setStatus(fromUri, playerState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the flag and DOWNLOADED reconciliation runs.
                    // Unchanged entries skip through continue, so dirty is set only when an entry
                    // was actually changed.
                    int n = this.owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.owner.cacheService.isRegistered(fromUri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(fromUri);
                                if (cacheItem.flagged) {
                                    if (wifiEnabled && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setFlagged(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiEnabled && this.owner.isCachedFilePresent(cacheItem.fileName)) {
                                        this.owner.cacheService.setFlagged(fromUri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.cacheService;
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles replies from Radio77143_PlaylistManager. LOADED and EXPANDED install the manager's
     * current playlist with repeat off and the resolved shuffle mode; NOT_LOADED falls back to
     * expanding from the track arrays; SAVED is ignored; ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is false without a service or when
                // the service holds a different playlist; a service with no playlist counts as
                // playing this one, which is why audioService is non-null whenever it is used
                // below.
                boolean isPlayingPlaylist = true;
                if (Radio77143.this.audioService == null || Radio77143.this.audioService.getPlaylist() != null && !Radio77143.this.audioService.getPlaylist().isSameAs(Radio77143.this.playlist)) {
                    isPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio77143.this.getPlaylistMode();
                Playlist thePlaylist = Radio77143_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio77143.this.playlist = thePlaylist;
                    Radio77143.this.playlist.repeatMode = repeatMode;
                    Radio77143.this.playlist.shuffleMode = shuffleMode;
                    Radio77143.this.syncServicePlaylist(Radio77143.this.playlist);
                    Radio77143.this.refreshList();
                    // Unlike the EXPANDED branch, a freshly loaded playlist is sent back for
                    // saving through savePlaylist.
                    Radio77143.this.savePlaylist();
                    if (isPlayingPlaylist) {
                        Radio77143.this.audioService.setPlaylist(Radio77143.this.playlist);
                        Radio77143.this.audioService.playerType = 3;
                    }
                    Radio77143.this.updateNowPlayingUi();
                    if (Radio77143.this.audioService != null && Radio77143.this.isPlayingCurrentPlaylist() && Radio77143.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio77143.this.startBlinking();
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist: expand from the resource arrays, which starts the spinner
                // and later answers with PLAYLIST_EXPANDED or ERROR.
                Radio77143.this.expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = true;
                if (Radio77143.this.audioService == null || Radio77143.this.audioService.getPlaylist() != null && !Radio77143.this.audioService.getPlaylist().isSameAs(Radio77143.this.playlist)) {
                    isPlayingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio77143.this.getPlaylistMode();
                Playlist thePlaylist = Radio77143_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Radio77143.this.playlist = thePlaylist;
                    Radio77143.this.playlist.repeatMode = repeatMode;
                    Radio77143.this.playlist.shuffleMode = shuffleMode;
                    Radio77143.this.syncServicePlaylist(Radio77143.this.playlist);
                    Radio77143.this.refreshList();
                    if (isPlayingPlaylist) {
                        Radio77143.this.audioService.setPlaylist(Radio77143.this.playlist);
                        Radio77143.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no current playlist to install.
                Radio77143.this.stopRefreshSpinner();
            } else if (!"com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and Enum.valueOf throws on a name it does
                // not know. Only ERROR_EXPANDING has an effect; other statuses and a missing extra
                // do nothing.
                String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio77143.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * playback of another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio77143.this.isPlayingCurrentPlaylist()) {
                if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE must hold a PlaybackState name; Enum.valueOf throws on a missing or
                    // unknown one. The PLAYER_TYPE extra is read but not used.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE"));
                    intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                    switch (playbackState) {
                        // Preparing shows the now-playing text, switches to the pause button and
                        // resets progress to 0:00 before sound starts.
                        case Preparing:
                            if (Radio77143.this.audioService != null) {
                                Radio77143.this.setTrackTitle(Radio77143.this.audioService.getNowPlayingText());
                            }
                            Radio77143.this.updatePlayButtons(true);
                            Radio77143.this.stopBlinking();
                            if (Radio77143.this.seekBar != null) {
                                Radio77143.this.seekBar.setProgress(0);
                            }
                            Radio77143.this.setTimeText("0:00");
                            break;
                        // Stopped resets progress, shows the play button and blanks the title. A
                        // title that is null or already reads no_track is left as it is.
                        case Stopped:
                            Radio77143.this.resetProgress();
                            Radio77143.this.updatePlayButtons(false);
                            Radio77143.this.stopBlinking();
                            if (Radio77143.this.statusText != null && !Radio77143.this.statusText.equals(Radio77143.this.getString(R.string.no_track))) {
                                Radio77143.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio77143.this.updateNowPlayingUi();
                            Radio77143.this.updatePlayButtons(true);
                            Radio77143.this.stopBlinking();
                            break;
                        // Paused shows the play button and makes the elapsed time blink until the
                        // next state change.
                        case Paused:
                            Radio77143.this.updatePlayButtons(false);
                            Radio77143.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so every state change redraws the whole list.
                    RecyclerView.Adapter adapter = Radio77143.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio77143.this.seekBar != null) {
                        int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                        Radio77143.this.seekBar.setProgress(position);
                        Radio77143.this.setTimeText(TimeFormatter.format(position));
                        return;
                    }
                    Radio77143.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0)));
                } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or null text becomes no_track. A non-empty text is blanked when the
                    // service is stopped and the title currently shows something other than
                    // no_track. Example: stopped with the title "Song" gives an empty title.
                    String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio77143.this.getString(R.string.no_track);
                    } else if (!(Radio77143.this.audioService == null || Radio77143.this.audioService.getState() != AudioService.PlaybackState.Stopped || Radio77143.this.statusText == null || Radio77143.this.statusText.equals(Radio77143.this.getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                    Radio77143.this.setTrackTitle(nowPlaying);
                } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                        // A null message leaves the current title unchanged.
                        if (message != null) {
                            Radio77143.this.setTrackTitle(message);
                        }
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

    /**
     * Builds the share text. Example: title Song, album A, artist B and an empty year give "Song
     * (A, B)"; with no album, artist or year the text is just "Song". When shouldShareUri is true
     * the uri is appended after a space. Without a title the uri alone is used. A non-empty result
     * goes through the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed part joins whatever is present with ", ". Example: title Song, no
                // album, artist B and year Y give "Song (B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = title + " (";
                    if (hasAlbum) {
                        listeningText = listeningText + album;
                        if (hasArtist) {
                            listeningText = listeningText + ", " + artist;
                        }
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText = listeningText + artist;
                        if (hasYear) {
                            listeningText = listeningText + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText = listeningText + year;
                    }
                    listeningText = listeningText + ")";
                } else {
                    listeningText = title;
                }
                // The uri is appended only when audioItem.isRemote() is true, after a space if any
                // text precedes it.
                if (audioItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningText = audioItem.uri;
            }
        }
        return listeningText.length() > 0 ? getString(R.string.listening_to, new Object[]{listeningText}) : "";
    }

    /**
     * Private preferences that hold PLAYLIST_MODE, written by setShuffleMode, and REPEAT_MODE,
     * written by setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: saved PLAYLIST_MODE, then this playlist's mode, then the service's mode,
     * then SEQUENTIAL. A saved string that names no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. A missing TelephonyManager counts as having phone
     * service; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when a service and a playlist both exist and the playlist isSameAs the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * True for a uri that differs from lastBadHtml; null is never new. onPrepareDialog uses it to
     * skip a live stream lookup that already came back empty.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The cache service maps a stored file name to a path. An absent service, or a null or empty
     * name, gives false without touching the disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to load the stored list from Radio77143_playlist.json, accepting
     * it only up to maxAgeMillisecs old. The reply is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77143.PlaylistManager.action.LOAD", null, this, Radio77143_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77143_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds a playlist shell without tracks, sets it as the manager's current playlist, then
     * sends EXPAND with the four track arrays and SAVE_AFTER_EXPANDING, so the result is written
     * to the same file loadPlaylist reads. The reply comes as PLAYLIST_EXPANDED or ERROR, and the
     * spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77143_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77143/radio_playlist_44";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77143_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77143_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77143_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77143_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77143_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77143_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll row. Autoplay follows the rules in onServiceConnected and starts only if the
     * service is stopped, or paused on another playlist. Without a playlist or a service both
     * requests wait for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77143));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing requested: return early, leaving autoPlayOnStart false as it already is.
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Selects the track at position and starts it through the service. The item comes from the
     * adapter, so nothing plays when the adapter is absent, the index has no item, or no service
     * is bound.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing trackTitleView makes updateNowPlayingUi, which writes the title only while
            // that view is null, show the new now-playing text.
            this.trackTitleView = null;
            // When no connection exists yet, the play intent is reused to bind; serviceBinding
            // keeps onStart from binding a second time.
            if (this.serviceBound) {
                updateNowPlayingUi();
            } else {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * menuType is the menu type, 1 to 3, and trackIndex the track index. Both stay pending while
     * the user visits system settings, and onActivityResult with request code 50 resumes from
     * them. Declining or cancelling resets both to -1.
     */
    private void requestWriteSettingsPermission(int menuType, int trackIndex) {
        // Stored first so both dialog callbacks and onActivityResult can read or clear them.
        this.pendingRingtoneType = menuType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    // The positive button opens the system WRITE_SETTINGS screen for this package.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio77143.this.pendingRingtoneType = -1;
                        Radio77143.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request code 50 routes the return from the system screen to
                        // onActivityResult, which checks canWriteSettings itself rather than the
                        // result code.
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        Radio77143.this.startActivityForResult(intent, 50);
                        return;
                    // Any other button value also drops the pending request.
                    default:
                        Radio77143.this.pendingRingtoneType = -1;
                        Radio77143.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio77143.this.pendingRingtoneType = -1;
                Radio77143.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reads listIndex from the activity's own preferences, 0 if it was never saved; nothing
     * scrolls until layoutManager exists.
     */
    void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. commit writes synchronously, so the values are stored
     * before this call returns.
     */
    void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes to the manager through
     * setCurrentPlaylist, set just before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77143.PlaylistManager.action.SAVE", null, this, Radio77143_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77143_playlist.json");
        Radio77143_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object. It then stores the mode under PLAYLIST_MODE, which getPlaylistMode prefers on later
     * calls. A null or empty message, as from the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode while the playlist field is set directly, and the
     * mode is stored under REPEAT_MODE. Playlists built in onCreate, expandPlaylist and the
     * receiver start with RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * trackIndex is the track index and soundType the sound type: 1, 2 or 4. Checks run in this
     * order: storage mounted, playlist present, valid index and item, not a live stream, and a
     * phone service for a ringtone (1). Each failure ends with a long toast. Only an item that
     * passes every check is sent to SetRingtoneService, together with the playlist folder.
     */
    private void setRingtone(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                // isValidIndex guards getItem; an invalid index and a null item both lead to the
                // could_not_get_selected_item toast.
                item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * menuType is the menu type, 1 to 3, and doubles as the permission request code, which lets
     * onRequestPermissionsResult tell which sound to set. Menu types map to sound types 1→1, 2→2
     * and 3→4.
     */
    private void setRingtoneWithPermission(int menuType, int trackIndex) {
        this.pendingRingtoneType = menuType;
        this.pendingTrackIndex = trackIndex;
        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
        // comes first when the system asks for one; otherwise the permission is requested at once.
        // Either way the answer arrives in onRequestPermissionsResult, which uses
        // pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio77143.this.pendingRingtoneType = -1;
                                Radio77143.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type stored on entry serves as the request code.
                                ActivityCompat.requestPermissions(Radio77143.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio77143.this.pendingRingtoneType);
                                return;
                            default:
                                Radio77143.this.pendingRingtoneType = -1;
                                Radio77143.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio77143.this.pendingRingtoneType = -1;
                        Radio77143.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuType);
            return;
        }
        // Permission already held: the menu type is mapped to its sound type and the pending pair
        // is cleared at once. A menu type outside 1 to 3 sets nothing.
        switch (menuType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * time_current is looked up lazily because the control bar is inflated from a stub in
     * onCreate; without that view the call does nothing.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String mes) {
        this.statusText = mes;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(mes);
        }
    }

    /**
     * -1 means no explicit color: the toolbar theme's primary color is used when the theme
     * attribute resolves, otherwise controlsColor keeps its prior value. The accent is then
     * derived from the themed context with controlsColor passed in. Play, pause and stop icons are
     * tinted with SRC_IN, which keeps each icon's shape, and the title and time take the same
     * color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlsColor = color;
            }
        } else {
            this.controlsColor = color;
        }
        this.controlsAccentColor = this.controlsColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.controlsAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; a cancel goes to
     * cancelListener instead. Callers use this to clear their pending state on every way out of
     * the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives a lookup result from a metadata task listener. It clears the pending-lookup fields
     * at once, then on the handler removes progress dialog 3, fills the trackInfo fields and shows
     * dialog 2, whose onPrepareDialog copies them into the views.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final TrackMetadata trackMetadata = metadata;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio77143.this.removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity and means no stream data, so
                    // only the item title is shown. Otherwise the now-playing line follows the
                    // title after a blank line. The stream block then lists online state,
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Radio77143.this.trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            Radio77143.this.trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
                        } else {
                            Radio77143.this.trackInfoTitle = item.title;
                        }
                        shoutcast = Radio77143.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Radio77143.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + newline + Radio77143.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + newline + Radio77143.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + newline + Radio77143.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
                    }
                    Radio77143.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections.
                    Radio77143.this.trackInfoArtist = "";
                    Radio77143.this.trackInfoAlbum = "";
                    Radio77143.this.trackInfoYear = "";
                    Radio77143.this.trackInfoDescription = item.description;
                    Radio77143.this.trackInfoScrollY = 0;
                    Radio77143.this.showingTrackInfo = true;
                    Radio77143.this.showDialog(2);
                    // A live stream that yielded no metadata has its uri stored in lastBadHtml.
                    // isNewHtml then returns false for it, so the next request shows the empty
                    // result without another lookup.
                    if (audioItem.type.isLiveStream() && (trackMetadata == null || trackMetadata == TrackMetadata.empty())
                            && Radio77143.this.isNewHtml(audioItem.uri)) {
                        Radio77143.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    // Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void refreshTrackInfoViews() {
    }

    /**
     * Ignores null or empty text; the Toast is created on first use and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu does not exist yet,
     * progressPending keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressPending = pending;
    }

    /**
     * Also clears progressPending so a later menu creation does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing if timeCurrentView was never looked up. Otherwise the time ends visible,
     * whatever phase the blinker stopped in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily as well; a layout without one still gets its time reset.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only while the service plays this playlist. With a track loaded it shows the position
     * and, while playing, schedules progressUpdater one second out; without a track the time reads
     * 0:00. The buttons follow isPlaying in both cases.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is written only while trackTitleView is null: before the first lookup,
                // or after onStop or playTrack clear it. Otherwise the now-playing broadcasts keep
                // it current.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * A playing flag counts only for this playlist, so another playlist's playback shows the play
     * button. Play and pause are shown alternately, and the stop button is not touched.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist myPlaylist) {
        if (this.audioService != null && myPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When matches is false against the field, the service's playlist must still be
                // isSameAs the new one, or the method returns without change. The old index is
                // kept if it still points at the player's item; otherwise the player's item is
                // searched by identity and then by uri. Example: old index 4 but the item now at 6
                // selects 6.
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSameAs(myPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playerItem = this.audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = myPlaylist.indexOf(playerItem);
                            if (index == -1) {
                                index = myPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index as it
                    // is.
                    if (myPlaylist.isValidIndex(index)) {
                        myPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, and then the
                // new list is handed to the service.
                myPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(myPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. The two getters run
     * as for the other playback actions, with their results unused.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id the row, both read back by
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share. The
     * ringtone entry also needs phone service, and an invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77143_activity_title);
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
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the WRITE_SETTINGS screen. If the grant now holds and a request is
     * pending, the flow resumes with the storage permission step; if not, the pending pair is
     * dropped. The result code is not consulted, since the grant is checked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
                        setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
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
     * Play hands the service this playlist and sends the current index, or 0 without a playlist.
     * Prev and next go to the service only while it plays this playlist; otherwise they just move
     * the playlist's index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles using the resolved mode, so a saved preference outweighs the
                // playlist's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Branches that return true
     * inside the switch finish their work there; branches that break go on to start the collected
     * serviceIntent and, when trackEvent is set, call the analytics getters.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent = null;
        boolean trackEvent = false;
        int position = item.getItemId();
        // -1 means the item belongs to no row, so it is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound types need WRITE_SETTINGS first on API 23 and later. Without it the request
            // goes through the system screen and resumes in onActivityResult. A disabled type
            // still consumes the click.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    // getItem may return null, which shows an error toast instead of sharing. An
                    // item that yields no text falls back to listening_to with the station name.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String listeningText = buildListeningText(selectedItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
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
                return true;
            case 6:
                // trackInfoItem is set before showDialog(3) because onPrepareDialog for the
                // progress dialog reads it to start the lookup.
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    if (playlistItem != null) {
                        this.trackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    // Download-and-play applies only to downloadable, non-live items. The play
                    // intent names the row, player type, playlist id and manager prefix, plus the
                    // title when present, and carries a PendingIntent that loads
                    // Radio77143_playlist.json.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Two request codes from RequestCodes keep the load and play
                        // PendingIntents apart. PendingIntents whose intents differ only in extras
                        // would otherwise resolve to the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = playlistItem.title;
                        Intent playData = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playData.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                        playData.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playData.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playData.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77143_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playData.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77143_PlaylistManager.createLoadIntent(this, "Radio77143_playlist.json");
                        playData.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playData, 0);
                        if (playIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent is
                            // started after the switch.
                            if (this.cacheService != null) {
                                this.cacheService.download(playlistItem.uri, false, true, playIntent);
                            } else {
                                serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playlistItem.uri);
                                serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playIntent);
                            }
                            trackEvent = true;
                            break;
                        }
                        // Reached only when getService returns null for the play intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    // Download only: queued directly on a bound cache service, otherwise sent
                    // after the switch as DOWNLOAD with AUTOPLAY false.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playlistItem.uri);
                            serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            break;
                        }
                        this.cacheService.queueDownload(playlistItem.uri);
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the click has no effect.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem playlistItem = this.playlist.getItem(position);
                    if (playlistItem != null) {
                        this.cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            case 16:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; otherwise the menu returns true without effect.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    break;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    break;
                }
                return true;
            case 18:
                // Rewind: the row playing now is stopped and its stored progress set to 0; any
                // other row only gets progress 0, which needs the cache service. The list redraws
                // when anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file, directly on a bound cache service or after the switch
                // through a DELETE intent to AudioCacheService.
                if (this.playlist != null) {
                    AudioItem existingAudioItem = this.playlist.getItem(position);
                    if (existingAudioItem != null) {
                        if (this.cacheService == null) {
                            serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", existingAudioItem.uri);
                            break;
                        }
                        this.cacheService.deleteCached(existingAudioItem.uri);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Order matters: the control bar stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager are set up before any path can call refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77143_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id given in
            // radio_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean fromMain = false;
        boolean gettingTrackInfo = false;
        // Restores the dialog and title state written by onSaveInstanceState. A pending
        // trackInfoItem also counts as getting track info, which affects the maximum age passed to
        // loadPlaylist below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean wasNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the activity does not
            // start the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            wasNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayOnStart holds only for a fresh launch that did not come from the notification.
        if (savedInstanceState != null || wasNotification) {
            fromMain = false;
        } else {
            fromMain = true;
        }
        this.autoPlayOnStart = fromMain;
        // While the manager is already loading or expanding, no new request is sent and the
        // running one will broadcast its result. On a fresh start the expandable flags are
        // computed here; on recreation they came from the bundle.
        if (Radio77143_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable;
                if (Playlist.isExpandable(this, R.array.Radio77143_track_types, R.array.Radio77143_track_files)) {
                    expandable = true;
                } else {
                    expandable = false;
                }
                this.needRefresh = expandable;
                this.playlistExpandable = expandable;
            }
            if (Radio77143_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable list is loaded from the saved file, accepted up to 86400000 ms (24
            // hours) old, or with 0 while track info is shown or fetched. A non-expandable list is
            // built straight from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77143_track_types, R.array.Radio77143_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMilliseconds = 0;
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMilliseconds = 86400000;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77143/radio_playlist_44";
                expander = expander.addTracks(this, R.array.Radio77143_track_files, R.array.Radio77143_track_titles, R.array.Radio77143_track_descriptions, R.array.Radio77143_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info, built once around the inflated audio_track_info view and refilled
     * in onPrepareDialog. Dialog 3 is the progress shown during a lookup. Cancelling it stops the
     * task and removes the dialog, so the next showDialog(3) builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Radio77143.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio77143.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio77143.this.metadataTask != null) {
                            Radio77143.this.metadataTask.cancel(true);
                            Radio77143.this.metadataTask = null;
                            Radio77143.this.trackInfoItem = null;
                            Radio77143.this.removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            default:
                return super.onCreateDialog(which);
        }
    }

    /**
     * Share is shown as an action with value 2, SHOW_AS_ACTION_ALWAYS, unless showShareAction is
     * off. Refresh stays only when needRefresh holds, and a spinner start requested before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels any metadata lookup so its result is not delivered after the activity is destroyed,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always shows the no_current_track toast. Repeat items need a playlist;
     * the shuffle items leave handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = false;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // With no track in the service, the playlist's current item is described through
                // buildListeningText. Otherwise the service's now-playing text is used, unless it
                // reads no_track, plus the uri for a remote item. An empty result falls back to
                // the station name.
                String title = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        title = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", title);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position here lets refreshList scroll back to it when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs on each showDialog call. For 2 it copies the trackInfo fields into the view, hiding
     * each optional section (heading, rule and text) when its field is null or empty. For 3 it
     * starts the metadata lookup that suits the item.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View view = this.trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        TextView titleTextView = (TextView) view;
                        if (titleTextView != null) {
                            if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            } else {
                                titleTextView.setText(this.trackInfoTitle);
                            }
                        }
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(this.trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can apply. The return inside this branch means the offset is
                            // restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio77143.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                }
                return;
            case 3:
                final AudioItem mItem = this.trackInfoItem;
                if (mItem != null) {
                    // A live stream uses ShoutcastInfoTask unless its uri already failed, in which
                    // case the empty result is shown at once.
                    if (mItem.type.isLiveStream()) {
                        if (isNewHtml(mItem.uri)) {
                            this.trackInfoItem = mItem;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    Radio77143.this.showTrackInfo(mItem, metadata);
                                }
                            });
                            this.metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{mItem.uri});
                            return;
                        }
                        showTrackInfo(mItem, TrackMetadata.empty());
                        return;
                    }
                    this.trackInfoItem = mItem;
                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            Radio77143.this.showTrackInfo(mItem, metadata);
                        }
                    };
                    // Assets are opened under the playlist folder when one is set. Example: folder
                    // music and uri a.mp3 give music/a.mp3. An IOException clears the lookup state
                    // and posts an error_bad_metadata toast naming the uri.
                    if (mItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        this.metadataTask = task;
                        try {
                            String assetFilename = mItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                assetFilename = folder + "/" + assetFilename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                final AudioItem audioItem = mItem;
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio77143.this.showToast(String.format(Radio77143.this.getResources().getString(R.string.error_bad_metadata), new Object[]{audioItem.uri}));
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other items are read by StreamInfoTask from their uri.
                    StreamInfoTask remoteTask = new StreamInfoTask(receiver);
                    this.metadataTask = remoteTask;
                    remoteTask.execute(new String[]{mItem.uri});
                    return;
                }
                // No pending item: a no_metadata toast is posted.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio77143.this.showToast(Radio77143.this.getString(R.string.no_metadata));
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission. A granted result sets the sound for
     * pendingTrackIndex, and a denial does nothing. The pending pair is cleared afterwards for
     * every request code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. EXPANDED status triggers expandPlaylist, SAVED triggers
     * loadPlaylist with the same 24-hour limit as onCreate, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77143_PlaylistManager.readStatus(this);
            if (status != PlaylistStatus.EXPANDED) {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
                return;
            }
            expandPlaylist();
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
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the reads in onCreate. trackInfoItem is stored only while a lookup is
     * pending, and the scroll offset only while dialog 2 shows; otherwise onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollViewAsView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewAsView != null) {
                this.trackInfoScrollY = scrollViewAsView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, guarded by the two flags, and registers the three local
     * receivers, each only if it is not already registered. onStop undoes all of this, so
     * broadcasts reach the activity only while it is started. The final updateNowPlayingUi catches
     * up when the service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. unbindService also
     * runs when a bind was requested but not yet connected, since bindService registers the
     * connection at once.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio77143_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onServiceConnected starts the blinker again if playback is still paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // trackTitleView and seekBar are dropped so the next start looks them up again;
        // timeCurrentView is kept.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A color of -1 means no swatch, so the control bar background is left as it is.
     * applyThemeColor still runs, and with a swatchTextColor of -1 it falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        if (color != -1) {
            this.swatch = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatch);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, which onCreate expects to contain the recycler, the music_controls stub
     * and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
