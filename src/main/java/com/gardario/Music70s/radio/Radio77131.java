/*
 * Builds a radio playlist from resource arrays, or has Radio77131_PlaylistManager load or expand a
 * saved copy, shows it in a RecyclerView and controls playback through a bound AudioService. Inner
 * receivers turn local broadcasts from the audio service and the playlist manager into updates of
 * the buttons, title, elapsed time and list rows. onStart binds and registers the receivers,
 * onServiceConnected copies or adopts the playlist and may autoplay, and onStop saves, cancels,
 * unbinds and unregisters. Ringtone requests wait in pendingMediaType and pendingTrackIndex while
 * permissions are obtained. Track details load behind progress dialog 3 and are then shown in
 * dialog 2.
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

import com.gardario.Music70s.radio.AudioService.PlaybackState;
import com.gardario.Music70s.radio.CacheItem.CacheState;
import com.gardario.Music70s.radio.Playlist.AdvanceReason;
import com.gardario.Music70s.radio.Playlist.PlaylistExpander;
import com.gardario.Music70s.radio.Playlist.PlaylistSource;
import com.gardario.Music70s.radio.Playlist.RepeatMode;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio77131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1, and onCreate replaces -1 with StationNames.getDefaultIndex. The station name
     * for this index is the last fallback of both share paths when no track text can be built.
     */
    int stationId = -1;

    /**
     * Set to true in onCreate only on a fresh start that did not come from the notification.
     * Whichever of onServiceConnected and refreshPlaylistView reaches the autoplay step first
     * clears it, so the first track is started at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item. showRefreshButton treats null
     * as "menu not built yet" and defers the spinner through progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the item is available. It is saved in the instance state so the spinner
     * survives recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It follows
     * playlistExpandable and is saved in the instance state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable for this station's track arrays. It gates saving in onStop
     * and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * scroll view while the dialog shows, onPrepareDialog scrolls back to it, and showTrackInfo
     * resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * True while dialog 2 is on screen; the OK button and cancel clear it. It is saved in the
     * instance state so onPrepareDialog fills the dialog again after recreation, and onCreate uses
     * it to pass a maximum age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * These strings feed dialog 2: setTrackInfo writes them and onPrepareDialog shows each
     * non-empty one with its heading and divider, hiding the row when the string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog reads it to choose the fetch, and showTrackInfo, a cancelled progress dialog
     * or a failed asset open clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch that is running for pendingTrackItem. It is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value; a matching uri skips the network
     * fetch and shows empty metadata at once. volatile makes a write from another thread visible
     * to the UI thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept so it can be saved and restored and so receivers can
     * tell whether the title currently shows the no_track string.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex this holds a ringtone, notification or alarm request (groups
     * 1, 2 and 3) while permissions are obtained; -1 in either means nothing is pending.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors with the toolbar theme's primary color or the swatch text
     * color, and then used to tint the play, pause and stop icons and the title and time text.
     */
    private int defaultTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private static boolean enabled = true;

    /**
     * Shared by all instances and used only by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheTask playlistCacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
     * as bindService is called. Checking both keeps onStart from binding twice while a connection
     * is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu entries: ringtone, notification and alarm are off and share is
     * on. onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneAction = false;
    private boolean showNotificationAction = false;
    private boolean showAlarmAction = false;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * Toggled by the blinker runnable on each run, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from background fetch callbacks run on the UI
     * thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran; -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start; -1 means no specific
     * track. It takes priority over autoPlayOnStart and is reset to -1 once either autoplay path
     * handles it.
     */
    private int pendingAutoPlayTrack = -1;
    private int toolbarColor;

    /**
     * When the audio service connects this stores it, refreshes the UI, starts the blinker if this
     * playlist is paused, and reconciles playlists: an empty service playlist receives the
     * activity's list, a matching one replaces the activity's list and adapter contents, and a
     * different non-empty list is left playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service.
            Radio77131.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio77131.this.serviceBound = true;

            // Update the UI if the service is already playing a track.
            Radio77131.this.updatePlaybackState();

            // Highlight the player controls if it's paused.
            if (audioService != null) {
                // The blinker only runs when the paused track belongs to this playlist; a pause on
                // another list leaves the controls still.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Without a playlist there is nothing to copy or autoplay, so the flags stay set and
            // refreshPlaylistView handles autoplay once the list arrives.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The playlist in the service doesn't have any items. Copy
                        // the current playlist from the activity to the service.
                        audioService.setPlaylist(playlist);
                        // The service is told which player type drives it and that it must not
                        // autoplay on its own; playback here only starts through playTrack.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // The playlist in the service is the same one as the activity.
                            playlist = servicePlaylist;
                            // Adopting the service's own instance means the index, state and modes
                            // shown in the list are the ones the service is playing from.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter is repointed so the rows draw the adopted instance
                            // instead of the replaced one.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Autoplay runs here when the service connects after the playlist is ready;
                    // refreshPlaylistView handles the opposite order. Both clear the flags, so
                    // only one of them starts playback. A track index from the intent takes
                    // priority over starting at the first track. As in refreshPlaylistView, it
                    // starts only when the service is stopped, or paused on another list.
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // Example: "AutoPlayTrack" is 4 and the service is stopped, so track 4 plays;
                    // if the service is playing something, nothing starts but both flags are still
                    // cleared, so a later refreshPlaylistView will not start track 0.
                    if (pendingAutoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(pendingAutoPlayTrack);
                        }
                        pendingAutoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, context-menu download, cancel and delete actions call the cache service
     * directly; while audioCacheService is null they start the service with an intent instead, and
     * cancel is skipped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service.
            AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheService = cacheService;
            // A disconnect clears this flag and drops cacheRequest.
            cacheBound = true;

            // Set the cache files used by the service.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio77131_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible. It is started when
     * playback pauses and stopped on Stopped, Preparing and Playing, and every stop also forces
     * the view back to visible so it does not stay hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The visibility is chosen from the value before the flip, so the first run after
                // a stop with blinkVisible false hides the view.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current position indicator to reflect current
     * status of the player.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the audio service is connected, so posting this runnable early is
            // harmless.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the time shows "0:00" in
                    // that case and the formatted position otherwise.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so a pause or stop ends the loop after one more update; onStop also
                    // removes pending posts from both views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // With no seek bar the same update runs on the time view alone, and the loop
                    // is posted on that view instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the activity UI when the audio service broadcasts messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered with the local broadcast manager in onStart for five actions and
            // unregistered in onStop, so handlers run on the main thread and only while the
            // activity is started.
            String action = intent.getAction();

            // Ignore broadcast from any other playlist except this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                // Update playback state.
                PlaybackState state = PlaybackState.valueOf(stateText);
                // valueOf expects the STATE extra to be the exact name of a PlaybackState
                // constant.
                switch (state) {
                    // The seek bar is looked up again here because onStop sets the field to null.
                    // A title showing the no_track string is kept, while any other text is
                    // blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The title takes the service's now-playing text and the pause button appears
                    // before audio starts, so the user can interrupt a slow preparation.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updatePlaybackState restarts the once-a-second progress loop that stopped
                    // when playback last paused or stopped.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Only the button and blinker change; the seek bar keeps the paused position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws all rows, so per-row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as position 0, which formats as "0:00".
                int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Example: the service is stopped and the title shows an error message; a new
                // non-empty text becomes "" so the title stays blank after a stop instead of
                // showing stale now-playing text.
                if (value != null && value.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                value = "";
                            }
                        }
                    }
                } else {
                    // A null or empty text shows the no_track string instead of a blank title.
                    value = getString(R.string.no_track);
                }
                setTrackTitle(value);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without the message extra changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache states with the files on disk and the player. For each registered track: a
     * flagged item whose file is gone is unflagged; a DOWNLOADED item is flagged if its file
     * exists, else reset to NONE; QUEUED items start downloading when allowed; PLAYING or
     * STREAMING marks left on other tracks become STOPPED; the current track gets STREAMING,
     * PLAYING or PAUSED from the service. doInBackground returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read; every access in the task goes through
         * this field.
         */
        Radio77131 radioActivity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean didRefresh = false;
            // Both the playlist and the cache service are needed; otherwise the task reports no
            // change.
            if (radioActivity.playlist != null && radioActivity.audioCacheService != null) {
                boolean networkAvailable = true;
                // NetworkState.isDownloadAllowed decides whether QUEUED items may be handed to the
                // download queue during this pass.
                boolean wifiAvailable = NetworkState.isDownloadAllowed();

                if (radioActivity.audioService != null) {
                    // Playback states are only touched for the list the service is playing; for
                    // another list every PLAYING or STREAMING mark is treated as stale.
                    boolean isThisPlaylist = radioActivity.playlist.isSameAs(radioActivity.audioService.getPlaylist());
                    // When the service plays another list, the current-track test compares against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = isThisPlaylist ? radioActivity.audioService.getCurrentItem() : AudioItem.empty();

                    // The count is read once, and isCancelled is checked before each item so
                    // onStop's cancel ends the loop between items.
                    int count = radioActivity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // This object has been cancelled. Stop the background task.
                            break;
                        }

                        // Get a handle to one of the items.
                        AudioItem currentTrack = radioActivity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String filename = currentTrack.uri;
                            // Decided once per item and reused by the stale-mark check and the
                            // final state update below.
                            boolean isCurrentTrack = currentTrack.isSameAs(currentItem);
                            // Unregistered tracks skip the cache checks but can still receive a
                            // playback state when they are the current track.
                            if (radioActivity.audioCacheService.isRegistered(filename)) {
                                // Get the cache status of this item.
                                CacheItem cacheItem = radioActivity.audioCacheService.getItem(filename);

                                // Check to see if the current status is valid.
                                if (cacheItem.flagged) {
                                    // The flag stays only if fileName is non-empty and the file
                                    // exists at the cache service's path for it.
                                    boolean fileExists = false;
                                    if (networkAvailable) {
                                        fileExists = radioActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        radioActivity.audioCacheService.setFlagged(filename, false);
                                        didRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Example: a DOWNLOADED item with fileName "a.dat" whose file
                                    // exists becomes flagged; if the file is missing its status
                                    // drops to NONE. Either way the rows are redrawn.
                                    boolean fileExists = false;
                                    if (networkAvailable) {
                                        fileExists = radioActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        radioActivity.audioCacheService.setFlagged(filename, true);
                                    } else {
                                        radioActivity.audioCacheService.setStatus(filename, CacheState.NONE);
                                    }
                                    didRefresh = true;
                                }

                                // Get the cache state of this item.
                                CacheState state = cacheItem.state;

                                // Check if the download has been requested.
                                if (wifiAvailable && state == CacheState.QUEUED) {
                                    // Check if the item can be downloaded.
                                    if (currentTrack.isDownloadable()) {
                                        // Live streams are never queued for download even when
                                        // marked downloadable.
                                        if (!currentTrack.type.isLiveStream()) {
                                            // Request that the item be downloaded.
                                            radioActivity.audioCacheService.queueDownload(currentTrack.uri);
                                        }
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Example: track 2 still says PLAYING while the service has
                                    // moved to track 5, so track 2 is set to STOPPED.
                                    if (!isThisPlaylist || !isCurrentTrack) {
                                        // The item doesn't match the current track, so mark it as stopped.
                                        radioActivity.audioCacheService.setStatus(filename, CacheState.STOPPED);
                                        didRefresh = true;
                                    }
                                }
                            }

                            // This runs after the stale check, so the current track ends the pass
                            // with the service's live state even if it was set to STOPPED above.
                            if (isThisPlaylist && isCurrentTrack) {
                                // Check if the track is being streamed.
                                if (radioActivity.audioService.isPlaying()) {
                                    // Playing from the network gives STREAMING, and playing
                                    // otherwise gives PLAYING.
                                    if (radioActivity.audioService.isStreaming()) {
                                        radioActivity.audioCacheService.setStatus(filename, CacheState.STREAMING);
                                        didRefresh = true;
                                    } else {
                                        radioActivity.audioCacheService.setStatus(filename, CacheState.PLAYING);
                                        didRefresh = true;
                                    }
                                } else if (radioActivity.audioService.isPaused()) {
                                    // A stopped service leaves the current track's cache state as
                                    // it was.
                                    radioActivity.audioCacheService.setStatus(filename, CacheState.PAUSED);
                                    didRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected only the disk checks run; playback marks are
                    // left unchanged.
                    int count = radioActivity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // This object has been cancelled. Stop the background task.
                            break;
                        }

                        // Get a handle to one of the items.
                        AudioItem currentTrack = radioActivity.playlist.getItem(i);
                        if (currentTrack != null) {
                            String filename = currentTrack.uri;
                            if (radioActivity.audioCacheService.isRegistered(filename)) {
                                // Get the cache status of this item.
                                CacheItem cacheItem = radioActivity.audioCacheService.getItem(filename);

                                // Check to see if the current status is valid.
                                if (cacheItem.flagged) {
                                    boolean fileExists = false;
                                    if (networkAvailable) {
                                        fileExists = radioActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        radioActivity.audioCacheService.setFlagged(filename, false);
                                        didRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (networkAvailable) {
                                        fileExists = radioActivity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        radioActivity.audioCacheService.setFlagged(filename, true);
                                    } else {
                                        radioActivity.audioCacheService.setStatus(filename, CacheState.NONE);
                                    }
                                    didRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (radioActivity.playlist != null) {
                AudioCacheService service = radioActivity.audioCacheService;
            }
            // true tells onPostExecute that at least one cache entry changed and the rows must be
            // redrawn.
            return didRefresh;
        }

        @Override
        protected final void onPostExecute(Boolean didRefresh) {
            // A cancelled task skips the redraw, since the activity may already be stopped.
            if (!isCancelled()) {
                if (didRefresh) {
                    // Refresh the views for each item in the list.
                    if (radioActivity.recyclerView != null) {
                        RecyclerView.Adapter adapter = radioActivity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager answers load, expand, save and error requests with these broadcasts;
            // LOADED and EXPANDED deliver the playlist through
            // Radio77131_PlaylistManager.getCurrentPlaylist rather than in the intent.
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was found on the device. Sync the playlist to the audio service
                // and refresh the list.
                boolean syncPlaylist = false;
                // syncPlaylist is decided against the old playlist before it is replaced: the new
                // list goes to the service only when the service has none or is already on this
                // screen's list, so another list's playback is not taken over.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        syncPlaylist = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        syncPlaylist = true;
                    }
                }
                // A loaded list always starts with repeat off, while shuffle comes from the stored
                // preference through getShuffleMode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio77131_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and the service untouched.
                if (loadedPlaylist != null) {
                    // The field is replaced before copyPlaybackState, so that method compares the
                    // service list with the newly loaded one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the current state from the service playlist to the loaded
                    // playlist.
                    copyPlaybackState(playlist);

                    // Redraw the list.
                    refreshPlaylistView();

                    // Save the playlist.
                    savePlaylistToFile();

                    // Copy the newly loaded playlist to the service, if necessary.
                    if (syncPlaylist) {
                        // audioService is non-null here because syncPlaylist can only become true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI if the service is already playing a track.
                    updatePlaybackState();

                    // Highlight the player controls if it's paused.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays; the
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded. Sync the playlist to the audio service
                // and refresh the list.
                boolean syncPlaylist = false;
                // Same sync rule as for a loaded list, decided before the field is replaced.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        syncPlaylist = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        syncPlaylist = true;
                    }
                }
                // As with a loaded list, repeat is reset to OFF and shuffle follows the stored
                // preference; unlike a load, nothing is saved here because the expand request asks
                // the manager to save afterwards.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio77131_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the current state from the service playlist to the expanded
                    // playlist.
                    copyPlaybackState(playlist);

                    // Redraw the list.
                    refreshPlaylistView();

                    // Copy the newly expanded playlist to the service, if necessary.
                    if (syncPlaylist) {
                        // Non-null for the same reason as in the loaded case.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh progress.
                hideRefreshButton();
            } else if ("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING hides
                // the spinner; other error statuses leave it as it was.
                String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Play pushes the activity's list into the service and sends the current index; pause and
        // stop only send intents. Prev and next go to the service when it plays this list;
        // otherwise only the local current index moves and the rows are redrawn, without starting
        // playback.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Sync the playlist to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Request that the audio service starts playing the audio playlist.
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Radio77131.this, audioService.getClass());
                    // Without a playlist the request asks for index 0.
                    int selectedItemPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", selectedItemPosition);
                    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio77131.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio77131.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also guarantees audioService is non-null for the intent
                // below.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Radio77131.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Example: the service plays another station, so Next only moves this list's
                    // highlighted index from 3 to 4 and nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Radio77131.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from the stored preference first, so the toggle follows
                // what was last saved rather than only the playlist field.
                ShuffleMode currentMode = getShuffleMode();
                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing mode counts as OFF, so the first click turns on ONE_TRACK.
                RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The base activity calls this to install the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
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
        return getString(R.string.Radio77131_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Delegates to the shared ThemeHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Determines whether the device supports data connections that use the
     * telephone network.
     *
     * @return True if no TelephonyManager is available or the phone type is not
     * PHONE_TYPE_NONE; otherwise, False.
     */
    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as a phone being present; only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns a value indicating whether the external storage is currently
     * available.
     *
     * @return True if external storage is currently mounted; otherwise, False.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only and all other storage states return false.
        boolean isMounted = false;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Called when an item in the playlist is clicked.
     *
     * @param index
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes to playTrack, which does nothing if
        // the adapter has no item there.
        if (index < 0) {
        } else {
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called after an item in the playlist is long-clicked.
     *
     * @param contextMenu
     * @param index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Each entry uses its group id as the action and the playlist index as its item id, which
        // onContextItemSelected decodes. The track info entry (group 6) is added whenever the item
        // exists; the other entries depend on the show flags, and the ringtone entry also needs a
        // phone.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            // Invalid indexes get no header and no entries.
            if (playlist.isValidIndex(index)) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    contextMenu.setHeaderTitle(selectedItem.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A valid index with a null item gets only the generic header, and no track
                    // info entry.
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add the ringtone option if available.
                if (showRingtoneAction) {
                    // The ringtone entry is hidden on devices that report no phone, matching the
                    // refusal in setRingtoneOrSound.
                    if (isPhoneAvailable()) {
                        contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                // Add the notification sound option if available.
                if (showNotificationAction) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                // Add the alarm sound option if available.
                if (showAlarmAction) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Add the share option if available.
                if (showShareAction) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called after a context menu is selected for an item in the playlist.
     *
     * @param menuItem
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are playlist indexes set in onCreateItemContextMenu. An id of -1 and unknown
        // groups go to the superclass. Groups 1 to 3 are ringtone, notification and alarm
        // requests, and they need the write-settings permission first. If it is missing, the
        // request is stored and replayed from onActivityResult.
        boolean handled = true;
        // The item id carries the playlist index set in onCreateItemContextMenu.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    {
                        // The show flag is checked again so an entry that is switched off does
                        // nothing even if its group id arrives.
                        if (showRingtoneAction) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        if (showNotificationAction) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        if (showAlarmAction) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        // The share text comes from buildShareText; if the item has neither a
                        // title nor a uri it falls back to "listening to" the station name.
                        Intent intent = null;
                        if (showShareAction) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    String formattedText = buildShareText(selectedItem);
                                    if (formattedText.length() == 0) {
                                        formattedText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, formattedText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        // Only stores the item and opens progress dialog 3; onPrepareDialog starts
                        // the actual fetch.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Get extended track info.
                                pendingTrackItem = selectedItem;
                                showDialog(3);
                            }
                        }
                        break;
                    }
                case 11:
                    {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Downloads the track and plays it when the file is ready. Each
                                // call takes fresh request codes because PendingIntent matching
                                // ignores extras: with flags 0 an older pending intent with the
                                // same code and action would be returned with its old track index.
                                int serviceRequest = RequestCodes.next();
                                Playlist playlist = this.playlist;

                                // Get the name of the track to play.
                                String title = selectedItem.title;

                                // Queue the download request and automatically play the
                                // audio playlist when the local file is available.
                                Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                        null, Radio77131.this, AudioService.class);
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77131_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                                }
                                // A nested pending intent to reload the saved playlist travels
                                // with the play request, so playback can rebuild the list even if
                                // this activity is gone.
                                Intent loadIntent = Radio77131_PlaylistManager.createLoadIntent(this, "Radio77131_playlist.json");
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent requestedIntent = PendingIntent.getService(this, serviceRequest, playIntent, 0);
                                // The play request is handed over as a pending intent and fires
                                // only when the cache service reports the local file available.
                                if (requestedIntent != null) {
                                    if (audioCacheService != null) {
                                        // Queue a request from the service.
                                        audioCacheService.download(selectedItem.uri, false, true, requestedIntent);
                                    } else {
                                        // Start the service and download the selected item.
                                        Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", requestedIntent);
                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                case 12:
                    {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Queues a plain download with autoplay off; if the cache service
                                // is not connected, it is started with a DOWNLOAD intent carrying
                                // the uri.
                                if (audioCacheService != null) {
                                    // Add the request to the download queue.
                                    audioCacheService.queueDownload(selectedItem.uri);
                                } else {
                                    // Start the service with the download request.
                                    Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                case 13:
                    {
                        // Cancelling needs the connected cache service; without it the request is
                        // dropped.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Cancel the request to download the item.
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }
                // Both groups simply play the selected index.
                case 14:
                case 15:
                    {
                        playTrack(index);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 16:
                    {
                        // Pause and stop act only when the entry is the current track of the list
                        // the service is playing; for any other entry they do nothing.
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Request that the audio service pauses the player.
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, Radio77131.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    }
                case 17:
                    {
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Request that the audio service stops playing.
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, Radio77131.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }
                case 18:
                    {
                        if (audioService != null && playlist != null) {
                            // Resets the saved playback progress of a track to 0. For the track
                            // the service is playing, playback stops first; for any other track,
                            // the reset needs the connected cache service. Example: resetting
                            // track 3 while track 1 plays only clears track 3's progress.
                            boolean refreshList = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                refreshList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                refreshList = true;
                            }

                            if (refreshList) {
                                // Refresh the views for each item in the list.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                case 19:
                    {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // Deletes the cached copy directly when connected, or starts the
                                // cache service with a DELETE intent carrying the uri.
                                if (audioCacheService != null) {
                                    // Delete the item from storage.
                                    audioCacheService.deleteCached(selectedItem.uri);
                                } else {
                                    // Start the cache service with the delete request.
                                    Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                default:
                    {
                        // Unknown groups go to the base activity.
                        handled = super.onContextItemSelected(menuItem);
                        break;
                    }
            }
        } else {
            // An item id of -1 carries no playlist index, so the base activity handles it.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Creates the activity.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views and the list come first, then the saved state, then the intent's
        // autoplay request, and only after that the playlist build or load, because
        // refreshPlaylistView reads the autoplay fields.
        super.onCreate(savedInstanceState);
        // The same manager instance is used in onStart and onStop for registering and
        // unregistering.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77131_activity_title);

        // The stub is replaced by the radio control layout; NO_ID keeps the inflated layout's own
        // id instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once here and reused; updatePlayPauseButtons looks them up
        // again only if they are still null.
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

        // Initialize the list classes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id set before onCreate is kept; otherwise the default station is used.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restore the activity state.
        boolean restoredTrackInfo = false;
        // These keys mirror those written in onSaveInstanceState, so any new saved field needs the
        // same key on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a track info fetch was in progress before recreation.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is shown before the service reconnects, so a rotation does not blank
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags keep the spinner request and the refresh item across recreation.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the autoplay track and whether the activity was opened from the notification.
        Intent intent = getIntent();
        // The autoplay track is read only on a fresh start, so a rotation does not replay it.
        boolean enteringFromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
                pendingAutoPlayTrack = trackIndex;
            }

            // A start from the notification suppresses autoPlayOnStart, so opening the screen from
            // the notification does not restart playback.
            enteringFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh start that didn't come from the notification.
        autoPlayOnStart = false;
        if (savedInstanceState == null) {
            if (!enteringFromNotification) {
                autoPlayOnStart = true;
            }
        }

        // Retrieve the saved playlist.
        if (!Radio77131_PlaylistManager.isLoading(this)) {
            // Expandable tracks are loaded or expanded by the manager; otherwise the list is built
            // directly from the arrays below.
            boolean playlistExists = Playlist.isExpandable(this, R.array.Radio77131_track_types, R.array.Radio77131_track_files);
            playlistExpandable = playlistExists;
            if (playlistExists) {
                // The playlist can be expanded. Show the menu item and load the playlist.
                needRefreshAction = true;

                // Load the playlist if it hasn't been loaded recently.
                boolean activityAlreadyRunning = showingTrackInfo || restoredTrackInfo;
                // The maximum age is 0 when a track info dialog was showing or being fetched, and
                // 86,400,000 ms (24 hours) otherwise; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                long maxAgeMillisecs = (activityAlreadyRunning) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Build the playlist from the resource arrays instead.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Radio77131/radio_playlist_32";
                // The files, titles, descriptions and types arrays are read in parallel, one track
                // per index.
                PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio77131_track_files, R.array.Radio77131_track_titles, R.array.Radio77131_track_descriptions, R.array.Radio77131_track_types);

                // Set the properties for the remaining items.
                tracksExpander.source = PlaylistSource.AUTOMATIC;
                // Shuffle follows the stored preference and repeat starts off, the same as for
                // loaded and expanded lists.
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();

                // refreshPlaylistView below may autoplay right away if the audio service is
                // already connected.
                playlist = tracksExpander.build();

                // Refresh the list for the new playlist.
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new load starts; on a fresh start the expandable
            // flags are computed here, while after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77131_track_types, R.array.Radio77131_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if the PlaylistManager is expanding the playlist.
            if (Radio77131_PlaylistManager.isExpanding(this)) {
                // Show the progress animation.
                showRefreshButton();
            }
        }

        // Set the volume buttons to control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into the contentAdLayout container; onDelayedAdLoad repeats this
        // call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the initial rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case initialRotation stays -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Initialize the UI.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every value read in onCreate is written here under the same key.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is showing and its view exists; otherwise
        // the last stored value is left out of the bundle.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The info strings are saved even when no dialog is showing, so the dialog can be rebuilt
        // if it is shown again.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs: 2 shows track details and 3 is an indeterminate progress dialog shown
        // while they load. Other ids go to the base activity.
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops a recreated activity from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Shown through showDialog(3) and removed by showTrackInfo when the details
                // arrive.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the item. removeDialog discards
                        // dialog 3 so the next request builds a fresh one.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields on every show; dialog 3 starts the
        // background fetch for pendingTrackItem.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // The title row is always shown, falling back to the track_has_no_title string
                    // when the title is null or empty.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            view.setText(trackInfoTitle);
                        }
                    } else {
                        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, live-stream status and description each follow the same
                    // rule: a non-empty value shows its heading, divider and text, and an empty or
                    // null value hides all three.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Same show-or-hide rule for the album fields.
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Same show-or-hide rule for the year fields.
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // The status text here is the multi-line block built by setTrackInfo; it is
                    // empty when no metadata arrived, which hides the rows.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Same show-or-hide rule for the description, which also restores the scroll
                    // position.
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would be clamped to the old content
                            // height.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Chooses the fetch by item type: live streams use the stream metadata task unless
            // their uri equals lastBadHtml, assets are read through their file descriptor, and any
            // other uri goes to StreamInfoTask. With no pending item an error runnable is posted
            // instead.
            AudioItem currentItem = pendingTrackItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // Example: lastBadHtml holds the uri being asked about, so the details dialog
                    // opens at once with empty metadata and no network request is made.
                    if (!isNewBadHtml(currentItem.uri)) {
                        showTrackInfo(currentItem, TrackMetadata.empty());
                    } else {
                        pendingTrackItem = currentItem;

                        // The listener receives the task's result and hands it back to this
                        // activity for display.
                        Radio77131ResultListener listener;
                        listener = new Radio77131ResultListener(this, currentItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTrackTask = shoutcastTask;

                        shoutcastTask.execute(currentItem.uri);
                    }
                } else {
                    pendingTrackItem = currentItem;
                    // The same callback type serves both the asset and the stream task.
                    Radio77131TrackInfoCallback listener = new Radio77131TrackInfoCallback(this, currentItem);

                    if (currentItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTrackTask = assetTask;

                        try {
                            String filename = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = filename;
                            // Example: folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The pending fields are cleared before the fallback runnable is
                            // posted, so a later cancel does not act on a task that never started.
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio77131TrackInfoRunnable(this, currentItem));
                            }
                        }
                    } else {
                        // Non-asset, non-live items are queried by their uri.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTrackTask = streamTask;
                        streamTask.execute(currentItem.uri);
                    }
                }
            } else {
                // The error runnable is posted rather than run, so it executes after
                // onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Radio77131ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Binds to the audio service once, registers the three receivers, each only when its field
        // is null so a repeated onStart does not register twice, and then refreshes the UI from
        // any state the service already has.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound) {
            // serviceBindRequested covers the gap between bindService and onServiceConnected, so a
            // second onStart in that window does not bind again.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent connectIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
                connectIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                bindService(connectIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Connect to the local broadcast manager.
        if (audioServiceReceiver == null) {
            // Must list every action AudioServiceReceiver handles; an action left out here would
            // never reach it.
            IntentFilter serviceFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Receives the ringtone service's result broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Must list every action PlaylistManagerReceiver handles, including NOT_LOADED, which
        // triggers the fallback expand.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.gardario.Music70s.radio.Radio77131.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // With no connection yet this does nothing; onServiceConnected repeats it once the service
        // is bound.
        updatePlaybackState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned as an always-visible action when sharing is on, and removed
        // entirely otherwise.
        if (showShareMenu) {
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

        // Save a reference to the refresh menu item if it's needed.
        if (needRefreshAction) {
            // Keeping the item lets showRefreshButton and hideRefreshButton drive its spinner
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, for example by expandPlaylist during
            // onCreate, is shown now.
            if (progressStartPending) {
                showRefreshButton();
            }
        } else {
            // Without a refresh action the item is removed and the reference dropped, so spinner
            // requests stay pending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position and starts an expand; share builds text from the
        // service's now-playing track or this list's current item; the repeat items need a
        // playlist; shuffle items always apply.
        RepeatMode repeatModeChanged = null;
        ShuffleMode shuffleModeChanged = null;
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is stored before expanding so restoreListPosition can return to it
            // when the expanded list is shown.
            case R.id.refresh:
                {
                    // Store the list position.
                    saveListPosition();

                    // Expand the playlist.
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                    {
                        // Send an implicit intent to share the name of the current song.
                        String formattedText = "";
                        // Example: the service plays "Song X" from a remote uri, so the text is
                        // "listening to Song X" followed by a space and the uri; a no_track title
                        // is skipped and only the uri is used.
                        if (audioService != null && audioService.hasTrack()) {
                            String trackName = audioService.getNowPlayingText();
                            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                                formattedText = getString(R.string.listening_to, trackName);
                            }
                            // Only remote items add their uri, so local files are never shared as
                            // paths.
                            AudioItem streamingItem = audioService.getCurrentItem();
                            if (streamingItem != null && streamingItem.isRemote()) {
                                if (formattedText.length() > 0) {
                                    formattedText += " ";
                                }
                                formattedText += streamingItem.uri;
                            }
                        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                            // Share the name of the selected track.
                            AudioItem selectedItem = playlist.getCurrentItem();
                            formattedText = buildShareText(selectedItem);
                        }
                        // When neither the service nor the list yields text, the station name from
                        // stationId is shared instead.
                        if (formattedText.length() == 0) {
                            formattedText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, formattedText);
                        startActivity(sendIntent);
                        handled = true;
                        break;
                    }
            // Repeat entries are silent: setRepeatMode gets a null message, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatModeChanged = RepeatMode.OFF;
                    setRepeatMode(repeatModeChanged, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatModeChanged = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatModeChanged, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatModeChanged = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatModeChanged, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleModeChanged = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleModeChanged, null);
                // handled stays false for shuffle, so after the mode changes the base class still
                // sees the item through the return below.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleModeChanged = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleModeChanged, null);
                handled = false;
                break;
            // Stop sends the service a stop intent when connected, and is reported as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio77131.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Unhandled items, and the shuffle items, continue to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band" and album "Live"
     * give "Song (Band, Live)". If the item has a public URL, the uri follows after a space.
     * Without a title, only the uri is used. A non-empty result passes through the listening_to
     * format string; an empty one is returned as is.
     */
    private String buildShareText(AudioItem selectedItem) {
        String shareText = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // More examples: title "Song" with only year "2001" gives "Song (2001)"; with
                // artist "Band" and year "2001" it gives "Song (Band, 2001)"; with no artist,
                // album or year the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            shareText += album;
                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                shareText += year;
                            }
                        }
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }

                // Only remote items get their uri appended, so local files share just the title
                // text.
                if (selectedItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += selectedItem.uri;
                }
            } else {
                // An untitled item with an empty uri leaves the text empty, and callers then fall
                // back to the station name.
                String mediaUrl = selectedItem.uri;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    shareText = selectedItem.uri;
                }
            }
        }
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. On return the permission is checked again: if granted,
        // the parked request is replayed through setRingtoneWithPermission, which may still ask
        // for storage permission; if refused, the request is dropped.
        switch (requestCode) {
            case 50:
                // Both pending values must be set, so a result that arrives after the request was
                // cleared does nothing.
                if (canWriteSettings()) {
                    if (pendingMediaType != -1) {
                        if (pendingTrackIndex != -1) {
                            setRingtoneWithPermission(pendingMediaType, pendingTrackIndex);
                        }
                    }
                } else {
                    // Every request code, including 50, also reaches the base activity.
                    pendingMediaType = -1;
                    pendingTrackIndex = -1;
                }
                // Fall through.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist is published to the manager through the static setter before the save intent is
     * sent, so the manager has it when the intent is handled.
     */
    private void savePlaylistToFile() {
        // Write the contents of the playlist to storage.
        Intent saveIntent = new Intent("com.gardario.Music70s.radio.Radio77131.PlaylistManager.action.SAVE",
                null, this, Radio77131_PlaylistManager.class);
        // The file name matches the one used by loadPlaylist and expandPlaylist, so all three work
        // on the same saved copy.
        saveIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77131_playlist.json");

        // Make the playlist available to the service.
        Radio77131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Called when the activity is no longer visible at all. Stop updates that
     * might affect the UI.
     */
    @Override
    public void onStop() {
        // Tears down what onStart set up: saves the playlist if expandable, cancels the cache
        // task, unbinds the audio service, unregisters the receivers, stops the blinker and
        // progress loop, and drops cached views.
        super.onStop();

        // Save the playlist to storage if it can be expanded.
        if (playlistExpandable) {
            // No save is started while the manager is already saving or expanding.
            boolean playlistIsSavingOrExpanding = Radio77131_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistIsSavingOrExpanding) {
                savePlaylistToFile();
            }
        }

        // Cancel the cache status task.
        if (playlistCacheTask != null) {
            // cancel(true) also interrupts the worker thread, and the task checks isCancelled
            // between items.
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Disconnect from the audio service.
        if (serviceBound || serviceBindRequested) {
            // Unbinding is needed even if only a bind was requested, because bindService registers
            // the connection before it connects.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Disconnect from the local broadcast manager.
        if (audioServiceReceiver != null) {
            // Each field is reset to null so the next onStart registers a fresh receiver.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // The progress loop may be posted on either view, so pending runs are removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clear any references to avoid memory leaks.
        trackTitleView = null;
        // setTrackTitle and the Stopped handler look these views up again when needed; with
        // trackTitleView null, the next updatePlaybackState also rereads the now-playing title.
        seekBar = null;

        // Remove the progress spinner.
        hideRefreshButton();
    }

    /**
     * Called when the Activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Clear any references to avoid memory leaks.
        if (pendingTrackTask != null) {
            // Cancels a fetch still running for the track info dialog so its result is not
            // delivered to a destroyed activity.
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        // Dropping the service reference keeps the destroyed activity from calling into the
        // service from any leftover callback.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the list position and play state to storage.
        saveListPosition();
        // onPause resets the flag that onRetainCustomNonConfigurationInstance sets.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; a list built from the arrays is left
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager's stored status chooses the action: EXPANDED expands again, SAVED loads
            // a copy no older than 86,400,000 ms (24 hours), and any other status does nothing.
            PlaylistStatus status = Radio77131_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist if it hasn't loaded recently.
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the same contentAdLayout container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the toolbar color bar and swatch have been generated.
     *
     * @param backgroundColor
     * @param textColor
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control bar's color unchanged; any other value is stored
        // and painted behind the music controls.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                // Change the background color of the music controls.
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A text color of -1 here makes applyToolbarColors take the color from the toolbar theme.
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {
        // -1 means the color is taken from the toolbar theme.
        if (textColor == -1) {
            // A resolved theme id of 0 means the toolbar_theme attribute is not set, so the
            // current defaultTextColor is kept.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultTextColor = textColor;
            }
        } else {
            defaultTextColor = textColor;
        }

        // The accent defaults to the text color and is replaced by the themed accent only when the
        // toolbar theme resolves.
        accentColor = defaultTextColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTextColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the text color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(defaultTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(defaultTextColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Determines whether the activity may modify system settings.
     *
     * @return True if the activity has permission to write to system settings;
     * otherwise, False.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M the permission is granted at install time, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The user must enable Can Modify System Settings for this app on the Write Settings screen.
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int mediaType, int itemId) {
        // Save the pending request so it can be re-issued if the user grants their permission.
        pendingMediaType = mediaType;
        // Parks the request for onActivityResult. The dialog's OK button opens the system screen
        // for this package with request code 50; any other button or a cancel clears the request.
        pendingTrackIndex = itemId;

        int titleId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Allow the user to enable the settings in the Settings window.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the settings screen opens on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    // The negative button reaches this branch because showConfirmDialog passes the
                    // same listener for both buttons.
                    default:
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(titleId), requestListener, cancelListener);
    }

    private void setRingtoneWithPermission(int mediaType, int itemId) {
        // Save the pending request so it can be re-issued if the user grants their permission.
        pendingMediaType = mediaType;
        // Parks the request again: the storage permission result arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingTrackIndex = itemId;

        // The request code passed to requestPermissions is the request type 1, 2 or 3, which
        // onRequestPermissionsResult maps to a sound type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Check if permission has already been denied.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain that the user denied the request previously and ask again.
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is read from pendingMediaType when the button is
                            // pressed, so it is the value parked above.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user for permission to write to external storage.
                                ActivityCompat.requestPermissions(Radio77131.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingMediaType);
                                break;
                            default:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), requestListener, cancelListener);
            } else {
                // No explanation needed; ask the user for permission to write to external storage.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            }
        } else {
            // Permission has been granted; request types 1, 2 and 3 map to sound types 1, 2 and 4.
            switch (mediaType) {
                // Unknown request types do nothing, but the pending request is still cleared.
                case 1:
                    setRingtoneOrSound(itemId, 1);
                    break;
                case 2:
                    setRingtoneOrSound(itemId, 2);
                    break;
                case 3:
                    setRingtoneOrSound(itemId, 4);
                    break;
                default:
                    break;
            }

            // Clear the pending request.
            pendingMediaType = -1;
            // The request is finished, so both pending values return to -1.
            pendingTrackIndex = -1;
        }

    }

    /**
     * Handles the user's decision to grant or deny sensitive permissions.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the context-menu groups. Example: an alarm request arrives
        // as code 3 and, if granted, becomes setRingtoneOrSound(pendingTrackIndex, 4). A refusal
        // or empty result does nothing.
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            default:
                // Pass any unknown requests on to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request.
        pendingMediaType = -1;
        // The pending request is cleared for every code, including ones passed to the base
        // activity.
        pendingTrackIndex = -1;
    }

    /**
     * Sets the specified track as the ringtone, notification sound or alarm sound.
     *
     * @param index
     * @param mediaType
     */
    private void setRingtoneOrSound(int index, int mediaType) {
        // Verify that external storage is available so we can read and write media files.
        boolean isMountedRW = Radio77131.isExternalStorageMounted();
        // Checks run in order: mounted storage, a playlist, a valid index with an item, not a live
        // stream, and for type 1 a phone. Each failure shows its own toast, and only a request
        // that passes all of them starts SetRingtoneService.
        if (isMountedRW) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An invalid index leaves the item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    // Check if it's a streaming item.
                    if (selectedItem.type.isLiveStream()) {
                        // getSoundTypeName accepts only types 1, 2 and 4, the values produced by
                        // the request mapping.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set when a phone is available.
                        if (!isPhoneAvailable() && mediaType == 1) {
                            // Only ringtones (type 1) need a phone; notification and alarm sounds
                            // do not.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder for resolving its
                            // path, and the sound type.
                            setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", mediaType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the specified item in the list.
     *
     * @param index
     */
    private void playTrack(int index) {
        // The list's current index moves even when the service is not connected, so the
        // highlighted row follows the tap.
        if (playlist != null) {
            // Set the current index to the selected item.
            playlist.setCurrentIndex(index);
        }

        // Get a reference to the selected item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so playback starts only after refreshPlaylistView
        // has installed an adapter holding this index.
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                // Sync the playlist with the audio service.
                audioService.setPlaylist(playlist);
                // The playlist is pushed before the play intent, so the service resolves the index
                // against this list.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Send a play request intent to the audio service.
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Radio77131.this, audioService.getClass());
                playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                startService(playIntent);
                // The play intent doubles as the bind intent when the service is not yet bound.
                Intent connectIntent = playIntent;

                // Clear the title view reference so the title is refreshed.
                trackTitleView = null;

                // Connect to the audio service if necessary.
                if (serviceBound) {
                    // With trackTitleView cleared above, updatePlaybackState rereads the
                    // now-playing text.
                    updatePlaybackState();
                } else {
                    // The flag is set before binding, so onStart does not bind a second time while
                    // this connection is pending.
                    serviceBindRequested = true;
                    bindService(connectIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void refreshPlaylistView() {
        // Check if the list has been initialized.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only repointed at the new playlist, so list
        // scrolling and listeners stay attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77131));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the position where the user last scrolled to inside the list.
        restoreListPosition();

        // Check if the playlist should be played automatically.
        if (playlist != null) {
            // Autoplay here needs a connected service; otherwise the flags stay set and
            // onServiceConnected performs it later.
            if (audioService != null) {
                // The requested track plays when the service is stopped, or when it is paused on
                // another list; a paused or playing track of this list is left alone. Both flags
                // are cleared either way.
                if (pendingAutoPlayTrack >= 0) {
                    // Example: another station is paused and "AutoPlayTrack" is 2, so track 2 of
                    // this list starts playing.
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        // Start playing the requested track.
                        int trackIndex = pendingAutoPlayTrack;
                        playTrack(trackIndex);
                    } else {
                        if (audioService.isPaused()) {
                            if (!playingThisPlaylist) {
                                // Another media list may be paused.
                                // Start playing the requested track.
                                int trackIndex = pendingAutoPlayTrack;
                                playTrack(trackIndex);
                            }
                        }
                    }
                    // Clear the pending request.
                    pendingAutoPlayTrack = -1;
                    // A specific track request also cancels the play-from-start default.
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Check if the same playlist or a different playlist is being played.
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Same rule as above, starting at track 0.
                    if (audioService.isStopped()) {
                        int trackIndex = 0;
                        playTrack(trackIndex);
                    } else {
                        if (audioService.isPaused()) {
                            if (!playingThisPlaylist) {
                                // Another media list may be paused.
                                // Start playing the first track.
                                int trackIndex = 0;
                                playTrack(trackIndex);
                            }
                        }
                    }
                    // Set a flag so this block only runs once.
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager compares the saved file's age with the maximum age and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.gardario.Music70s.radio.Radio77131.PlaylistManager.action.LOAD",
                null, this, Radio77131_PlaylistManager.class);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77131_playlist.json");
        // Callers pass 0 or 86,400,000 ms (24 hours).
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Asks the playlist manager to expand the "Radio77131/radio_playlist_32" playlist.
     */
    private void expandPlaylist() {
        // The application context is used, so the expand request is not tied to this activity
        // instance.
        Intent expandIntent = new Intent("com.gardario.Music70s.radio.Radio77131.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77131_PlaylistManager.class);
        // Only the name and modes are set here; the manager fills in the tracks from the resource
        // arrays below.
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.name = "Radio77131/radio_playlist_32";

        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Save the initialized playlist so the PlaylistManager can expand it.
        Playlist initializedPlaylist = expander.build();
        // The shell goes to the manager through the static setter before the intent starts, so it
        // is there when the expand is handled.
        Radio77131_PlaylistManager.setCurrentPlaylist(initializedPlaylist);
        // The four resource ids give the parallel arrays for files, titles, descriptions and
        // types.
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77131_track_files);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77131_track_titles);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77131_track_descriptions);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77131_track_types);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77131_playlist.json");
        // The manager saves the expanded list, and answers with PLAYLIST_EXPANDED or ERROR, both
        // of which hide the spinner.
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh progress.
        showRefreshButton();
    }

    /**
     * One preferences file holds the shuffle mode under "PLAYLIST_MODE" and the repeat mode under
     * "REPEAT_MODE".
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode() {
        // The stored name wins, then the playlist's mode, then the service's, and SEQUENTIAL when
        // none of these is available.
        ShuffleMode shuffleMode = null;
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            // valueOf expects the stored name of a ShuffleMode constant, which setShuffleMode
            // writes.
            shuffleMode = ShuffleMode.valueOf(storedMode);
        }
        // With no stored mode a null playlist mode is returned as is, without falling back
        // further.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Restores the position where the user last scrolled to inside the list.
     */
    private void restoreListPosition() {
        // getPreferences uses this activity's own preferences file, so "listIndex" is separate
        // from the shared app preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing entry scrolls to the top.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setTrackTitle(String value) {
        // Save a reference to the status text for later.
        statusText = value;
        // The view is cached once found; onStop and playTrack set the field to null to force a new
        // lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Stores the list position and playlist state so that when
     * the activity restarts, it can restore the user to their last place.
     */
    private void saveListPosition() {
        // Store the position where the user last scrolled to inside the list.
        if (layoutManager != null) {
            // Example: when no row is fully visible the method returns -1, and position 0 is
            // stored.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further through onPause.
                    editor.commit();
                }
            }
        }
    }

    /* Manage playlists */

    private void setRepeatMode(RepeatMode repeatMode, String s) {
        // The mode goes to the service, the activity's playlist and the preferences, so all three
        // agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store the new repeat mode inside the application preferences.
        SharedPreferences preferences = getAppPreferences();
        // The mode is stored under "REPEAT_MODE" by its constant name.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String stateName = repeatMode.name();
                editor.putString("REPEAT_MODE", stateName);
                editor.commit();
            }
        }

        // Display a toast message to let the user know that the repeat mode was changed.
        if (s != null && s.length() > 0) {
            // The repeat button passes a message and the options menu passes null, so only the
            // button shows a toast.
            showToast(s);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String s) {
        // Update the current shuffle mode for the playlist and the service playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // The service's list may be the same object as the activity's; setting both is harmless
        // and covers the case where they differ.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Store the new shuffle mode in the application preferences.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by constant name, which getShuffleMode parses back with valueOf.
                String stateName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", stateName);
                editor.commit();
            }
        }

        // Display a toast message to let the user know that the shuffle mode was changed.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    private String getSoundTypeName(int mediaType) {
        // Example: type 4 gives the alarm_sound string, while type 3 throws
        // IllegalArgumentException, so callers must map request types first.
        int resourceId = -1;
        switch (mediaType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(mediaType));
        }
        return getString(resourceId);
    }

    /**
     * Shows the progress animation on the refresh menu item, or remembers
     * to show it once the menu item is available.
     */
    private void showRefreshButton() {
        // With no menu item yet, the request is remembered and onCreateOptionsMenu shows the
        // spinner later.
        boolean progressAlreadyStarted = (refreshMenuItem != null);
        if (progressAlreadyStarted) {
            // Show the progress animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            // The request is now fulfilled, so it is not repeated when the menu is rebuilt.
            progressStartPending = false;
        } else {
            // onCreateOptionsMenu will call this method again.
            progressStartPending = true;
        }
    }

    /**
     * Hides the progress animation on the refresh menu item.
     */
    private void hideRefreshButton() {
        // The pending flag is cleared even without a menu item, so a later menu build does not
        // show a stale spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Returns a value indicating whether the audio service is playing a track
     * from the current playlist.
     *
     * @return True if the audio service is playing a track from the current
     * playlist; otherwise, False.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever either the service or the playlist is missing.
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playingThisPlaylist = playlist.isSameAs(servicePlaylist);
            }
        }
        return playingThisPlaylist;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause appears only when the service is playing and on this list. Example: another
        // station is playing, so this screen still shows Play.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the track title and status views and user controls to reflect the
     * state of the player.
     */
    private void updatePlaybackState() {
        // Nothing is shown for other lists, so this screen does not display another station's
        // title or time.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is taken from the service only when the view reference was
                    // cleared; otherwise the receivers keep it current.
                    if (trackTitleView == null) {
                        String currentTrackTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTrackTitle);
                    }

                    // Display the current time in the Now Playing view.
                    int seekPosition = audioService.getPosition();
                    // A position of -1 keeps "0:00".
                    String timeText = "0:00";
                    if (seekPosition != -1) {
                        timeText = TimeFormatter.format(seekPosition);
                    }
                    setCurrentTime(timeText);

                    // If we're still playing the audio, schedule it to update.
                    if (audioService.isPlaying()) {
                        // The progress loop is started after 1000 ms only while playing, and it
                        // stops itself once playback ends.
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTime(String value) {
        // The view is looked up lazily on first use.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Copies the playback state of the service playlist to the given playlist
     * and hands it to the audio service.
     */
    private void copyPlaybackState(Playlist newPlaylist) {
        // If the service's list differs from the activity's current list and is not the same as
        // the new one, it returns early, so nothing is copied or handed over. Otherwise it finds
        // the service's current track in the new list, sets that index, copies the playback state
        // and gives the new list to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the lists match, the index search is skipped and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used as is when it points at the item the service is
                    // playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is -1 or names another item while it plays
                    // "b.mp3", so the new list is searched for that item, first by identity and
                    // then by uri.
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
                    // An index not found in the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index could not be matched.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setTrackInfo(AudioItem currentItem, TrackMetadata metadata) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by reference, so only the shared empty instance counts
        // as "no metadata".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line breaks, then
            // "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (currentItem.title + lineBreak + lineBreak + metadata.getSongTitle()) : currentItem.title;
            // The status line reads online when status is non-zero, followed by listener counts,
            // peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = currentItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always empty here, so dialog 2 hides those rows for these
        // tracks.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the fetched metadata.
        trackInfoDescription = currentItem.description;
    }

    void showTrackInfo(final AudioItem currentItem, final TrackMetadata metadata) {
        // Clear the pending track info request.
        pendingTrackTask = null;
        // The pending fields are cleared immediately, so a cancel arriving before the posted
        // runnable does not cancel a finished task.
        pendingTrackItem = null;

        // Show the track info on the UI thread.
        if (handler != null) {
            // Everything that touches dialogs is posted to the UI thread, since this method may be
            // called from a fetch callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded before dialog 2 is shown, so the next
                    // request builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(currentItem, metadata);
                    // A new track's details start at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(currentItem.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        boolean isNewBadHtml = false;
        // A null url counts as not new; any other url differing from lastBadHtml counts as new,
        // including every url while lastBadHtml is null.
        if (url != null && !url.equals(lastBadHtml)) {
            isNewBadHtml = true;
        }
        return isNewBadHtml;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused afterwards; empty messages are
            // ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share okListener, which tells them apart by the button value, so Cancel
        // falls into its default branch; a back press or outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
