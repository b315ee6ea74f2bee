/*
 * Runs a playlist screen for audio tracks: it builds or loads a playlist, shows it in a
 * RecyclerView, and controls a bound AudioService by sending it play, pause, stop, next and
 * previous intents. The service reports back through local broadcasts, which AudioServiceReceiver
 * turns into changes to the title, time, seek bar and buttons. PlaylistManagerReceiver installs
 * the playlists that Radio252477_PlaylistManager loads, expands and saves in the background. The
 * shared state is the playlist field and audioService, and most UI updates happen only when the
 * service holds this same list (isPlayingPlaylist). Call order matters: onCreate builds the views
 * and requests a playlist, onStart binds the service and registers receivers, and onStop saves,
 * unbinds and unregisters them.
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
 * Acts as its own click, row-click and row-context-menu listener, so all control input arrives
 * through onClick and the two PlaylistAdapter callbacks; view ids and menu group numbers then
 * select the action.
 */
public class Radio252477 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance uses it; isParentReachable passes it this activity with the
     * "material" argument.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Background color reported by onToolbarSwatchReady, which also paints the music controls bar
     * with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and re-applied in onCreate,
     * and stop events compare it with no_track to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by the cacheConnection callbacks.
     */
    private boolean cacheServiceBound;
    // Cache
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Local broadcast
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels it with interruption and drops it. CacheSyncTask checks isCancelled before
     * each row, so the pass ends at the next track.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved only while the dialog shows, re-applied
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; a null or empty value hides that section. All of them survive
     * recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. While it is non-null after recreation, onCreate asks
     * for a playlist load with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    // Stream URL that last returned a bad HTML page
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. The list is then
     * loaded instead of built in place, saved in onStop and re-checked in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared at the first chance to autoplay, in onServiceConnected or in refreshPlaylistAdapter,
     * so a fresh launch starts track 0 at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    // Playlist adapter
    protected RecyclerView playlistView;
    /**
     * Records and restores the first fully visible row through saveListState and
     * restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu is built and when the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. It is set when info is shown and cleared by the
     * dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's own instance when both are
     * the same list, so the rows follow the service's index and playback state.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate replaces it with StationNames' default, which share actions use as
     * their last fallback.
     */
    int stationIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission answer; -1
     * means none. Both fields are set together and cleared together.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors during onCreate and again when the toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice. Both flags stay set
     * until onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The context menu offers a set-as-sound or share entry only when its flag is true, and
     * onContextItemSelected checks the flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the time blink: each Blinker tick shows the time view when this is true, hides it
     * otherwise, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    // Display
    private int displayRotation = -1;
    // Playlist data
    private int autoPlayTrackIndex = -1;

    /**
     * Bind callbacks for AudioService. On connect the service is linked to this screen's list: a
     * service with no list gets ours, an equal list replaces ours, and a different list is left
     * alone. Any pending autoplay request then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Every later step checks audioService for null, so a binder whose reference is gone
            // leaves the screen unlinked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is linked, so it changes the UI only when the service
            // already plays this list.
            updateNowPlaying();

            // Initial startup
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track's time does not change, so the blink started by earlier state
                // broadcasts is stopped.
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist counts as unowned, so this screen claims it,
                // with autoplay off so nothing starts yet.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist yet, so assign the current playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both lists are the same, the service's instance is adopted so the rows
                    // show its current index and state. A different list is left with the service
                    // untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay may start only if nothing plays, or if a different list is merely
                // paused. A paused copy of this list is left for the user to resume.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index wins over autoPlayOnStart. Example: with AutoPlayTrack 4
                // and an idle service, row 4 plays; with a busy service nothing plays, but both
                // flags are still cleared so a later reconnect cannot start it.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops here and audioService is kept. onStop clears both bind flags
            // after unbinding.
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService. The context menu and CacheSyncTask call the bound
     * service directly, and when audioCacheService is null those menu paths start the service with
     * intents instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected first, then this screen's own cache file is queued
            // to merge into it.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.queueMerge("Radio252477_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            cacheSession = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Preparing, Stopped and Playing
     * broadcasts start it, and Paused stops it.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing and moves the seek bar and time text.
     * Once playback stops it does not re-post itself. It posts on the seek bar when there is one
     * and on the time view otherwise, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    // A position of -1 means none: the seek bar still receives -1, and the text
                    // shows 0:00.
                    if (p != -1) {
                        seekBar.setProgress(p);

                        setTimeText(TimeFormatter.format(p));
                    }
                    else {
                        seekBar.setProgress(p);

                        setTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setTimeText(TimeFormatter.format(p));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A track with a title gives "title (album, artist, year)",
     * omitting missing parts and the parentheses when all are missing. Streams get their URL
     * appended. A track without a title falls back to its URL. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String desc = title;
                // Example: title "Song", artist "Band", year "1975" and no album give "Song (Band,
                // 1975)"; with only album "Hits" the result is "Song (Hits)".
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                description = desc;

                // For a remote item the URI follows after one space, so the example above becomes
                // "Song (Band, 1975) " followed by the item's uri.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += track.uri;
                }
            }
            else {
                // Without a title only a non-empty URI is used, so a track with neither gives ""
                // and the caller chooses its own fallback.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }

        // listening_to wraps the description. Callers test for "" to fall back to the station
        // name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Background pass that reconciles the cache service's entries with this screen's rows and
     * reports whether any changed, so onPostExecute can redraw the list. The activity field must
     * be assigned before execute, because doInBackground reads the playlist and both services
     * through it on a worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio252477 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean listUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network conditions are read once per pass. Flagged entries stay flagged only on
                // Wi-Fi with the file still present, and interrupted downloads resume only when
                // downloading is allowed.
                boolean wifi = NetworkState.isWifi();
                boolean network = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Rows are highlighted only when the service plays this list. Otherwise an
                    // empty item stands in for the current track, and the highlight step below is
                    // skipped because it also requires playingPlaylist.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // pass at the next track.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentItem = track.isSameAs(currentTrack);

                            // Synchronize cache entries with album list items
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                // A flag is kept only on Wi-Fi with the cached file still on disk;
                                // otherwise it is removed and the row counts as changed.
                                if (item.flagged) {
                                    // Item has been flagged, but is it still cached?
                                    if (!(wifi && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        listUpdated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has been cached, but is it still there?
                                    if (wifi && activity.cacheFileExists(item.fileName)) {
                                        // A downloaded file found on Wi-Fi becomes flagged, and a
                                        // missing one sends the entry back to NONE. Either way the
                                        // row changed.
                                        activity.audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        // Cannot find the cache file, so reset
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // Entries left QUEUED are queued again, but only for downloadable,
                                // non-live tracks and only when the network allows downloads.
                                if (network && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Re-start any interrupted downloads
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !currentItem)) {
                                    // Reset cache status
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }

                            // Highlight current item
                            if (playingPlaylist && currentItem) {
                                // The current row is marked STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped current row keeps its status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service there is no current track, so only the flag and
                    // downloaded-file checks run. continue skips rows that need no change, so they
                    // do not set listUpdated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);

                                if (cached.flagged) {
                                    if (wifi && activity.cacheFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(uri, false);
                                }
                                else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cacheFileExists(cached.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // True when any entry changed; the adapter is redrawn only then.
            return listUpdated;
        }

        @Override
        protected final void onPostExecute(Boolean listUpdated) {
            // Nothing is redrawn for a cancelled pass, for a pass that changed nothing, or when
            // playlistView is gone.
            if (!isCancelled() && listUpdated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Turns AudioService local broadcasts into UI changes. Every broadcast is ignored while the
     * service holds another playlist, so another screen's playback never changes this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so the service must send one of
                // the PlaybackState names.
                AudioService.PlaybackState streamingState = AudioService.PlaybackState.valueOf(state);
                switch (streamingState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause shows at once, and
                        // the time blinks at 0:00 until positions arrive.
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null
                                && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                    }
                    break;

                    case Stopped: {
                        // onStop drops the seek bar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null
                                && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear track title when playback is stopped
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // A title that already reads no_track is kept; any other text is
                            // blanked.
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        // Title and time are read again from the service, and the buttons switch
                        // to pause.
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null
                                && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                    break;

                    default:
                    break;
                }

                // Every state change redraws all rows, because how a row looks depends on the
                // playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when missing, and the time text is updated even without
                // a seek bar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);

                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives after a stop is
                // blanked, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear track title when playback is stopped
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces this
     * screen's list, keeps the current shuffle mode with repeat OFF, takes over the service's
     * current track, and is handed to the service when the service is free or already playing this
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the current playlist
                boolean needRestart = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read before the swap because currentShuffleMode falls back to the
                // playlist field.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode order = currentShuffleMode();
                // The manager hands its result over through a static holder; null means there is
                // nothing to install.
                Playlist loadedPlaylist = Radio252477_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    // Move the current track indexes over
                    syncPlaylistCurrentTrack(playlist);

                    // Rebinding the adapter also restores the scroll position and may run the
                    // pending autoplay.
                    refreshPlaylistAdapter();

                    // A freshly loaded list is written back through the manager. The expanded
                    // branch below does not save, because expandPlaylist already asked the manager
                    // to save after expanding.
                    savePlaylist();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the tracks are expanded from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the current playlist
                boolean needRestart = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode order = currentShuffleMode();
                Playlist loadedPlaylist = Radio252477_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    // Move the current track indexes over
                    syncPlaylistCurrentTrack(playlist);

                    refreshPlaylistAdapter();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist arrived.
                hideRefreshAction();
            }
            else if ("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. valueOf throws for a name that is not a
                // PlaylistStatus, and only ERROR_EXPANDING stops the refresh spinner.
                String statusText = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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

    // Event handlers
    @Override
    public void onClick(View v) {
        // Buttons and indicators dispatch on view id. Transport actions go to the service as
        // intents; prev and next only move the local cursor when the service plays another list.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always claims the service for this playlist, even if it held another,
                    // and starts from the current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Index of track to play
                    playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                    // Start playback
                    startService(playIntent);

                    String eventName = getEventName();
                    // Get the activity name
                    String title = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds another list or none, only this list's cursor moves and
                // the rows redraw; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. It starts from the
                // playlist's mode, or from OFF when there is no playlist.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : currentRepeatMode();

                switch (mode) {
                    case OFF: {
                        // One track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        // All tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        // Repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        // Get the activity name
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id (6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An
        // invalid position gets no menu.
        if (playlist != null
                    && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for a row that has an item; otherwise the header
                // falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as the flag.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index. -1 does not come from this screen's row menu, so it
        // goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action, including groups 11 to 19 for download and playback
        // requests. Unknown groups go to the superclass.
        int groupId = item.getGroupId();

        Intent intent;
        switch (groupId) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // for the progress dialog reads it to start the fetch.
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
            }
            break;

            case 1: {
                if (ringtoneEnabled) {
                    // With WRITE_SETTINGS held (always true before Android M), storage permission
                    // is checked next. Otherwise the user is sent to the settings screen, and the
                    // type and row wait in the pending fields for onActivityResult.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, index);
                    }
                    else {
                        // Request android.permission.WRITE_SETTINGS
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;

            case 2: {
                if (notificationSoundEnabled) {
                    // Same flow as the ringtone case, with type 2; the alarm case below uses type
                    // 3.
                    if (canWriteSettings()) {
                        setAsWithPermission(2, index);
                    }
                    else {
                        // Request android.permission.WRITE_SETTINGS
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, index);
                    }
                    else {
                        // Request android.permission.WRITE_SETTINGS
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;

            case 4: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // An empty description, from a track with neither title nor URI, is
                            // replaced by the station name.
                            String description = describeTrack(track);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes keep this play intent and its reload intent from
                        // matching earlier PendingIntents. PendingIntent matching ignores extras,
                        // and flag 0 would otherwise reuse an old intent with stale track data.
                        final int nextRequestCode = RequestCodes.next();

                        final Playlist currentPlaylist = playlist;
                        final String title = track.title;

                        // Prepare to advance to specified track
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio252477_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }

                        // Reload the playlist before playback starts
                        Intent reloadIntent = Radio252477_PlaylistManager.createLoadIntent(this, "Radio252477_playlist.json");
                        // The reload request for the playlist manager travels inside the play
                        // intent as a PendingIntent.
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, nextRequestCode, playIntent, 0);
                        // A bound cache service gets the play intent directly through download().
                        // Otherwise the intent goes inside a DOWNLOAD intent with AUTOPLAY true.
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingPlay);

                                startService(cacheIntent);
                            }

                            String eventName = getEventName();
                            // Get the activity name
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // When the cache service is unbound, the request goes out as a DOWNLOAD
                        // intent with autoplay off; when it is bound, the URI is only queued.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
            }
            break;

            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;

            case 14:
            case 15: {
                playTrack(index);

                String eventName = getEventName();
                // Get the activity name
                String title = getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Pause and stop act only on the row the service is currently playing from
                    // this list, with autoplay turned off first.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case 18: {
                // Clear progress
                if (audioService != null && playlist != null) {
                    // For the playing row, playback stops before the progress is reset to 0; any
                    // other row only needs the cache service. The rows redraw only if something
                    // was reset.
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        // As with downloads, deletion goes through an intent when the cache
                        // service is not bound.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);

                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCached(track.uri);
                        }
                    }
                }
            }
            break;

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group consumes the selection.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart use this local manager, so only broadcasts sent
        // within the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio252477_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the playback controls. setInflatedId(NO_ID) leaves the inflated root
        // with the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Start/resume playback
        if (playButton == null) {
            // The three buttons route to onClick and are cached so updatePlayPauseButtons can
            // toggle them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause playback
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Stop playback
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must provide it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Size isn't changed by adapter contents
        playlistView.setHasFixedSize(true);
        // Set layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restores what onSaveInstanceState wrote; the keys must match, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Restore track info view data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Restore scroll Y
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // Autoplay track specified
            autoPlayTrackIndex = (savedInstanceState == null) ? i.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Starting track 0 is also skipped when the intent says it came from a notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, this screen either asks it to load the saved list or builds
        // the list from resources at once. When the manager is busy, the result arrives later
        // through PlaylistManagerReceiver.
        if (!Radio252477_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252477_track_types, R.array.Radio252477_track_files);

            if (playlistExpandable) {
                // The max age sent is 1 * 24 * 60 * 1000 * 60 = 86,400,000 ms, or 0 while a
                // track-info dialog is showing or pending.
                refreshNeeded = true;
                // Attempt load, but don't expand
                loadPlaylist(showingTrackInfo || trackInfoItem != null
                        ? 0
                        : 1 * (24 * 60 * ((1000 * 60))));
            }
            else {
                // Show without loading
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The resource arrays give the files, titles, descriptions and types. The list
                // takes the stored shuffle mode with repeat OFF and records this class as its
                // owner.
                expander.name = "Radio252477/radio_playlist_71";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio252477_track_files,
                        R.array.Radio252477_track_titles, R.array.Radio252477_track_descriptions,
                        R.array.Radio252477_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio252477_track_types,
                        R.array.Radio252477_track_files);
            }

            // A running expansion restarts the refresh spinner, deferred until the menu exists if
            // necessary.
            if (Radio252477_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store initial display rotation
        Display display = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed when sharing is off.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable playlists, and a spinner request made
        // before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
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
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            case R.id.goto_current_track: {
                // This always answers with a toast; no row is scrolled to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it through restoreScrollPosition.
                saveListState();

                expandPlaylist();

                String eventName = getEventName();
                // Get the activity name
                String title = getActivityTitleForAnalytics();

                result = true;
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
            }
            break;

            case R.id.share: {
                // Create the sharing intent
                String sharing = "";

                // The service's now-playing text is preferred, even when it plays another list,
                // and a remote item's URI is appended.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        sharing = getString(R.string.listening_to, trackTitle);
                    }

                    // Append the stream URL of the current item
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (sharing.length() > 0) {
                            sharing += " ";
                        }

                        sharing += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the current row of this list is described; the station name is the
                    // last fallback.
                    sharing = describeTrack(playlist.getCurrentItem());
                }

                if (sharing.length() == 0) {
                    sharing = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharing);

                startActivity(intent);
                result = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                // The shuffle items leave result false, so the selection also reaches
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
            }
            break;

            default:
            break;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Start playback service
        if (!serviceBound
                && !serviceBinding) {
            // serviceBinding prevents a second bind while one is pending. BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceBinding = true;

            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once. onStop unregisters and nulls it, so the
        // next onStart registers it again.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio252477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses any service reference kept from an earlier bind to redraw the controls before the
        // new connection arrives.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When an expandable list returns to view, an EXPANDED status runs the expansion again,
        // and a SAVED status reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio252477_PlaylistManager.getStatus(this);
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

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback position are stored every time the screen leaves the
        // foreground.
        saveListState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming teardown as a configuration change; onPause resets the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Record track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live view only while the dialog shows. Otherwise no
            // TrackInfoScrollY is written, and onCreate restores 0.
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store track info view data
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            // Save the playlist
            if (!Radio252477_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind playback service
        if (serviceBound || serviceBinding) {
            // A pending bind is unbound too, which cancels a connection that has not arrived yet.
            // audioService itself is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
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

        // The progress poll may be posted on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The views are dropped so the next lookups find them again; a null trackTitleView also
        // lets updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh spinner and clears any deferred spinner request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running after the screen is gone is cancelled, and its target item is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252477_activity_title);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again after the superclass handles the delayed load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background swatch. The text color is applied either way, and -1 there means
        // the theme's color.
        if (bgColor != -1) {
            // Save toolbar color
            toolbarColor = bgColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; onPrepareDialog fills its views each time it is shown.
            // The OK button and cancel both clear showingTrackInfo, which onSaveInstanceState
            // records.
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
            }
            break;

            // Dialog 3 is the indeterminate wait while info loads. Cancelling it cancels the fetch
            // and removes the dialog, so a later showDialog(3) builds a new one and
            // onPrepareDialog starts a new fetch.
            case 3: {
                // Track info progress dialog
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancel the retrieval
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 copies the track-info fields into its view. Each section's heading, divider and
        // text show only for a non-empty value and are GONE otherwise, and a missing title shows
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        s = trackInfoTitle;
                    }
                    textView.setText(s);
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the new text is laid out, when the
                        // scroll view can reach the saved offset.
                        if (v != null) {
                            v.post(new Runnable() {
                                @Override
                                public final void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem: live streams query stream metadata,
            // assets are opened from the app's assets, and other items go through StreamInfoTask.
            // Each result removes this dialog and shows dialog 2.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live URL that last returned a bad HTML page is not queried again. It goes
                    // straight to showTrackInfo() with TrackMetadata.empty(), which shows only the
                    // item's own fields.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        // The task is kept in trackInfoTask so that cancelling the progress dialog
                        // can stop it.
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                trackInfoItem = item;

                // The dialog work is posted to handler, so it runs on the UI thread whichever
                // thread calls back.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    // The fetched title wins only when it is non-empty; otherwise
                                    // the item's own title is used. A null result leaves album,
                                    // artist and year empty.
                                    trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);

                    trackInfoTask = task;

                    try {
                        String mediaUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist's folder when it has one. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; with an empty folder,
                        // "a.mp3" is opened.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + mediaUri : mediaUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog shows only the item's own
                        // title and description.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    // Show what the item itself provides
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(listener);

                trackInfoTask = streamTask;

                streamTask.execute(new String[]{item.uri});
                return;
            }

            // Without an item there is nothing to fetch. The removal is posted, so it runs after
            // the current showDialog finishes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the WRITE_SETTINGS screen. If access is now granted, the pending
        // type and row continue into setAsWithPermission; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1
                        && pendingRequestIndex != -1) {
                    setAsWithPermission(pendingRequestType, pendingRequestIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes are the sound types passed to requestPermissions (1 ringtone, 2
        // notification, 3 alarm). A grant sets the pending row as that sound, and a refusal or an
        // empty result does nothing. The pending request is cleared afterwards in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.gardario.Music70s.radio.Radio252477.PlaylistManager.action.SAVE", null, this,
                Radio252477_PlaylistManager.class);
        saveIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252477_playlist.json");

        // The manager takes the playlist from its static holder, so the list is placed there
        // before the SAVE intent starts the service.
        Radio252477_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private SharedPreferences getPrefs() {
        // Opened by name, so the shuffle and repeat modes written here are visible to any code
        // that opens the same preferences file.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // A stored mode wins; without one the playlist's mode is used, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        // The mode goes both to this list and to the service's list, which may be a different
        // list. It is then stored with commit, which writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service is told through setRepeatMode, and the mode is also stored under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String title) {
        // Kept in statusText so it survives recreation. The view is looked up again after onStop
        // or playTrack drops it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                typeNameId = R.string.alarm_sound;
            }
            break;

            default: {
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeNameId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void applyToolbarColors(int textColor) {
        // -1 takes the primary color of the toolbar theme; with no toolbar theme, the previous
        // textColor is kept. secondaryColor becomes the theme's accent color, falling back to
        // textColor.
        if (textColor == -1) {
            // Use the text color of the toolbar theme, if there is one
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            // Use specified textColor
            this.textColor = textColor;
        }

        secondaryColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time text take the same color.
        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String s) {
        // The view is looked up lazily, because the controls come from a ViewStub and onCreate
        // does not store this field.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void playTrack(int index) {
        // The local cursor moves first, so the service receives this list already pointing at
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The row is fetched through the adapter. With no item or no service, nothing is sent.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Prepare to advance to specified track
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // Index of track to play
            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);

            // Start playback
            startService(playIntent);

            // Clearing the view reference makes updateNowPlaying rewrite the title from the
            // service.
            trackTitleView = null;

            // If the service is not bound yet, the play intent also serves as the bind intent, and
            // the title is updated once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private void updateNowPlaying() {
        // Runs only when the service plays this list. The title is taken from the service only
        // while trackTitleView is null, so text set by broadcasts is not overwritten. Time shows
        // the position or 0:00, and polling starts while playing.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isNewHtml(String newHtml) {
        // A null URL counts as not new, so it is never queried, and a URL equal to lastBadHtml is
        // skipped as well.
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    private boolean cacheFileExists(String filename) {
        // False for a null or empty name and when the cache service is unbound; otherwise it
        // checks whether the service's path for that name exists on disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing with the service on this list; in every other case play
        // shows. Example: with another screen's list playing, validState is false, so play stays
        // visible here.
        boolean validState = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (validState) {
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
            if (validState) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Main gate for UI updates; the playlist's isSameAs decides whether the two lists are the
        // same.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showRefreshAction() {
        // Without the menu item, the request is remembered in startProgressWhenReady and replayed
        // by onCreateOptionsMenu.
        boolean deferRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            deferRefresh = false;
        }

        startProgressWhenReady = deferRefresh;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible (NO_POSITION),
            // row 0 is stored.
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int targetIndex = firstCompletelyVisiblePosition != RecyclerView.NO_POSITION
                    ? firstCompletelyVisiblePosition
                    : 0;

            // getPreferences is private to this activity, separate from the shared
            // "AudioActivity" preferences used for modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", targetIndex);
                    // The playback state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshPlaylistAdapter() {
        RecyclerView listView = playlistView;
        // Nothing can be shown before onCreate sets playlistView.
        if (listView == null) {
            return;
        }

        // Update the adapter
        if (listView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls swap the playlist into the existing adapter.
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252477));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Same autoplay rule as onServiceConnected: play only if the service is stopped or paused
        // on another list. Without a service both flags remain, and the later connection uses
        // them.
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void syncPlaylistCurrentTrack(Playlist newPlaylist) {
        // Carries the service's current track and playback state into a newly loaded copy of the
        // list, then has the service play from that copy.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                // When the service's list still matches the old list, no index moves and only the
                // state is copied. Otherwise the new list must be the same list as the service's,
                // or the method returns before even the handover below.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Get index from globally selected track
                    int index = audioPlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it points at the service's
                    // current item. Otherwise that item is searched for in the new list, first as
                    // an object and then by URI. Example: an item at index 3 that now sits at 5 in
                    // the new list makes 5 current.
                    if (index == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Sync player state
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        // Asks the manager service to build the list from the resource arrays and to save it to
        // the playlist file afterwards. A list carrying this screen's name, modes and owner is
        // placed in the manager's holder first, and the results return as PLAYLIST_EXPANDED or
        // ERROR broadcasts.
        Intent expandIntent = new Intent("com.gardario.Music70s.radio.Radio252477.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio252477_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252477/radio_playlist_71";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio252477_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio252477_track_files);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio252477_track_titles);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio252477_track_descriptions);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio252477_track_types);

        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252477_playlist.json");
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop.
        showRefreshAction();
    }

    private void loadPlaylist(long loadLimitMillis) {
        // Passes loadLimitMillis as the max age for the saved playlist file. The outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.gardario.Music70s.radio.Radio252477.PlaylistManager.action.LOAD", null,
                this, Radio252477_PlaylistManager.class);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252477_playlist.json");

        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", loadLimitMillis);

        startService(loadIntent);
    }

    private void setAsWithPermission(int type, int index) {
        // The request is recorded first because permission answers arrive later, in other
        // callbacks.
        pendingRequestType = type;
        pendingRequestIndex = index;

        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. If a rationale should be shown, a
        // dialog asks first: OK requests the permission, and cancel or dismissal drops the pending
        // request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio252477.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                            }
                            break;

                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
                return;
            }
            // The request code is the sound type, which onRequestPermissionsResult maps back to a
            // RingtoneManager type.
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }

        // Permission held: types 1, 2 and 3 map to ringtone, notification and alarm, and the
        // pending request is then cleared.
        switch (type) {
            case 1: {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2: {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3: {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate WRITE_SETTINGS grant, so the permission counts as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check whether android.permission.WRITE_SETTINGS is granted
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Records the request, then offers to open the system WRITE_SETTINGS screen for this
        // package; onActivityResult with code 50 resumes it. The negative button, back and cancel
        // clear the pending request.
        pendingRequestType = type;
        pendingRequestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));

                        startActivityForResult(intent, 50);
                    }
                    break;

                    default: {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String messageText,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // means it has none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int index, int type) {
        // Checks run in this order: storage mounted, playlist present, valid row, not a live
        // stream, and a phone radio for ringtones. Each failure shows a toast. On success the
        // item, folder and type go to SetRingtoneService, whose result broadcasts reach
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Not possible to set live stream as sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    // Error: Unable to find selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Error: No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Can't set as sound if external storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Clears the pending fetch, then on the UI thread replaces the progress dialog with dialog 2.
     * For a live stream whose result was null or the empty metadata, the URL is stored in
     * lastBadHtml, so the next request for it skips the network.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    setTrackInfo(track, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (track.type.isLiveStream() && (info == null || info == TrackMetadata.empty())) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem track, TrackMetadata info) {
        String shoutcast;
        // With real metadata, the song title goes below the item title after two line separators:
        // item "Station" and song "Tune" give "Station", a blank line, then "Tune". The status
        // block lists online state, current and unique listeners, peak, maximum and bitrate, one
        // per line.
        if (info != null
                && info != TrackMetadata.empty()) {
            String space = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? track.title + space + space + info.getSongTitle()
                    : track.title;
            shoutcast = getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + space + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + space + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + space + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + space + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so dialog 2 hides those sections for results
        // from this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

}
