/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService instead of playing audio itself. The playlist is either
 * built on the spot from resource arrays in onCreate or obtained from Radio252478_PlaylistManager,
 * a service that loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop reverses both. The audioConnection callback makes the activity's playlist field and
 * the service's playlist agree, then fires a one-time auto-play. AudioServiceReceiver and
 * progressUpdater keep the title, time text, seek bar and play/pause buttons in step with the
 * service, while row context menus lead to a track info dialog, sound setting behind two
 * permission prompts, sharing and cache actions.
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
 * Audio activity listing songs to be played
 */
public class Radio252478 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    //---------------------------------------------------------------------------------------------
    // static data

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity. It is consulted only by isParentReachable, which
     * asks whether the parent screen can be reached under the "material" theme name.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    //---------------------------------------------------------------------------------------------
    // inner classes


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the activity is
     * started. Each action is dropped unless the service currently holds the playlist this
     * activity shows, so playback of another playlist never changes these controls. STATE_CHANGED
     * redraws the whole list afterwards because rows show per-track playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isPlayingThisPlaylist needs both audioService and playlist to be non-null, so
            // broadcasts that arrive before the service connects, or before a playlist exists,
            // also end here.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name. A missing extra or a name that is not a
                // PlaybackState makes valueOf throw, so the sender has to use exactly those names.
                final String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title is taken from the service, pause is shown
                    // instead of play, any pause blink is stopped, and both the seek bar and time
                    // text go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null) {
                            // Stopping the blinker alone could leave the time text in the
                            // invisible half of its blink, so visibility is restored explicitly
                            // after every stop.
                            if (blinker != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again here. If the lookup
                            // still returns null, only the time text is reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeCurrentView != null) {
                            if (blinker != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared only when it shows real text. A null title or the
                        // no-track string is left as it is, so a no-track message set earlier
                        // stays on screen after a stop.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi restores the title if its view was dropped, shows the
                        // current position, and starts the once-a-second progressUpdater loop
                        // while the service plays.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null) {
                            if (blinker != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // While paused, the time text blinks. The blink runs until a Preparing,
                        // Stopped or Playing broadcast or onStop stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate before onStart registers this receiver. onCreate
                // would already have failed on setHasFixedSize if it were null, so no check is
                // needed here.
                final RecyclerView recyclerView = Radio252478.this.recyclerView;
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as position 0. The time text is updated
                // whether or not a seek bar exists; only the bar update depends on it.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText shadows the field of the same name. The field holding the
                // current title is reached as Radio252478.this.statusText.
                String statusText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // An empty or absent text becomes the no-track string. Otherwise, while the
                // service is stopped, the incoming text is swapped for an empty title unless the
                // current title is null or already no-track, which mirrors the Stopped branch
                // above.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((Radio252478.this.statusText != null) &&
                            !Radio252478.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with what the service is playing. It returns a Boolean telling onPostExecute whether any
     * entry changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Radio252478 activity;

        /**
         * for each AudioItem, check cache status
         *
         * @param args unused
         * @return true if status changed
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            int count;

            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is examined, and false is
            // returned, so the list is not redrawn.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network checks are read once for the whole pass. cacheAllowed decides
                // whether a cached file still counts, and downloadAllowed decides whether queued
                // downloads are requested again.
                final boolean cacheAllowed = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                CacheItem item;
                boolean playingThis;
                boolean playingThisTrack;
                String uri;
                CacheItem.CacheState cacheState;

                // With the service bound, each track is also compared against the one the service
                // is playing. The else branch below performs only the file checks.
                if (activity.audioService != null) {
                    playingThis = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), so playingThisTrack is computed against that value rather
                    // than against null.
                    final AudioItem playingThisTrackItem = playingThis
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    AudioItem thisTrackItem;
                    count = activity.playlist.size();
                    // isCancelled is tested before each track, so the cancel(true) in onStop ends
                    // the loop after the current track.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        thisTrackItem = activity.playlist.getItem(i);
                        if (thisTrackItem == null) {
                            continue;
                        }
                        uri = thisTrackItem.uri;
                        playingThisTrack = thisTrackItem.isSameAs(playingThisTrackItem);
                        // Only tracks the cache service knows are reconciled. Unregistered tracks
                        // still reach the now-playing status update further down.
                        if (activity.audioCacheService.isRegistered(uri)) {
                            item = activity.audioCacheService.getItem(uri);
                            // A flagged entry loses its flag when caching is not allowed or its
                            // file is gone, and that counts as a change. A DOWNLOADED entry that
                            // is not flagged is flagged when cacheAllowed and its file exists,
                            // otherwise reset to NONE, and either outcome counts as a change.
                            if (item.flagged) {
                                if (!(cacheAllowed && activity.isFileCached(item.fileName))) {
                                    activity.audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isFileCached(item.fileName)) {
                                    activity.audioCacheService.setFlagged(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            cacheState = item.state;
                            // A QUEUED entry is queued again only when downloads are allowed and
                            // the track is downloadable and not a live stream. A PLAYING or
                            // STREAMING entry that is not the service's current track on this
                            // playlist is set to STOPPED.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (thisTrackItem.isDownloadable() &&
                                        !thisTrackItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(thisTrackItem.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playingThis || !playingThisTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live service state. If the service is neither playing nor paused,
                        // continue skips setting the changed flag.
                        if (playingThis && playingThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the flag and DOWNLOADED checks run. Each continue
                    // skips entries that need no update, so changed is set only when a call was
                    // made.
                    count = activity.playlist.size();
                    AudioItem thisTrackItem;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        thisTrackItem = activity.playlist.getItem(i);
                        if (thisTrackItem == null) {
                            continue;
                        }
                        uri = thisTrackItem.uri;
                        if (activity.audioCacheService.isRegistered(uri)) {
                            item = activity.audioCacheService.getItem(uri);
                            if (item.flagged) {
                                if (cacheAllowed && activity.isFileCached(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlagged(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isFileCached(item.fileName)) {
                                    activity.audioCacheService.setFlagged(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService aS = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground returning a boolean. The redraw is skipped after
            // cancellation, when nothing changed, or when the list view is gone.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                final RecyclerView.Adapter atmp = activity.recyclerView.getAdapter();
                if (atmp != null) {
                    atmp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results from Radio252478_PlaylistManager. The loaded or expanded playlist is read
     * from the manager's static current playlist, not from the intent, so each broadcast only
     * signals that the playlist is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It tells whether the service had
                // no playlist or was on the old one, and in either case the service is handed the
                // new playlist below.
                final boolean playingThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Every load resets repeat to OFF. Shuffle comes from getPlaybackMode, so a mode
                // saved under PLAYLIST_MODE overrides whatever the loaded file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist gotPlaylist = Radio252478_PlaylistManager.getCurrentPlaylist();
                if (gotPlaylist != null) {
                    playlist = gotPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unless the service holds an unrelated playlist, syncPlaylistWithService
                    // moves the service's current index and playback state into the new playlist
                    // and gives it to the service. refreshAdapter then shows it and may perform
                    // the one-time auto-play.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // The loaded copy is written straight back. The expanded branch below does not
                    // call this, because expandPlaylist already passed SAVE_AFTER_EXPANDING to the
                    // manager.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // As in onServiceConnected, the controls are resynced, and a service paused on
                    // this playlist gets its time text blinking again.
                    syncPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through the manager, and the refresh spinner is shown meanwhile.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                final Playlist gotPlaylist = Radio252478_PlaylistManager.getCurrentPlaylist();
                if (gotPlaylist != null) {
                    playlist = gotPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner started by expandPlaylist is collapsed whether or not a
                // playlist came back.
                hideRefreshAction();
            } else if ("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a name that is not a PlaylistStatus. Only ERROR_EXPANDING
                    // is acted on, by collapsing the refresh spinner that expandPlaylist opened.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // instance data

    int listeningIndex = -1;
    /**
     * Set in onServiceConnected and nulled only in onDestroy. It keeps its value after onStop
     * unbinds, while serviceBound reflects whether the connection is up.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. When it is null, the download, play-cached and delete
     * menu actions start AudioCacheService with an intent instead, while cancel download does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null, so repeated starts never
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRequest audioCacheHandle;
    private CacheSyncTask cacheSyncTask;
    /**
     * Looked up lazily by setTimeText. The blinker and the progress loop use it only after that
     * first lookup.
     */
    private TextView timeCurrentView;
    /**
     * Nulled in onStop and looked up again only by the Stopped branch of AudioServiceReceiver.
     * While it is null, position updates change only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Nulled in onStop and playTrack. syncPlaybackUi reloads the title from the service only while
     * this is null, and setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and compared
     * with the no-track string before a stop clears the title.
     */
    private String statusText;
    /**
     * Text for track info dialog 2, filled by updateTrackInfoFields, saved in onSaveInstanceState,
     * and copied into the view by onPrepareDialog, which hides any section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching. It is parcelled on save so a recreated activity
     * can resume, and it is cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until dialog 2 is confirmed or cancelled. onPrepareDialog fills the
     * dialog only while it is true, and onSaveInstanceState saves the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. showTrackInfo resets it to 0; a restore keeps the saved
     * offset, which onPrepareDialog reapplies after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * URI compared by isNewHtml. A live stream whose URI equals it is shown with empty metadata at
     * once instead of being fetched again.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the resource track list has to be expanded through the playlist manager. It gates
     * the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable on a fresh
     * start and is restored from the bundle after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Held only while the menu has a refresh item. showRefreshAction and hideRefreshAction expand
     * or collapse its action view through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * True only on a fresh launch not started from a notification. It is consumed once, by
     * onServiceConnected or refreshAdapter, whichever has both a playlist and the service first.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the starting intent's AutoPlayTrack extra. It is -1 when absent or after
     * recreation, and takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Context menu choice kept across asynchronous permission prompts: the type code 1, 2 or 3
     * from onContextItemSelected and the row index. Both go back to -1 once the request is
     * granted, refused or cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -1 & ~0x20000000;
    private int secondaryColor = -1 & ~0x20000000;
    private int toolbarColor;
    /**
     * serviceBound is set by the connection callbacks; bindPending covers the gap before the first
     * callback. onStop unbinds whenever either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true; // show context menu item
    private boolean showShareAction = true; // show options menu item
    private boolean retainingInstance;
    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument constructor ties the handler to the thread creating the activity, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The runnable passed to the Blinker alternates the time text between visible and invisible on
     * each run. Every caller that stops the blinker sets the text back to VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position about once a second while it plays. Each run reposts itself only
     * if the service is still playing, so the loop ends by itself after a pause or stop, and
     * onStop removes pending runs from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar is then given -1
                    // and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop reposts on the view it runs on, the seek bar when there is one
                        // and the time text otherwise. onStop removes callbacks from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Bind callback for the binds started in onStart and playTrack. It refreshes the controls,
     * brings the activity and the service onto one playlist, then performs the pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef. serviceBound is set
            // before syncing, so playTrack sees the connection as up.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // onStop stopped the blink, so a service still paused on this playlist starts it again
            // here.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                final AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this playlist without
                    // starting playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds this same playlist, the activity adopts
                        // the service's instance, so both share one current index and state, and
                        // the adapter is pointed at it. A different non-empty playlist keeps
                        // playing untouched.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit AutoPlayTrack from the starting intent takes priority over
                    // starting at track 0. Both flags are cleared so auto-play fires at most once
                    // per bind. As in refreshList, it starts only when the service is stopped, or
                    // paused on another playlist.
                    final boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // When the cache service connects it is told to use "audio_cache.dat" as its current
            // file and to queue a merge of "Radio252478_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio252478_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache handle is dropped on disconnect while audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            audioCacheHandle = null;
        }
    };

    /**
     * Example: title "A", artist "B", year "1975" gives "A (B, 1975)". Album only gives "A (C)".
     * With no title the URI is used. A null item gives an empty string. The suffix flag appends
     * the URI after a space, and only when a title exists.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String trackAuthor = audioItem.artist;
            String trackAlbum = audioItem.album;
            String trackYear = audioItem.year;

            if ((trackTitle == null) || (trackTitle.length() == 0)) {
                final String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            } else {
                final boolean hasAuthor = (trackAuthor != null) && (trackAuthor.length() > 0);
                final boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                final boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                // Parts after the title are joined with ", " in artist, album, year order. For
                // example title "A", album "C" and year "1977" give "A (C, 1977)", and year alone
                // gives "A (1977)".
                if (hasAuthor || hasAlbum || hasYear) {
                    text = trackTitle + " (";
                    if (hasAuthor) {
                        text += trackAuthor;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        // Return text message to update status with.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second stage of setting a sound, reached once write-settings access exists. It checks
     * storage write permission and uses the type code 1, 2 or 3 as the permission request code, so
     * onRequestPermissionsResult knows which sound to set. The choice is stored first so it
     * survives the prompt.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        // Check permissions
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is made only after the user
            // confirms the dialog. Refusing or cancelling the dialog clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio252478.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With permission already held, the type code maps directly to a RingtoneManager type.
            // Any other code sets nothing, but the pending choice is still cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED reply.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        final Intent intent = new Intent(
                "com.gardario.Music70s.radio.Radio252478.PlaylistManager.action.LOAD",
                null,
                Radio252478.this,
                Radio252478_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252478_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Clears the task and the pending item at once, so onSaveInstanceState no longer parcels the
     * item and a recreated activity does not fetch it again. The dialog work is posted to the
     * handler, so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed rather than only dismissed, so the next
                    // request builds it from scratch.
                    removeDialog(3);
                    updateTrackInfoFields(item, info);
                    // New information always opens scrolled to the top; only a restore keeps a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode both to the activity's playlist and to the service's playlist, which can be
     * separate objects, then saves it under PLAYLIST_MODE so getPlaybackMode and later loads pick
     * it up. The options menu passes null and so shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
     * playlist. The mode is saved under REPEAT_MODE, and a toast appears only for a non-empty
     * message, as from the repeat indicator button.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Without metadata, or when info is the very object TrackMetadata.empty() returns, the title
     * is the item's title and the stream section is empty. Artist, album and year are always
     * blanked here, so onPrepareDialog hides those sections.
     */
    private void updateTrackInfoFields(AudioItem item, TrackMetadata info) {
        if ((info == null) || (info == TrackMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Example: item title "Station" with song title "Song" gives "Station", two line
            // separators, then "Song". An empty song title leaves just "Station".
            final String sep = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + sep + sep + info.getSongTitle()
                    : item.title;
            // A status of 0 shows the offline text and any other value the online text, followed
            // by listeners, peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Back or
        // an outside touch reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds a model playlist with the saved shuffle mode and repeat OFF, publishes it as the
     * manager's current playlist, and asks the manager to fill it from the four resource arrays
     * and save it. The reply arrives as PLAYLIST_EXPANDED or ERROR, and either collapses the
     * spinner shown at the end.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.gardario.Music70s.radio.Radio252478.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252478_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252478/radio_playlist_72";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        final Playlist modelPlaylist = expander.build();

        // Published before the intent is sent, so the manager finds the model when it handles
        // EXPAND.
        Radio252478_PlaylistManager.setCurrentPlaylist(modelPlaylist);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252478_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252478_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252478_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252478_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252478_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position. With the service bound it performs the one-time auto-play like
     * onServiceConnected: the intent's track first, else track 0 on a fresh launch, and only when
     * the service is stopped or paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio252478));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !playingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared here and autoPlayOnStart below, so a track from the
                // intent is never followed by a second play of track 0.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                final boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !playingThisPlaylist))) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, returning skips the clear below; autoPlayOnStart is
                // already false on this path.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A color of -1 takes the primary color from the toolbar theme, and if that theme cannot be
     * resolved the previous primaryColor stays. The theme's accent becomes secondaryColor, and
     * primaryColor tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //---------------------------------------------------------------------------------------------
    // AndromoActivity

    @Override
    protected void onUserLeaveHint() {
        /* Nop */
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252478_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int theme) {
        // A toolbar color of -1 leaves the controls background as it is. The theme value goes on
        // to applyThemeColors, where -1 again means the theme's own color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(theme);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //---------------------------------------------------------------------------------------------
    // Implement the PlaylistAdapter.ItemClickListener interface
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String eventName = getEventName();
        final String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;
        // Positions outside the playlist add no entries. A null item still gets the sound and
        // share entries, just under a generic header and without track info.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasPhoneService, since setRingtone refuses ringtones
            // on a device without a phone radio.
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Back from the system screen: with write-settings granted, the stored choice
            // continues to the storage permission stage; without it the choice is dropped.
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop are sent to the service as intents,
     * while prev and next go to the service only when it holds this playlist and otherwise just
     * move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and starts at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio252478.this,
                            audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Radio252478.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio252478.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, Radio252478.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Radio252478.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and shows a confirming
                // toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing mode counts as OFF.
                final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the row position, as set up in
     * onCreateItemContextMenu. An item id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        AudioItem audioItem;
        if (index != -1) {
            final int viewID = item.getGroupId();
            switch (viewID) {
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackInfoItem and dialog 3 is shown;
                            // onPrepareDialog for that dialog starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // phone ringtone
                    // Each sound type first needs write-settings access. Without it the user is
                    // sent to the system screen, and onActivityResult continues with the stored
                    // choice.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                // An item with neither title nor URI falls back to the station
                                // name chosen in onCreate.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            StationNames.getName(this, listeningIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Builds a pending play intent carrying the row index, playlist id, manager
                // prefix, title, and a pending load intent for the playlist file, then hands it to
                // the cache download call, directly when the cache service is bound or through a
                // DOWNLOAD intent with AUTOPLAY set.
                case 11: // play cached track
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Each pending intent gets its own request code from
                            // RequestCodes.next, so the system keeps them apart even when their
                            // intents would otherwise compare equal.
                            final int requestCode = RequestCodes.next();
                            final Playlist playingPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent =
                                    new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null,
                                            Radio252478.this, AudioService.class);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                            if (playingPlaylist != null) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
                                        playingPlaylist.id);
                            }
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio252478_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                            }
                            final Intent loadIntent =
                                    Radio252478_PlaylistManager.createLoadIntent(
                                            Radio252478.this, "Radio252478_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(
                                    Radio252478.this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            final PendingIntent playPendingIntent = PendingIntent.getService(
                                    Radio252478.this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            playPendingIntent);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                final String eventName = getEventName();
                                final String activityName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // queue download
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Queues a download only for downloadable tracks that are not live
                            // streams, through the bound cache service or a DOWNLOAD intent with
                            // AUTOPLAY false.
                            if (audioCacheService == null) {
                                final Intent intent = new Intent(
                                        "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancel needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(index);
                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; the service is told not to auto-play before the intent
                    // goes out.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Ask the media player to pause.
                        final Intent intent = new Intent(audioService.getPauseAction(), null, Radio252478.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        // Stop the media player
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, Radio252478.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: { // reset
                    // On the current track of the service's playlist the service is stopped
                    // directly and saved progress reset to 0. On any other row only the progress
                    // is reset, which needs the cache service, and the list redraws only when
                    // something changed.
                    boolean update = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            update = true;
                        }
                        if (update) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: // delete cached track
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent(
                                        "com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer instead of claiming the item.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, hooks up buttons and list, restores track info and title from
     * saved state, then obtains a playlist: from the manager when the track list is expandable,
     * directly from resources otherwise, or from a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fromNotification = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252478_activity_title);
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout root.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Hook up pause button.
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

        // The layout must contain R.id.recycler; the list is used below and elsewhere without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningIndex == -1) {
            // Station index used only by the share fallbacks, chosen once per instance.
            listeningIndex = StationNames.getDefaultIndex(this);
        }
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, so the playlist load below then asks for
            // a max age of 0.
            if (pendingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start; after recreation it is -1, so a
            // rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Launches from a notification and recreated activities never auto-play track 0.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);
        // When the manager is idle, an expandable list is loaded from the saved JSON, accepting a
        // copy up to 86400000 ms (24 hours) old, or with max age 0 while track info is showing.
        if (!Radio252478_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio252478_track_types, R.array.Radio252478_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAgeMs = !showingTrackInfo && !savedShowingTrackInfo
                        ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMs);
            } else {
                // A non-expandable list is built straight from the four resource arrays, with
                // repeat OFF and the saved shuffle mode, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252478/radio_playlist_72";
                final Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(this,
                                R.array.Radio252478_track_files,
                                R.array.Radio252478_track_titles,
                                R.array.Radio252478_track_descriptions,
                                R.array.Radio252478_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // A load or expansion is already running, and its broadcast will deliver the playlist,
            // so only the refresh state is set up; after recreation the flags come from the bundle
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio252478_track_types, R.array.Radio252478_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio252478_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's color; onToolbarSwatchReady can apply
        // another one later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 holds the track info view, inflated here and filled on every showing by
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so later saves and onPrepareDialog
                // treat the dialog as closed.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3: // getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, drops the pending item, and removes
                        // dialog 3 so a later request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share stays an always-visible action when allowed. The refresh item is kept only when
        // needRefreshAction is set, and a refresh requested before the menu existed is replayed
        // via progressPending.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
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
        // The running track info fetch is cancelled and the pending item dropped before super, and
        // the service reference is released here rather than at unbind.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                saveListState();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityName = getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                String title = "";
                // Share text prefers the service's now playing text, skipping the no-track string,
                // plus the URI of a remote current item. Then it tries the activity's current
                // item, and finally the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, listeningIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle menu items save the mode without a toast and without marking the
                // item processed, so super also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index every time the activity
        // leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing. For dialog 2 it copies the trackInfo fields into the view,
        // hiding heading, line and text of each empty section; for dialog 3 it starts the fetch
        // for pendingTrackInfoItem, with Shoutcast metadata for new live streams and asset or
        // stream tags otherwise.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows track_has_no_title instead of an empty line.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // scrollTo is posted so it runs after the new text has been laid
                                // out, when the saved offset can actually be reached.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams are fetched only when isNewHtml finds a URI different from
                    // lastBadHtml; a repeat shows the info with empty metadata straight away.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            final TrackResultListener listener = new TrackResultListener(this, item);
                            pendingTrackInfoItem = item;
                            final ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Bundled assets are opened through AssetManager.openFd. A failure clears
                        // the pending state and posts TrackInfoRunnable in place of the result.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // playlist may still be null after a restore. Example: folder "audio"
                                // and uri "song.mp3" open the asset "audio/song.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                                return;
                            }
                        } else {
                            final StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Dialog 3 shown without a pending item posts the error runnable.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        // The request code is the type code stored by setRingtoneWithPermission, so 1, 2 and 3
        // pick the RingtoneManager type. An empty result array, as after an interrupted request,
        // counts as refusal, and the pending choice is cleared for every code.
        switch (requestCode) {
            case 1:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after a stop, an expandable playlist is refreshed from the manager's last
        // status: EXPANDED triggers a new expansion, and SAVED a load accepting a copy up to 24
        // hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio252478_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
        // The dialog scroll offset is read from the live view only while the dialog shows;
        // otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type from preferences; the service calls in this class send the fixed value 3
        // instead.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first has not connected yet. Both flags are
        // reset in onStop, whether the bind completed or is still pending.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                final Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                        Radio252478.this, AudioService.class);
                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                // BIND_AUTO_CREATE creates the service if needed. The START action and player type
                // travel with the bind intent.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        IntentFilter filter;

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio252478.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind connects, so it only shows something when audioService is still set
        // from an earlier connection.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Radio252478_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved unless the manager is already saving or expanding.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            // unbindService also covers a bind that has not connected yet, which it cancels.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the views makes setTrackTitle and AudioServiceReceiver look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    //---------------------------------------------------------------------------------------------
    // instance methods

    /**
     * check if file is cached
     *
     * @param filename relative path to file
     * @return true if AudioCacheService is bound and file exists in cache
     */
    private boolean isFileCached(String filename) {
        boolean result = false;
        if (audioCacheService != null) {
            if ((filename != null) && (filename.length() > 0)) {
                String filePath = audioCacheService.getFilePath(filename);
                File f = new File(filePath);
                result = f.exists();
            }
        }
        return result;
    }

    private boolean isNewHtml(String html) {
        // False for null, otherwise true unless the text equals lastBadHtml.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Stores the choice and asks the user to open the system write-settings screen for this
     * package. The result returns to onActivityResult with request code 50, which resumes with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Points a freshly loaded playlist at the service's current track and hands it to the service.
     * If the service's playlist matches the activity's, no index work is done; one that is not
     * isSameAs returns without touching the service.
     */
    private void syncPlaylistWithService(Playlist appPlaylist) {
        if ((audioService != null) && (appPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(appPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4, but its item 4 is not the service's current
                    // item; that item is found at 6 in appPlaylist, so 6 becomes current. When
                    // both lookups give -1, isValidIndex rejects it and the index stays.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem other = audioService.getCurrentItem();
                        if (other != null) {
                            currentIndex = appPlaylist.indexOf(other);
                            if (currentIndex == -1) {
                                currentIndex = appPlaylist.indexOfUri(other.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (appPlaylist.isValidIndex(currentIndex)) {
                        appPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist,
                // matching or not.
                appPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(appPlaylist);
            audioService.playerType = 3;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index becomes current even when no play is sent because the adapter or service
            // is missing.
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        // A play is sent only when the adapter has an item at index and the service reference
        // exists; the service first receives this playlist with auto-play off.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio252478.this,
                    audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes syncPlaybackUi fetch the new title from the service.
            // If the connection is down, the same intent is used to bind again, and
            // onServiceConnected syncs instead.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void restoreListIndex() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the position saveListState stored, or to 0 when nothing was saved yet.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is saved as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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

    private void savePlaylist() {
        final Intent intent = new Intent("com.gardario.Music70s.radio.Radio252478.PlaylistManager.action.SAVE", null,
                Radio252478.this, Radio252478_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252478_playlist.json");
        // Published as the manager's current playlist before the SAVE intent goes out, so the
        // manager writes this instance to the JSON file.
        Radio252478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds the same playlist by isSameAs; the
        // receivers, buttons and UI sync all gate on this.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service holds this playlist. With a track it sets the title only
        // if the view was dropped, shows the position, and starts the progress loop while playing;
        // without one it shows 0:00, and the buttons follow isPlaying either way.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        final SharedPreferences preferences = getAudioPreferences();
        // Precedence is the saved PLAYLIST_MODE, then the playlist's mode, then the service's,
        // then SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
        final String savedMode = (preferences != null)
                ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null)
                ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void setTrackTitle(String trackName) {
        // statusText is recorded even when the view cannot be found, so the title still survives
        // recreation.
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Final stage: checks external storage, the playlist, the item, that it is not a live stream,
     * and for ringtones a phone radio, with a toast for the first check that fails. Otherwise
     * SetRingtoneService receives the item, folder and RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // An out-of-range index gives null and the could-not-get toast.
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Exactly one of play and pause is visible: pause while playing this playlist, play otherwise,
     * so a service playing another playlist still shows play here. The hidden button is GONE
     * rather than INVISIBLE, so it takes no space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int exactVisibility;

        if (playing && isPlayingThisPlaylist()) {
            exactVisibility = View.INVISIBLE;
        } else {
            exactVisibility = View.VISIBLE;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((exactVisibility == View.VISIBLE)
                    ? View.VISIBLE
                    : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((exactVisibility == View.VISIBLE)
                    ? View.GONE
                    : View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean result = false;

        // A missing telephony service counts as having a phone; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        if (manager == null) {
            result = true;
        } else {
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position uses
        // getPreferences instead.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Below VERSION_CODES.M there is no runtime check for writing settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view. Before the menu exists the request is stored in
        // progressPending for onCreateOptionsMenu to replay.
        boolean requestAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            requestAction = false;
        }
        progressPending = requestAction;
    }

    private void hideRefreshAction() {
        // Collapses the action view when the item exists and always clears any stored request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
}
