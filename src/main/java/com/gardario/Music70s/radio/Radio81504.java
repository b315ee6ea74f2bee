/*
 * Runs one radio screen that shows a fixed list of tracks, drives a bound audio playback service
 * through start intents, and keeps the list, title, timer and play/pause buttons in step with
 * local broadcasts from that service. The list comes from a saved JSON playlist that a separate
 * playlist manager service loads or rebuilds from resource arrays, or is built directly from those
 * arrays when they are not expandable. When the manager reports a loaded or expanded playlist, the
 * activity adopts it, carries over the service's current track and state, and hands it back to the
 * service. Per-track context menu entries open a metadata dialog, set a ringtone after a chain of
 * permission checks, share text, or manage cached downloads. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the fields
 * holding the service, the playlist and the view references are valid only between those calls.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshList passes this three times when
 * it creates the adapter. Context menu entries encode the action in the group id and the playlist
 * position in the item id; onCreateItemContextMenu and onContextItemSelected must agree on that
 * encoding.
 */
public class Radio81504 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // name of playlist file (json)
    final static String PLAYLIST_FILENAME = "Radio81504_playlist.json";

    // base uri of playlist folder
    final static String PLAYLIST_ROOT_URI = "Radio81504/radio_playlist_51";

    // name of cache index file
    private final static String CACHE_INDEX_FILENAME = "Radio81504_cache.dat";

    // station id used for the default share text
    int stationId = -1;

    // feature enabled/disabled settings
    private static boolean featureEnabled = true;
    /**
     * Shared by every instance of this class; its only use here is isParentReachable, which asks
     * it about the "material" setting.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    // receivers to handle broadcasts from audio service and playlist service
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is null whenever its receiver is not registered; onStart creates and
     * registers only the null ones and onStop unregisters and clears them, so a receiver is never
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All receivers are registered on this local manager, so they see only
     * broadcasts sent inside this app's process through LocalBroadcastManager, not system-wide
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    // background task to synchronize cache with playlist
    private CacheSyncTask cacheTask;

    /** Check cache status */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread and walks every playlist item, checking each cache record against
         * the files on disk and against what the audio service is playing. It returns Boolean true
         * when any record was updated, which onPostExecute turns into a full list refresh. With
         * the audio service bound it also corrects PLAYING, STREAMING and PAUSED states and queues
         * waiting downloads; without it only the file checks run. It reads the activity's
         * playlist, audioService and audioCacheService fields directly.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is written; it is returned boxed as a Boolean
            // and never reset once set.
            boolean playlistChanged = false;

            // Both the playlist and the bound cache service are required; if either is missing the
            // task changes nothing and returns false.
            if (playlist != null && audioCacheService != null) {

                boolean onMobile = true;
                // Queued downloads are started in the loop below only when
                // NetworkState.isDownloadAllowed returns true at the moment the task runs; the
                // value is read once and not rechecked per item.
                boolean onWiFi = NetworkState.isDownloadAllowed();

                if (audioService != null) {

                    // When the service holds a different playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item, so the per-item
                    // isPlaying test below has no real track to match.
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlayingItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    // The item count is read once; isCancelled is checked before each item so
                    // cancel(true) from onStop ends the walk between two items rather than
                    // mid-update.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // True for the one item that is the service's current track, provided
                            // the service holds this playlist.
                            boolean isPlaying = item.isSameAs(nowPlayingItem);
                            // Only items the cache service has a record for get the file and state
                            // checks; the now-playing update further down runs outside this test
                            // and writes a status even for an unregistered uri.
                            if (audioCacheService.isRegistered(uri)) {
                                // Grab the cache item for this file
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Check the cache
                                if (cacheItem.flagged) {
                                    // A flagged record survives only when it has a non-empty file
                                    // name and that file exists at getFilePath; otherwise the flag
                                    // is cleared and the list is marked changed.
                                    boolean fileExists = false;
                                    if (onMobile && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // Temp file is not in folder so discontinue it
                                        audioCacheService.setFlagged(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // We have a non-temp file in the cache -- make sure the file actually exists
                                    boolean fileExists = false;
                                    // For a DOWNLOADED record the same file test decides the
                                    // outcome: a missing file drops the state to NONE, an existing
                                    // file sets the flag.
                                    if (onMobile && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // File is not in the cache folder -- set state to none
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        // Since the file exists, it is "cached"
                                        audioCacheService.setFlagged(uri, true);
                                    }

                                    // Set for every DOWNLOADED record whether or not its file was
                                    // found, so any downloaded item makes the task request a
                                    // refresh.
                                    playlistChanged = true;
                                }

                                // Download queued audio file only on WiFi
                                CacheItem.CacheState currentState = cacheItem.state;
                                // The first branch runs unless the device may download and the
                                // record is QUEUED. Example: a record in PLAYING while another
                                // item is the current track takes the first branch and becomes
                                // STOPPED; a QUEUED record with downloads allowed takes the else
                                // branch and is queued.
                                if (!onWiFi || currentState != CacheItem.CacheState.QUEUED) {
                                    if (currentState == CacheItem.CacheState.PLAYING
                                            || currentState == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING record is stale when this
                                        // playlist is not in the service or the item is not its
                                        // current track, so it is moved to STOPPED.
                                        if (!isPlaylistPlaying || !isPlaying) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            playlistChanged = true;
                                        }
                                    }
                                } else {
                                    // Download queued file
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Reached only for items that report isDownloadable and
                                        // are not live streams.
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            }

                            // Update cache status of currently playing file
                            if (isPlaylistPlaying && isPlaying) {
                                // Now playing -- set to streaming or playing
                                if (audioService.isPlaying()) {
                                    // The current track's record mirrors the service: STREAMING or
                                    // PLAYING while playing, PAUSED while paused; in any other
                                    // service state the record is left as it is.
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (audioService.isPaused()) {
                                    // Now paused -- set to paused
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // Without a bound audio service the walk repeats only the file checks above;
                    // no playback state is corrected and no download is queued.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isRegistered(uri)) {
                                // Handle temporary files
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Same flagged-file check as in the bound branch: a flagged record
                                // whose file is missing or unnamed loses its flag.
                                if (cacheItem.flagged) {
                                    boolean fileExists = false;
                                    if (onMobile && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // Temp file is not in folder so discontinue it
                                        audioCacheService.setFlagged(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // We have a non-temp file in the cache -- make sure the file actually exists
                                    boolean fileExists = false;
                                    if (onMobile && audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File localFile = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // File is not in the cache folder -- set state to none
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        // Since the file exists, it is "cached"
                                        audioCacheService.setFlagged(uri, true);
                                    }
                                    // As in the bound branch, every DOWNLOADED record marks the
                                    // list changed, found or not.
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to a Boolean; a run with nothing to check, or cancelled before any write,
            // returns false.
            return playlistChanged;
        }

        /**
         * Runs on the UI thread; the result is applied only when the task was not cancelled, and
         * only by notifying the whole adapter, because the task does not record which rows
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // doInBackground returns a Boolean for every path, so this cast holds; the value
                // is unboxed in the test below.
                final Boolean playlistChanged = (Boolean) result;

                if (playlistChanged && recyclerView != null) {
                    // refresh recycler view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /** Receive information from audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service currently holds this activity's playlist,
         * so another screen's playback never touches this UI. The remaining branches are chosen by
         * action: state changes update buttons, timer, blinking and title, position changes update
         * the seek bar and time, text changes update the title, and errors show the message as the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // handle intents from audio service
            String action = intent.getAction();

            // ignore broadcasts that aren't for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playerState) {
                    // Preparing shows the pause button and a steady 0:00 time, and refreshes the
                    // title from the service before playback starts.
                    case Preparing:
                        // update description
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
                        setTimeText("0:00");
                        break;

                    case Playing: {
                        // updatePlaybackUi reads the position and, while playing, schedules
                        // progressUpdater, so the timer starts ticking from here.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        // Paused shows the play button and starts the blinker, which toggles the
                        // time view's visibility until another state stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already reads the no_track text,
                        // so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // update icons for items in playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row icons depend on the playback state, so the list redraws after every state
                // change.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0; with a seek bar both its progress and the
                // time text move, otherwise only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    // seekbar not shown -- show time elapsed
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text arriving
                // while the service is stopped is replaced by an empty title, unless the title
                // already reads no_track. Example: text "X" arrives while stopped and the title
                // shows "Y", so the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; an error without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Handle broadcasts from SetRingtoneService */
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

    /** Handle broadcasts from PlaylistManager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies. LOADED adopts the manager's playlist, saves it, and hands
         * it to the service; NOT_LOADED starts an expansion from the resource arrays; EXPANDED
         * adopts the result without saving here, since the expand request itself asks the manager
         * to save; an ERROR with status ERROR_EXPANDING only ends the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // isCurrentPlaylist is computed against the playlist being replaced; a service with no
            // playlist at all also counts as current and receives the new one.
            if ("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // see if audio service is playing this playlist
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // get shuffle and playback modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded playlist always gets repeat OFF, while shuffle comes from
                // getPlaylistMode, which is called before the playlist field changes and so falls
                // back to the old playlist's mode when no preference is stored.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // use the playlist in the manager, and apply shuffle and repeat settings
                Playlist newPlaylist = Radio81504_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current playlist, list and service
                // untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field was assigned just above, so syncWithServicePlaylist compares the
                    // service's playlist against the new object when deciding whether to carry
                    // over the current index.
                    syncWithServicePlaylist(playlist);

                    // refresh adapter
                    refreshList();

                    // save playlist to json file
                    savePlaylist();

                    // if service is bound to this playlist, hand it the new playlist
                    if (isCurrentPlaylist) {
                        // PlayerType 3 is the same value this class sets on the service at every
                        // hand-off and sends in its PLAY intents.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // After the swap, blinking is resumed if the service is paused on this
                    // playlist, matching what onServiceConnected does on binding.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Resume blinking
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // generate playlist
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // see if audio service is playing this playlist
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // get shuffle and playback modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same order as the LOADED branch: shuffle is read before the playlist field is
                // replaced.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // use the playlist in the manager, and apply shuffle and repeat settings
                Playlist newPlaylist = Radio81504_PlaylistManager.getCurrentPlaylist();
                // A null playlist skips the swap, but the spinner is still hidden below.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The current index and playback state are copied from the service's playlist
                    // before the list redraws with the expanded one.
                    syncWithServicePlaylist(playlist);

                    // refresh adapter
                    refreshList();

                    // if service is bound to this playlist, hand it the new playlist
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the spinner that expandPlaylist showed, whether or not a playlist arrived.
                hideRefreshIcon();
            }
            else if ("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.ERROR".equals(action)) {

                // get action status or error
                String actionStr = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                // A STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise.
                // Statuses other than ERROR_EXPANDING are ignored.
                if (actionStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(actionStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Handle broadcasts from AudioCache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * The three codes double as permission request codes for requestPermissions and as selectors
     * of the RingtoneManager type in handleRingtoneRequest and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_ALARM = 3;
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no request is waiting. Despite its name, pendingRequestType holds
     * the playlist position chosen in the context menu, and it is passed as the position to
     * setRingtone.
     */
    private int pendingRequestType = -1;

    /** Handle result of request to change global system settings */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 marks the return from the system write-settings screen. If the permission is now
        // granted, the stored code and position restart the ringtone flow at the storage
        // permission step; otherwise the pending request is dropped. Every result, handled or not,
        // is also passed to the base class.
        if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // initiate the request again
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    // handleRingtoneRequest stores the same two values again before its own
                    // permission check, so they remain available if a further permission prompt
                    // follows.
                    handleRingtoneRequest(pendingRequestCode, pendingRequestType);
                }
            } else {
                // permission was denied -- nothing to do now but clean up
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** handle result of request for permission */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is ever requested per call, so only grantResults[0] is checked; an
        // empty array means the prompt was dismissed and nothing is set. The stored position
        // decides which track becomes the sound.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // save the ringtone
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case REQUEST_CODE_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // save the notification sound
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case REQUEST_CODE_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // save the alarm sound
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                // Codes other than the three ringtone codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Both pending values are cleared for every request code, including those passed to the
        // base class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    // ringtone, notification, alarm
    private void handleRingtoneRequest(int requestCode, int requestType) {
        // Stored before the permission check because the dialog callbacks and
        // onRequestPermissionsResult run later and read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // verify write permission
        Context ctx = this;
        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. When it is missing, a permission
        // request is started (after an explanation dialog if the platform asks for one) and this
        // call returns; the ringtone is then set from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user before requesting the permission
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field as the request code, so the result
                                        // arrives in onRequestPermissionsResult under the same
                                        // ringtone, notification or alarm code.
                                        ActivityCompat.requestPermissions(Radio81504.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Nothing is set now; the pending fields stay filled for the permission result.
            return;
        }

        // With the permission already granted, the request code picks the RingtoneManager type; an
        // unknown code sets nothing, and the pending state is cleared either way.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE: {
                setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
            } break;

            case REQUEST_CODE_PERMISSION_NOTIFICATION: {
                setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
            } break;

            case REQUEST_CODE_PERMISSION_ALARM: {
                setRingtone(requestType, RingtoneManager.TYPE_ALARM);
            } break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /** Save current playlist */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is placed in the manager
        // through setCurrentPlaylist just before the service is started.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio81504.PlaylistManager.action.SAVE",
                null, this, Radio81504_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio81504_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lowercases "Radio" and appends a suffix, so the result is "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    ///////////////////////////////////////
    // ui management support methods
    ///////////////////////////////////////

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so each showToast call only replaces its text and
     * shows it again.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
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
     * Both start at the same literal and are overwritten by applyToolbarColors; primaryColor keeps
     * its old value when the toolbar theme cannot be resolved.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Picks a primary color and tints the play, pause and stop icons and the title and time texts
     * with it. A white request is replaced by the primary color of the toolbar theme. Example:
     * onCreate passes -1, which equals Color.WHITE (0xFFFFFFFF as an int), so the theme's primary
     * color is used.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the toolbar_theme attribute does not resolve, primaryColor is left as it was
            // instead of becoming white.
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        accentColor = primaryColor;
        // The accent color starts as a copy of the primary and is replaced by the theme's accent
        // only when the theme resolves; getAccentColor receives the primary color as its second
        // argument.
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            // SRC_IN keeps the icon's shape and replaces its colored pixels with the primary
            // color.
            ivPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(primaryColor);
        }
        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null) {
            tvTime.setTextColor(primaryColor);
        }
        ImageView ivStop = (ImageView) findViewById(R.id.stop);
        if (ivStop != null) {
            ivStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * 50 is kept apart from the ringtone codes 1 to 3 so onActivityResult can recognise the return
     * from the write-settings screen.
     */
    private final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    private int toolbarColor;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Sets the track at position as the sound of the given RingtoneManager type by starting
     * SetRingtoneService with the item, the playlist folder and the type. It refuses, with a long
     * toast each time, when external storage is not mounted, there is no playlist, the position is
     * invalid, the track is a live stream, or a phone ringtone is requested on a device without
     * telephony.
     */
    private void setRingtone(int position, int type) {
        String message;
        if (isStorageMounted()) {
            // get selected item
            AudioItem selectedItem = null;
            if (playlist != null) {
                // An out-of-range position leaves selectedItem null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(Radio81504.this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only TYPE_RINGTONE is refused on devices without telephony; notification
                        // and alarm sounds are still allowed there.
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Radio81504.this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // set ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Radio81504.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(Radio81504.this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Radio81504.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws; for example type
     * 5 gives the message "Invalid type: 5".
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE makes this false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes; read-only media report a different state string
     * and count as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or touch-outside dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        // check whether we have permission to modify global settings
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending code and position, then asks the user to open the system write-settings
     * screen for this app's package. The screen's result arrives in onActivityResult under code
     * 50; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {

        // request permission
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // This uses the Java package of this class, giving
                                // "package:com.gardario.Music70s.radio".
                                intent.setData(Uri.parse("package:" + Radio81504.class.getPackage().getName()));
                                // The result comes back to onActivityResult with
                                // REQUEST_CODE_CAN_WRITE_SETTINGS, which restarts the flow if the
                                // grant was given.
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clean up
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // clean up
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * A stored preference wins; without one the mode falls back to the current playlist's mode,
     * then the service's, then SEQUENTIAL. The stored string must be a ShuffleMode name, since
     * valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(SHUFFLE_MODE_PREF_KEY, null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /** Carry the current track and player state over to a new playlist and hand it to the service */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service. When the service holds a playlist, the current
        // index is carried over only if it does not match the activity's playlist but is the same
        // playlist as the new one; a service playlist that is neither aborts before the hand-off.
        // The service's playback state is copied whenever it holds a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to the field before calling, so matches here
                // compares against the new playlist as well.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // This return also skips the setPlaylist hand-off below, leaving the
                        // service on its other playlist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist, first as
                    // an item, then by uri. Example: the current track moved from index 4 to 2, so
                    // indexOf gives 2.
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
                    // An index of -1 (item not found or no current item) leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service without a playlist still receives the new one, without any copied index or
            // state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores the mode name under PLAYLIST_MODE so getPlaylistMode finds it later.
     * commit writes synchronously on the calling thread.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        // save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }

        // show toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The repeat mode reaches the player through audioService.setRepeatMode and the local playlist
     * through its field, and is stored by name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        // apply repeat mode to audio player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // apply repeat mode to the current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }

        // show toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The two mode keys live in the named file from getPrefs, while the list index, player state
     * and current track keys live in this activity's own getPreferences file.
     */
    private final static String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    private final static String SHUFFLE_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * The file name is a fixed string, not derived from this class, so it stays the same across
     * every instance of this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible, for example an empty list)
     * stored as 0. With a playlist it also stores the playback state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        edit.putInt(PREF_CURRENT_TRACK, currentTrack);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A fresh playlist
     * with the root name, shuffle from getPlaylistMode and repeat OFF is placed in the manager
     * first, and the intent carries the array ids, the file name and a request to save afterwards.
     * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shown here is
     * hidden by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio81504.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio81504_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = PLAYLIST_ROOT_URI;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio81504_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81504_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81504_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81504_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81504_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * Asks the manager to read the saved JSON file, passing the age limit unchanged; the reply is
     * a PLAYLIST_LOADED broadcast or PLAYLIST_NOT_LOADED, which starts an expansion. Callers pass
     * 0 or 86400000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio81504.PlaylistManager.action.LOAD",
                null, this, Radio81504_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingThisPlaylist;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Autoplay is tried here only once the audio service is bound;
     * otherwise onServiceConnected performs the same check.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // create/refresh the recycler view adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio81504));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to previous list position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track wins over autoPlayPending. Example: AutoPlayTrack 3 starts track 3
            // when the service is stopped, or paused on another playlist; both flags are cleared
            // whether or not it played, so a later refresh never restarts it.
            if (autoPlayTrack >= 0) { // autoplay track
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // play requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // auto-play first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }
    }

    /**
     * -1 means no requested track; onCreate reads the AutoPlayTrack extra only on a fresh start.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81504_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A non-white toolbar color also paints the controls bar; the icons and texts are tinted from
     * windowColor, and a white window color falls back to the toolbar theme's primary.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(windowColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved in and restored from the
     * instance bundle so the dialog content survives recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose metadata is being fetched and pendingTask the running fetch;
     * both are cleared when showTrackInfo runs, when the progress dialog is cancelled, and in
     * onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the uri of the last live stream whose metadata request returned null, so
     * isNewTrackHtml skips asking it again. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text. Example: title "Song", album "A", artist "B", year "1975" gives "Song
     * (A, B, 1975)", and a shareable url is appended after one space. If there is no title, the
     * uri alone is used. A non-empty result is passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas appear only between fields that are present. Example: title "Song" with
                // only artist "B" gives "Song (B)", and with only year "1975" gives "Song (1975)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended; title is non-empty in this branch, so a
                // single space always separates it from the uri.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri is used alone, for local and remote items alike.
                text = item.uri;
            }
        }
        // An empty result is returned unwrapped, which lets callers substitute the station name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Any non-null uri except the last failed one counts as worth querying; a null uri does not.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // bind to the service
    private AudioService audioService;
    /**
     * Created in onCreate and reused for every bind and unbind, so the same connection object is
     * passed to unbindService in onStop.
     */
    private ServiceConnection serviceConnection;
    /**
     * bindingStarted is set before bindService so onStart does not bind a second time while the
     * first connection is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Null until the options menu is built, and kept null when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu item existed, so onCreateOptionsMenu
     * can show it once the item is available; it is also kept across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe an expandable playlist; it gates loading in onCreate,
     * saving in onStop and re-expanding or reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * On connection the cache service gets its index file set and a merge queued; on disconnection
     * pendingSaveItem is dropped.
     */
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheRequest pendingSaveItem;

    /**
     * Read on the UI thread and by CacheSyncTask; replaced by manager broadcasts and by adopting
     * the service's own playlist in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Looked up lazily and nulled in onStop so a stale view is never updated after the activity
     * stops.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Found lazily by setTimeText; the blinker toggles its visibility and progressUpdater is
     * posted on it when there is no seek bar.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle; it is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string.
     */
    private String statusText;

    // whether to play the first track automatically once the playlist is ready
    private boolean autoPlayPending;

    // whether configuration is changing (orientation, screen dpi, etc.)
    private boolean retainingInstance;

    // reference to views in the layout
    protected RecyclerView recyclerView;
    /**
     * Used to restore and to save the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Created in onCreate; started only for the paused state and stopped in every other state and
     * in onStop.
     */
    private Blinker blinker;
    /**
     * Flipped on each blinker tick; starting false, the first tick hides the time view and the
     * next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; track info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Decides whether the share entry stays in the toolbar as an always-visible action.
     */
    private boolean shareVisible = true;

    /**
     * Recorded in onCreate from the default display; -1 until then.
     */
    private int rotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each run reads the service position; -1 resets the seek bar to -1 and the text to 0:00, any
     * other value is shown formatted. While the service is playing it reposts itself after 1000 ms
     * on the seek bar if one exists, otherwise on the time view; it stops on its own once playback
     * stops, and onStop removes it from both views.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // update progress bar
                int newValue = audioService.getPosition();
                if (newValue != -1) {
                    seekBar.setProgress(newValue);
                    String timeString = TimeFormatter.format(newValue);
                    setTimeText(timeString);
                } else {
                    seekBar.setProgress(newValue);
                    setTimeText("0:00");
                }

                // restart if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // seekbar not shown -- show time elapsed
                int newValue = audioService.getPosition();
                if (newValue != -1) {
                    String timeString = TimeFormatter.format(newValue);
                    setTimeText(timeString);
                } else {
                    setTimeText("0:00");
                }

                // restart if still playing
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The time view is looked up on first use, and the text is skipped if the layout has none.
     */
    private void setTimeText(String str) {
        if (timeCurrentView == null) {
            // reference the time control
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(str);
        }
    }

    /**
     * Wires the controls, list and service connections, restores saved state, decides autoplay,
     * and starts loading or building the playlist. Binding and receiver registration wait until
     * onStart, so audioService is still null here and any autoplay happens later in refreshList or
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81504_activity_title);

        // The controls bar is a ViewStub filled with the radio_controls layout; -1 is View.NO_ID,
        // so the inflated root keeps the id from its own layout.
        ViewStub viewSubControls = (ViewStub) findViewById(R.id.music_controls);
        if (viewSubControls != null) {
            viewSubControls.setLayoutResource(R.layout.radio_controls);
            viewSubControls.setInflatedId(-1);
            View view = viewSubControls.inflate();
            if (view == null) {
                viewSubControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The activity handles these clicks in onClick, which dispatches by view id.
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

        // create the recyclerView handler and view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is used only for the share text fallback.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // create connection to service
        serviceConnection = (new ServiceConnection() {
            // The binder must be a ServiceBinder whose serviceRef still holds the service; a
            // cleared reference leaves audioService null and the later steps check for that. An
            // empty service receives this playlist, while one already holding the same playlist is
            // adopted so its current index and state become this screen's, and the adapter is
            // switched to that object.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                updatePlaybackUi();

                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Resume blinking
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // ensure that the service is initialized with the latest playlist
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one takes this playlist without
                    // starting playback, since autoplay is switched off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // adopt the service's playlist if it is the same playlist
                        if (playlist.isSameAs(servicePlaylist)) {
                            // The service's object replaces the local one, so later index changes
                            // are shared by both.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // update the recycler view with the new playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }

                    // As in refreshList, the requested track or track 0 starts only when the
                    // service is stopped, or paused on another playlist. An explicit AutoPlayTrack
                    // takes priority over autoPlayPending. Both flags are cleared, so autoplay
                    // fires at most once.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; bindingStarted and the audioService reference
                // are left as they are.
                serviceBound = false;
            }
        });

        // create connection to cache service
        cacheConnection = (new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Same binder pattern as the audio service: the service comes from the
                // ServiceBinder's serviceRef.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;

                // Specify the file to hold the cache index
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.queueMerge(CACHE_INDEX_FILENAME);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A pending save request cannot complete without the service, so it is dropped.
                cacheBound = false;
                pendingSaveItem = null;
            }
        });

        // timer to blink the time elapsed
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // Uses the flag before flipping it, so visibility alternates on each tick of
                    // the blinker.
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // add state changes here, e.g. rotated screen
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; missing strings come back null
            // and the scroll position defaults to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // flag to autoplay track
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The requested track is read only on a fresh start, so recreating the activity (for
            // example after rotation) never starts it again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the notification plays track 0 once the list and
        // service are ready; a launch from the notification does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // if requested, load the current playlist from json, else expand the playlist
        if (!Radio81504_PlaylistManager.isLoadingOrExpanding(Radio81504.this)) {
            // Runs only when the manager is neither loading nor expanding. Expandable arrays lead
            // to a load of the saved JSON; otherwise the playlist is built from the arrays right
            // here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81504_track_types,
                    R.array.Radio81504_track_files);
            if (playlistExpandable) {

                // show refresh icon after loading playlist, if playlist is refreshable
                needRefreshAction = true;

                // 0 is passed while track info is shown or being fetched; otherwise 86400000 ms,
                // which is 24 hours.
                long maxAgeMillisec = 0;
                if (showingTrackInfo || pendingItem != null) {
                    // track info is being shown -- accept any saved playlist
                    maxAgeMillisec = 0;
                } else {
                    // reload the playlist when it is older than a day
                    maxAgeMillisec = 86400000L;
                }
                loadPlaylist(maxAgeMillisec);
            } else {
                // build the static playlist from the resource arrays
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio81504.this);
                playlistExpander.name = PLAYLIST_ROOT_URI;
                playlistExpander = playlistExpander.addTracks(Radio81504.this, R.array.Radio81504_track_files,
                        R.array.Radio81504_track_titles,
                        R.array.Radio81504_track_descriptions, R.array.Radio81504_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                // The static playlist is built synchronously, so refreshList creates the adapter
                // now; autoplay waits for the service connection because audioService is still
                // null.
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags; a recreated activity
            // keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio81504_track_types,
                        R.array.Radio81504_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner request is remembered in progressRunning until the options menu exists.
            if (Radio81504_PlaylistManager.isExpanding(Radio81504.this)) {
                showRefreshIcon();
            }
        }

        // set the volume keys to control the stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // getRotation returns one of the Surface rotation constants.
            rotation = display.getRotation();
        }

        // -1 equals Color.WHITE, so the icons start tinted with the toolbar theme's primary color.
        applyToolbarColors(-1);
    }

    /** Update icons and timer on visible controls */
    private void updatePlaybackUi() {
        // Does nothing unless the service is bound and holds this playlist. With a track loaded it
        // refreshes the title (only when the title view reference was cleared), shows the position
        // or 0:00, and schedules progressUpdater after one second while playing.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                // show current track
                if (audioService.hasTrack()) {

                    // update the track title
                    if (trackTitleView == null) {
                        // trackTitleView is null after onStop or playTrack clear it, so the title
                        // is taken from the service only in those cases.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update the time
                    int position = audioService.getPosition();
                    String timeStr = "0:00";
                    if (position != -1) {
                        timeStr = TimeFormatter.format(position);
                    }
                    setTimeText(timeStr);

                    // restart update of time
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    String timeStr = "0:00";
                    setTimeText(timeStr);
                }

                // update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /** Show play or pause controls (only 1 is visible) */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button replaces the play button only when playing and when the service holds
        // this playlist. Example: the service plays another screen's playlist, so play stays
        // visible here.
        boolean playIsVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playIsVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playIsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            // reference the title control
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the playlist's current index to position, then, if the adapter has an item there and
     * the service is bound, hands over the playlist and starts the PLAY action with that index.
     * When the service is not bound the play intent is also used to bind; otherwise the UI is
     * refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // start audio player service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the reference makes the next updatePlaybackUi fetch the title from the
                // service.
                trackTitleView = null;

                if (!serviceBound) {
                    bindingStarted = true;

                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is always the position; the group id names the action: 6 track info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. The ringtone entry also needs isPhone, and no entry is
     * added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {
                // The service receives the playlist again and plays its current index, or 0
                // without a playlist; a current index of -1 is passed on unchanged.
                if (this.audioService != null) {

                    // update the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Tell the audio service to play
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it changes track; otherwise only the local
                // playlist's position moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    // Tell the audio player service to go back
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // no items in the playlist
                    Toast.makeText(Radio81504.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Tell the audio player service to go to the next
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // no items in the playlist
                    Toast.makeText(Radio81504.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle mode is on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Shuffle mode is off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
                // null mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateItemContextMenu; -1 means the
        // entry was not created by this screen.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only the progress dialog is shown here; its onPrepareDialog starts the metadata fetch
        // for pendingItem.
        if (groupId == 6) {
            // show track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // The ringtone chain is: write-settings grant (via the system screen and
                    // onActivityResult when missing), then the storage permission, then
                    // setRingtone. Example: on API 23 or later without the grant, the user sees
                    // the settings screen first.
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_CODE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_CODE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM, position);
                    }
                }
                break;

            case 4:
                // The text comes from buildNowPlayingText, or from the station name when that is
                // empty; an invalid position or missing playlist shows a toast instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                break;

            // Each PendingIntent gets its own request code from RequestCodes.
            // PendingIntents that differ only in extras are otherwise treated as the same one and
            // would replace each other.
            case 11:
                // download the track and play it when it is ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // This code identifies the play PendingIntent, while the load
                        // PendingIntent below gets another value from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio81504_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }
                        // The load request is wrapped in its own PendingIntent and nested in the
                        // play intent as an extra.
                        Intent loadIntent = Radio81504_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service downloads directly with the play
                            // PendingIntent; otherwise the cache service is started with a
                            // DOWNLOAD intent carrying the uri, autoplay true and the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }

                            // analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Same fallback as above but without autoplay: an unbound cache service is
                        // started with a DOWNLOAD intent, a bound one queues the uri.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups simply play the row's track.
                playTrack(position);

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause applies only to the row that is the service's current track on this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop follows the same rule as pause: only the current track of this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // The current track is stopped directly and its saved progress reset to 0; any
                // other row only has its progress reset, which needs the cache service. Rows
                // redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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

            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletion goes straight to a bound cache service, or through a DELETE
                        // intent that starts it.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the player type preference, binds to the audio service with a START intent unless
     * already bound or binding, and registers any receiver that onStop removed. The final
     * updatePlaybackUi acts only if audioService is set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // always check preference - it could have changed since a previous activity was last visible
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (serviceBound == false && bindingStarted == false) {
            bindingStarted = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so
        // adding it does not exclude plain broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio81504.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * For expandable playlists, a manager status of EXPANDED rebuilds the list and SAVED reloads
     * it when older than 86400000 ms (24 hours); other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // re-create playlist if refreshable
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio81504_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                // reload the playlist when it is older than a day
                long maxAgeMillisec = 86400000L;

                loadPlaylist(maxAgeMillisec);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters all receivers, stops the blinker with the time visible,
     * removes progressUpdater from both views, and clears view references so they are looked up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable) {
            // Do not save if playlist manager is saving or expanding
            if (!Radio81504_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // stop cache task as we leave view
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from service
        if (serviceBound || bindingStarted) {
            // Also unbinds a connection that was requested but not yet connected, since
            // bindingStarted alone is enough.
            unbindService(serviceConnection);

            serviceBound = false;
            bindingStarted = false;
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
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        if (timeCurrentView != null) {
            // progressUpdater may be queued on either view, so both are cleared.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cleared so the next updatePlaybackUi looks up the title view and refreshes the title
        // from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry stays as an always-visible action unless shareVisible is false. The refresh
     * entry is kept only when needRefreshAction is set, and a spinner requested earlier is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Only a toast is shown for this entry.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Radio81504.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they fall through to the base
                // class.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    // Stop the audio player service
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position before rebuilding so the rebuilt list can return to it;
            // expandPlaylist shows the spinner.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                // analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // With a track in the service, the text is listening_to around the service's
            // now-playing text, with the uri appended after it for remote items. Otherwise the
            // local current item goes through buildNowPlayingText, and an empty result falls back
            // to the station name. Example: text "Song" and remote uri u give listening_to("Song")
            // + " " + u.
            case R.id.share:
                // send intent to share button
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, track);
                        message = track;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlayingItem = null;
                    nowPlayingItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(nowPlayingItem);
                }
                if (message.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    message = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (handled)
            return handled;

        return super.onOptionsItemSelected(item);
    }

    /**
     * pendingItem is written only when set, and the scroll offset only while the dialog is showing
     * with its view present; otherwise restore reads a scroll position of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition has it when the list is
        // refreshed later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // signal that the activity is being recreated because of a configuration change
        retainingInstance = true;
        // retainingInstance is set here for a configuration change and cleared again in onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expands the refresh item's action view when the item exists and clears the pending flag;
     * otherwise the flag stays set so onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshIcon() {
        boolean showAttempted = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showAttempted = true;
        }

        // remember to show it once the menu item exists
        if (showAttempted) {
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * The pending flag is cleared even when the item does not exist, so a later menu build will
     * not show the spinner.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }


    //////////////////////////////////////
    // begin track info dialog methods
    //////////////////////////////////////

    final static int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Id 2 inflates the track info view into trackInfoView and builds a dialog whose OK and cancel
     * both clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the
     * fetch and discards the dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // track info dialog closed
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // track info dialog canceled
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog currentDialog = new ProgressDialog(this);
                ProgressDialog dialog = currentDialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the background task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // creates a new one and onPrepareDialog starts a new fetch.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * May be called from a task callback, so all UI work is posted to the main-thread handler. It
     * closes the progress dialog, fills the track info fields from the item and metadata, and
     * opens dialog 2, whose onPrepareDialog copies the fields into the views. Artist, album and
     * year are set empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // dismiss dialog if it's running
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    String shoutcast = "";
                    // null and the shared TrackMetadata.empty() instance (compared by reference)
                    // both produce a title-only dialog without the stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "A" and song title "B" give "A", two line
                            // separators, then "B".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int statusId = R.string.metadata_status_offline;
                        // A status of 0 shows the offline text; any other value shows online. The
                        // listener counts and bitrate follow, one per line.
                        if (metadata.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }
                        shoutcast = getString(statusId) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // no shoutcast data
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    // Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() {
    }

    void refreshTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
    }

    /** Receives the Shoutcast metadata of a live stream */
    private static class AudioRequestListener implements TrackInfoTask.Listener {
        /**
         * Holds the activity strongly for as long as the listener lives.
         */
        private final Radio81504 activity;
        private final AudioItem item;

        AudioRequestListener(Radio81504 audioAndroidActivity, AudioItem item) {
            this.activity = audioAndroidActivity;
            this.item = item;
        }

        /**
         * A null result stores the stream's uri as lastBadHtml, so the next request for it shows
         * the title only without querying the stream again.
         */
        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            if (metadata == null) {
                // don't query this stream again
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, metadata);
        }
    }

    /** Receives the metadata of an asset or a downloadable track */
    private static class TrackInfoCallback implements TrackInfoTask.Listener {
        private final Radio81504 activity;
        private final AudioItem item;

        TrackInfoCallback(Radio81504 audioAndroidActivity, AudioItem item) {
            this.activity = audioAndroidActivity;
            this.item = item;
        }

        /**
         * Unlike the live-stream listener, a null result is not remembered, so the same track can
         * be queried again.
         */
        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }
    }

    private static class TrackInfoUpdater implements Runnable {
        private final Radio81504 activity;
        private final AudioItem item;

        TrackInfoUpdater(Radio81504 audioAndroidActivity, AudioItem item) {
            this.activity = audioAndroidActivity;
            this.item = item;
        }

        /**
         * Posted when the asset cannot be opened; it shows the dialog with the item's title and
         * description only.
         */
        public void run() {
            activity.showTrackInfo(item, null);
        }
    }

    private static class TrackInfoErrorHandler implements Runnable {
        private final Radio81504 activity;

        TrackInfoErrorHandler(Radio81504 audioActivity) {
            this.activity = audioActivity;
        }

        /**
         * Posted when the progress dialog has no pending item; it only closes that dialog.
         */
        public void run() {
            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
        }
    }

    /**
     * For id 2, each section (title, artist, album, year, stream, description) shows its heading,
     * divider and text when the field is non-empty, and hides all three otherwise. For id 3,
     * preparing the progress dialog starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        // show track title
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or missing title is replaced by the track_has_no_title
                            // string rather than hidden.
                            String title = "";
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }

                        // show artist if available
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Values from showTrackInfo are empty here, so the artist section appears
                        // only with values restored from the instance bundle.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        // show album title if available
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        // show year if available
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        // show shoutcast info if available
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        // show description if available
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // restore scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is 0 for fresh info and the saved offset after
                                // recreation.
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
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    } // end if
                }
            }
            break; // end TRACK_INFO_DIALOG_ID

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                // Live streams are queried for stream metadata unless their uri is the last failed
                // one; assets are read through a file descriptor; any other track goes to
                // StreamInfoTask. Each started task is stored in pendingTask so cancel and
                // onDestroy can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            // fetch the Shoutcast metadata of the stream
                            pendingItem = item;
                            AudioRequestListener listener = new AudioRequestListener(Radio81504.this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A known failing stream gets the empty metadata at once;
                            // showTrackInfo posts its work, so the progress dialog is removed
                            // after this preparation returns.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {

                            // get track metadata
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                // Open file descriptor for asset.
                                String path = item.uri;
                                // Assets live under the playlist folder. Example: folder "f" and
                                // uri "a.mp3" give the path "f/a.mp3"; a null or empty folder
                                // leaves the uri as the path.
                                String dataSource = (playlist != null) ? playlist.folder : null;
                                if (dataSource != null && !"".equals(dataSource)) {
                                    // track path inside the playlist's asset folder
                                    path = dataSource + "/" + path;
                                }

                                // openFd throws IOException when no usable asset exists at the
                                // path.
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // After a failed open the pending state is cleared and the
                                    // dialog shows the title and description only.
                                    handler.post(new TrackInfoUpdater(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // closed through the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorHandler(this));
                    }
                }

            }
            break;
        }
    }

    //////////////////////////////////////
    // end track info dialog methods
    //////////////////////////////////////

}
