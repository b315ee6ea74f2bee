/*
 * Drives a radio screen that lists a playlist of tracks built from resource arrays and plays them
 * through a bound AudioService by sending it intents. Loading, expanding and saving the playlist
 * run in Radio77130_PlaylistManager, started as a service. The manager hands its result back
 * through its static current-playlist slot and announces it with local broadcasts, which
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns playback broadcasts into updates of
 * the title, clock, seek bar and play/pause buttons. onStart binds the audio service and registers
 * the receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so the
 * receivers only run between those two calls. The track context menu opens a track-info dialog
 * filled by background tasks, shares text, or sets a track as a ringtone, notification or alarm
 * sound once the settings-write and storage permissions are in place.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter. Fields are declared between the methods that use
 * them. audioService, playlist and the cached views are shared by every callback, receiver and
 * task below, so a change to how one of them is set or cleared affects all of these paths.
 */
public class Radio77130 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the playlist field, gets the repeat and shuffle modes, and is attached to the audio service.
     * A failed load falls back to expanding the list from the resource arrays, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)) {
                // isAudioPlaylist stays true only when a service is bound and either holds no
                // playlist or holds one that isSameAs accepts as this screen's. It is computed
                // before playlist is replaced, so the comparison uses the old playlist. A bound
                // service with no playlist therefore receives the new one.
                boolean isAudioPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (! audioService.getPlaylist().isSameAs(playlist)))) {
                    isAudioPlaylist = false;
                }
                // Repeat is reset to the default OFF on every load, while shuffle keeps whatever
                // getShuffleMode finds. Both are read before the playlist field is replaced,
                // because getShuffleMode reads that field first.
                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist is taken from the manager's static slot, not from the intent.
                // When the slot is null, the broadcast changes nothing here.
                Playlist newPlaylist = Radio77130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist runs while playlist already refers to newPlaylist. It copies
                    // the service's current row and playback state into the new playlist before
                    // refreshPlaylistView draws the rows and decides whether to auto-play.
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    // Only the loaded path writes the playlist back. The expanded path asked the
                    // manager to save it through EXTRA_SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isAudioPlaylist) {
                        // playerType 3 is the value this class sets on every hand-over to the
                        // service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A paused service playing this playlist gets the blinking clock here, because
                    // no state broadcast will arrive to start it.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if (BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A load that reports failure is followed by an expansion from the resource
                // arrays. expandPlaylist also starts the refresh animation, which the expanded
                // broadcast then stops.
                expandPlaylist();
            } else if (BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // This is the same hand-over as the loaded case, but without saving, without a UI
                // refresh and without blinking.
                boolean isAudioPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (! audioService.getPlaylist().isSameAs(playlist)))) {
                    isAudioPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio77130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    if (isAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not the manager produced a playlist.
                stopRefreshAnimation();
            } else if (BROADCAST_ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_ACTION_ERROR.equals(action)) {
                // The status extra holds a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
                // refresh animation; other error statuses leave it running.
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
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
     * Every action is ignored unless isPlaylistActive reports that the service holds this screen's
     * playlist. Broadcasts about another playlist therefore never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if (ACTION_STATE_CHANGED.equals(action)) {
                    // The state extra must hold a PlaybackState constant name. A missing extra
                    // gives valueOf a null and makes it throw.
                    String stateString = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button and stops blinking. It also zeroes the seek bar and clock before
                        // the first position broadcast arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped zeroes the progress, shows the play button and stops blinking.
                        // It clears the title unless the title already shows the no_track string,
                        // so that placeholder stays visible after a stop.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the play button visible and makes the elapsed time blink
                        // until playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // All rows are redrawn after any state change so the rows reflect the new
                    // playback state. recyclerView is assigned in onCreate, before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0. Without a seek bar only the clock
                        // text changes, formatted by TimeFormatter from the same value.
                        int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // A missing or empty text becomes the no_track string. While the service is
                    // stopped, any other text is blanked unless the title already shows no_track,
                    // matching the Stopped case above.
                    String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (ACTION_TRACK_CHANGED.equals(action)) {
                } else if (ACTION_ERROR.equals(action)) {
                    // The error message replaces the title. setTrackTitle also stores it in
                    // statusText, so it survives recreation.
                    String statusString = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (statusString != null) {
                        setTrackTitle(statusString);
                    }
                }
            }
        }
    }
    /**
     * Walks the playlist off the UI thread and reconciles each registered cache entry with the
     * files on disk and with the service's playback state. It returns whether anything changed,
     * and onPostExecute redraws the list only then. The activity field must be set before execute,
     * because doInBackground dereferences it straight away.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77130   activity;
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network checks are made once per run, so a network change during the walk
                // is seen only by the next run.
                boolean wifiConnected = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and no row of this playlist counts as current.
                    boolean isAudioPlaylist  = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    AudioItem currentItem = ((isAudioPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numberOfTracks = activity.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // walk early. Changes already made to earlier rows stay.
                    for (int index = 0; ((index < numberOfTracks) && (! isCancelled())); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri  =  item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry stays flagged only while on Wi-Fi and while its
                                // file exists. Because cached also requires wifiConnected, every
                                // flagged entry is unflagged when there is no Wi-Fi.
                                if (cacheItem.flagged) {
                                    boolean cached = ((wifiConnected) && (activity.isFileCached(cacheItem.fileName)));
                                    if (! cached) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED entry becomes flagged when its file
                                    // is present on Wi-Fi, and drops back to NONE otherwise.
                                    // Either way a change is reported.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = ((wifiConnected) && (activity.isFileCached(cacheItem.fileName)));
                                        if (cached) {
                                            activity.audioCacheService.setFlagged(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is passed to the download queue when downloads
                                // are allowed, unless the item is not downloadable or is a live
                                // stream. Otherwise a PLAYING or STREAMING mark on an entry that
                                // is not the service's current item of this playlist becomes
                                // STOPPED.
                                if ((isOnline) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (! item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if ((! isAudioPlaylist) || (! isCurrentItem)) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current row is then stamped with its live state:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused. Any other service state leaves the entry
                            // unchanged. This step runs even for items the cache has not
                            // registered.
                            if ((isAudioPlaylist) && (isCurrentItem)) {
                                AudioCacheService cacheService = null;
                                CacheItem.CacheState state = null;
                                if      (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        state        = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        state        = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    state        = CacheItem.CacheState.PAUSED;
                                }
                                if ((cacheService != null) && (state != null)) {
                                    cacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the flag and DOWNLOADED checks run.
                    // Nothing is queued, and no playing marks are changed.
                    int numberOfTracks = activity.playlist.size();
                    for (int index = 0; ((index < numberOfTracks) && (! isCancelled())); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri  =  item.uri;
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean cached = ((wifiConnected) && (activity.isFileCached(cacheItem.fileName)));
                                    if (! cached) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = ((wifiConnected) && (activity.isFileCached(cacheItem.fileName)));
                                        if (cached) {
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
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean is returned as an Object and unboxed by onPostExecute.
            return changed;
        }
        @Override
        protected final void onCancelled() { }
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when at least one cache entry changed and the task was not
            // cancelled.
            Boolean changedResult = (Boolean)result;
            if ((! isCancelled()) && (changedResult)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77130_activity_title);
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    private static boolean enabled = true;
    private static ThemeHelper activityHelper = new ThemeHelper();
    /**
     * -1 means no station is chosen yet, and onCreate then replaces it with StationNames' default
     * index. Both share paths use it to name the station when no track text is available.
     */
    int stationIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    // For when user selects set as X from context menu.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds a set-as request across the rationale dialog,
     * the runtime permission prompt and the write-settings screen. This field stores the playlist
     * position, and -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. Without the permission it either shows a rationale dialog whose OK button requests
     * the permission, or requests it directly, and returns. The answer comes back in
     * onRequestPermissionsResult, which reads the pending fields. With the permission already
     * granted, the request code picks the RingtoneManager type and the pending fields are cleared.
     */
    private void setAsSound(int requestCode, int position) {
        // The request is stored first so the dialog listeners and the permission callback can find
        // it after this method returns.
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to request the permission, using the stored
                        // pendingRequestCode. Cancel, any other button and a dismissal all clear
                        // the pending request, so a stale position cannot be used later.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77130.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // A request code other than the three set-as codes starts nothing, but the pending fields
        // are still cleared.
        switch (requestCode) {
            case  REQUEST_CODE_SET_RINGTONE:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case  REQUEST_CODE_SET_NOTIFICATION_SOUND:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case  REQUEST_CODE_SET_ALARM_SOUND:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0) {
                    if (grantResults[PERMISSION_GRANTED_INDEX] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0) {
                    if (grantResults[PERMISSION_GRANTED_INDEX] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0) {
                    if (grantResults[PERMISSION_GRANTED_INDEX] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

	/**
	 * Every new, loaded or expanded playlist starts with this repeat mode.
	 */
	private static Playlist.RepeatMode RepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}
	/**
	 * This is the shuffle mode used when neither a playlist, a bound service nor a saved
	 * preference supplies one.
	 */
	private static Playlist.ShuffleMode ShuffleModeDefault() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}


    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Codes 1 to 3 serve both as the permission request codes and as the switch cases in
     * setAsSound. onRequestPermissionsResult can therefore tell the sound type from the code
     * alone. Only one permission is ever requested, so its result sits at index 0.
     */
    private static final int PERMISSION_GRANTED_INDEX = 0;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * The playlist shown by this screen. It is replaced when the manager broadcasts a load or an
     * expansion. In onServiceConnected, when isSameAs accepts the service's playlist, this field
     * is set to the service's own instance, and both sides then share one object, including its
     * current index.
     */
    private Playlist playlist;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track list and its layout manager
    protected RecyclerView   recyclerView;
    protected LinearLayoutManager  layoutManager;

    /**
     * Key in this activity's private preferences. saveListState writes it and the two keys below,
     * and restoreScrollPosition reads only this one.
     */
    private final static String LIST_INDEX = "listIndex";

    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";

    private LocalBroadcastManager broadcastManager;

    private Toast  toast = null;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen. A null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * set-as request. It is kept apart from the permission codes 1 to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;


    private int rotation = -1;

    /**
     * The track-info fetch in flight. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched. onSaveInstanceState parcels it, and onCreate then
     * marks the activity as restoring and loads the playlist with a maximum age of 0.
     */
    AudioItem  pendingTrackItem;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description. It is saved before recreation and
     * applied after the dialog has been laid out.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * The six info fields are filled by setTrackInfo, which leaves artist, album and year empty.
     * onSaveInstanceState and onCreate carry all six across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String LAST_BAD_HTML      = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE  = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM  = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR   = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST  = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";



    /**
     * True when Playlist.isExpandable reports that the resource track list needs expanding. In
     * that case the playlist comes from the manager service, onStop saves it, and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification.
     * refreshPlaylistView or onServiceConnected then plays row 0 once, at most, and clears the
     * flag.
     */
    private boolean autoPlayPending;

	private boolean retainingInstance;

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index, and commits synchronously. It runs in
     * onPause and before a manual refresh, so restoreScrollPosition can return the list to that
     * row after the adapter is updated.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int  listIndex  = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved. It runs after each adapter
     * update in refreshPlaylistView.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * This menu item exists only while the options menu keeps the refresh action, which requires
     * refreshNeeded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation requested before the menu was built, so onCreateOptionsMenu can start
     * it late. The flag is also saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * With a menu item, the action view expands at once and the deferred flag is cleared. Without
     * one, the request waits in refreshInProgress until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the deferred flag, so a stop
     * that arrives before the menu exists cancels a waiting start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    /**
     * Returns the shuffle mode from the first available source: this screen's playlist, then the
     * bound service, then the saved preference name, then SEQUENTIAL. The playlist's own mode is
     * returned even if it is null. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                String savedMode = getAudioPreferences().getString(SHUFFLE_MODE_NAME, null);
                shuffleMode = ((savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : Radio77130.ShuffleModeDefault());
            }
        }
        return shuffleMode;
    }
    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. Before the
     * service starts, a playlist built from a PlaylistExpander with name, source, modes and owner
     * class, but with no tracks added here, is placed in the manager's current-playlist slot. The
     * intent carries only resource ids, the file name and the save flag. Completion arrives as the
     * expanded broadcast, which stops the refresh animation started at the end of this method.
     */
    private void expandPlaylist() {
        Intent           intent  = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio77130_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio77130/radio_playlist_31";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Radio77130.RepeatModeDefault();
        builder.ownerClassName = this.getClass().getName();
        Radio77130_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio77130_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio77130_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio77130_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio77130_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Asks the manager to read PLAYLIST_FILENAME and passes maxAgeInMilliseconds along for the
     * manager to judge the file's age. The outcome comes back as the loaded or not-loaded
     * broadcast.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent  intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio77130_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliseconds);
        startService(intent);
    }
    /**
     * The playlist reaches the manager through its static slot, which is set before the service
     * starts. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent  intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio77130_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio77130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll position and, when a service is bound, makes the single auto-play
     * attempt. Without a RecyclerView it returns before any of this, auto-play included.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item-click listener and context-menu listener. Rows
            // use the audio_list_row_radio77130 layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77130));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // An explicit track from the launching intent wins over general auto-play. Either
                // way, playback starts only when the service is stopped, or is paused on a
                // different playlist. Both flags are cleared even if nothing plays, so auto-play
                // is tried at most once here. Without a bound service the flags stay set for
                // onServiceConnected.
                if (autoPlayTrack >= 0) {
                    boolean isAudioPlaylist  = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && (! isAudioPlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isAudioPlaylist  = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && (! isAudioPlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private final static String SHUFFLE_MODE_NAME   = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_NAME    = "REPEAT_MODE";
    /**
     * A named preferences file, separate from the getPreferences file used by saveListState. The
     * shuffle and repeat mode names are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Writes the mode into this screen's playlist and, separately, into the service's playlist,
     * since the two may be different objects. It then saves the constant name and shows a
     * non-empty message. Unlike setRepeatMode, it calls no service setter.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist aPlaylist = null;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor    editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_NAME, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    /**
     * The service gets the mode through its own setter, the screen's playlist gets it directly,
     * and the preference stores its name. A null or empty message skips the toast.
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
            SharedPreferences.Editor    editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_NAME, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    /**
     * Plays a row by index. The playlist's current index is set first, even when nothing is sent
     * afterwards. The adapter must return an item for the row and a service must be bound, or the
     * method stops there. The playlist goes to the service with auto-play off, and a play intent
     * carries the row in EXTRA_TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate, and a missing adapter yields no item, so nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);

                // Dropping the cached title view makes updatePlaybackUi write the service's
                // now-playing text again, because it sets the title only while this cache is null.
                trackTitleView = null;
                // When the binding has been lost, the same play intent is used to bind again, and
                // the UI is updated in onServiceConnected instead.
                if (! audioBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * Clears the pending fetch first, so a later cancel from the progress dialog has nothing to
     * cancel. The dialog work is posted to the handler created with the activity. There it
     * replaces the progress dialog with the info dialog, scrolled to the top, and sets
     * showingTrackInfo so onPrepareDialog fills it. With no handler nothing is shown.
     */
    void showTrackInfo(final AudioItem theItem, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(theItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * Null metadata, or the shared TrackMetadata.empty() instance compared by reference, gives the
     * item title alone and an empty trackInfoShoutcast, which hides that section. Otherwise a
     * non-empty song title follows the item title after a blank line: item "Radio" and song "Tune"
     * give "Radio", an empty line, then "Tune". Artist, album and year are cleared on every call,
     * and the description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if ((metadata == null) || (metadata == TrackMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String delimiter = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online status, current and unique listeners, peak, maximum, and bitrate.
            // A metadata.status of 0 reads offline, and any other value reads online.
            trackInfoShoutcast =
            getString(((metadata.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online)) +
            delimiter +
            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
            delimiter +
            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
            delimiter +
            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
            delimiter +
            getString(R.string.metadata_bitrate, metadata.bitrate);

        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Dialog ids passed to showDialog and removeDialog. They are handled in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;
    /**
     * True from showTrackInfo until the info dialog is dismissed by OK or cancel. It gates the
     * refill in onPrepareDialog and is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The uri of the last live-stream fetch that returned null; isNewHtml uses it so that uri is
     * not fetched again. It is volatile because the task listener writes it.
     */
    volatile String lastBadHtml;

    /**
     * Resolves the name to a path through the cache service and checks that the file exists.
     * Without a cache service, or with a null or empty name, the file counts as not cached.
     */
    private boolean isFileCached(String filename) {
        boolean isCached = false;
        if (audioCacheService != null) {
            if (filename != null) {
                if (filename.length() > 0) {
                    String filePath = audioCacheService.getFilePath(filename);
                    File file       = new File(filePath);
                    isCached = file.exists();
                }
            }
        }
        return isCached;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. Back or a touch
     * outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request as setAsSound does, explains why, and on OK opens the system
     * write-settings screen for this package. The result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which resumes setAsSound only if writing is now allowed. Declining
     * or dismissing clears the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }
    /**
     * True when the uri is non-null and differs from the last failed live fetch. While lastBadHtml
     * is null, every non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && (! uri.equals(lastBadHtml)));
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
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id encodes the row position, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the set-as entries and
     * 4 is share. Rows outside the playlist get no entries at all. The ringtone entry also
     * requires isPhoneAvailable, so it is hidden on a device whose phone type is none.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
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

    /**
     * Item id -1 goes to the superclass, since a row position is never negative. Every other group
     * id is decoded as an action on the row given by the item id. Unknown groups also go to the
     * superclass, and all handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog. onPrepareDialog for that
        // dialog starts the fetch, so the fetch and the spinner start together.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            case 1:
                // The set-as entries first need the system write-settings permission on API 23 and
                // later. Without it, an explanation dialog leads to the settings screen and
                // onActivityResult resumes the request. With it, setAsSound still checks storage
                // access.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_RINGTONE, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // buildNowPlayingText returns an empty string when the item has
                            // neither a title nor a uri, and the station name is used instead.
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Downloads the row and plays it when the download is done. A play intent for
            // AudioService carries the row, player type 3, the playlist id, the manager prefix, a
            // non-empty title and a pending load intent for PLAYLIST_FILENAME. It is wrapped in a
            // PendingIntent and handed over with the download. Live streams and items that are not
            // downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && (! selectedItem.type.isLiveStream())) {
                        // The two PendingIntents get separate request codes from
                        // RequestCodes.next, so the system does not treat them as the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist thePlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (thePlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio77130_PlaylistManager.getPackagePrefix());
                        if ((title != null) && (! title.isEmpty())) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Radio77130_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent, which also starts that service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback, directly when the cache service is bound and by
            // intent otherwise. The same downloadable, non-live check applies.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && (! selectedItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a bound cache service; without one nothing is sent.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both groups play the row, with the same steps as a tap on the row.
            case 14:
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;
            case 16:
                // Pause, and stop below, act only when the row is the service's current row of
                // this same playlist, so they never affect another screen's playback.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the row's saved progress to 0. If the row is the service's current row,
            // playback stops first and the removal counts even without a cache service. For any
            // other row a cache service is required, and without it nothing happens.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean removed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file of the row, directly when the cache service is bound and
                // through a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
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
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills their content each time they are
     * shown. Dismissing the info dialog by OK or cancel clears showingTrackInfo, which stops later
     * refills and is what onSaveInstanceState stores.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads for the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog.
                // After showTrackInfo has cleared pendingTask, a cancel does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * For the info dialog, each of the five sections after the title, namely artist, album, year,
     * trackInfoShoutcast and description, shows its heading, divider and text only when its field
     * is non-empty, and is hidden otherwise. For the progress dialog, it starts the fetch that
     * suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // With showingTrackInfo false or no inflated view, the dialog keeps whatever it showed
            // before.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo leaves artist, album and year empty, so these three sections stay
                // hidden for the info it produces.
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
                // Filled only when setTrackInfo had metadata other than the empty instance.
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
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_PROGRESS) {
            // Chooses the fetch by item type. A live stream uses ShoutcastInfoTask unless its uri
            // failed before, an asset uses AssetInfoTask on an opened file descriptor, and any
            // other item uses StreamInfoTask. With no pending item, removal of the progress dialog
            // is posted to the handler.
            final AudioItem infoItem = pendingTrackItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A live uri whose last fetch failed is not fetched again; the info dialog
                    // appears at once with empty metadata.
                    if (isNewHtml(infoItem.uri)) {
                        pendingTrackItem = infoItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // A failed fetch gives null; its uri is not fetched again.
                                if (metadata == null) {
                                    lastBadHtml = infoItem.uri;
                                }
                                showTrackInfo(infoItem, metadata);
                            }
                        };
                        // The task is stored in pendingTask before execute, so the progress
                        // dialog's cancel can reach it while it runs.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = infoItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(infoItem, metadata);
                    }
                };
                // Assets are opened by path. Folder "audio" and uri "a.mp3" give "audio/a.mp3",
                // while a null or empty folder, or a null playlist, uses the uri alone.
                if (infoItem.isAsset()) {
                    // An asset whose info is read by AssetInfoTask from an opened descriptor.
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = infoItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = ((folder != null) && (! "".equals(folder))) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending fields are cleared and the
                        // info dialog still appears with the item's own title and description.
                        // Without a handler, nothing replaces the progress dialog.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(infoItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Every remaining item type is fetched by StreamInfoTask from its uri string.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{infoItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Keeps the refresh action only when refreshNeeded is set, which onCreate sets for expandable
     * lists. An animation requested before the menu existed starts here. Without the refresh
     * action the item reference is dropped, so later animation requests wait in refreshInProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        setupSharing(menu);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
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
     * Feature switches for the toolbar share action and the context menu entries. With these
     * initial values only sharing is on.
     */
    private boolean showShareAction = true;
    private boolean shareAllowed = true;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds the uri when the
     * item is streamable, and wraps a non-empty result in the listening_to string. For example, title
     * "Song", artist "Band" and year "1977" give "Song (Band, 1977)". With no title, the uri alone
     * is used, or nothing.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null)  && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum  = ((album  != null) && (album.length()  > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear   = ((year   != null) && (year.length()   > 0));
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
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
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    text = title + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }
    /**
     * Pins the share action to the toolbar with the share icon when showShareAction is set, and
     * removes it from the menu otherwise.
     */
    private void setupSharing(Menu menu) {
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
    }

	/**
	 * Items that are handled here report true. The shuffle items leave consumed false, so after
	 * changing the mode they still reach the superclass. The repeat items do the same when there
	 * is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed      = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // With a track in the service, the text is the listening_to form of its
                // now-playing text, skipped if that text is the no_track placeholder, followed by
                // the uri of a remote current item. Without a track, the screen's current row is
                // described by buildNowPlayingText. The station name is the last fallback.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (! nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed   = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expansion, so the rebuilt list scrolls back to
                // the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed   = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed   = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle and repeat items set the mode silently, passing a null message to
                // the setter.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed   = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed   = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed   = true;
                }
                break;
            }
            case R.id.stop: {
                // Stop is sent only with a bound service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed   = true;
                break;
            }
            default:
                consumed   = false;
        }
        boolean done;
        if (! consumed) {
            done = super.onOptionsItemSelected(item);
        } else {
            done = true;
        }
        return done;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Saves the info dialog state, the refresh flags and the status text. The description's scroll
     * offset is read from the view and saved only while the info dialog is showing; otherwise no
     * offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as its item, so the recreated activity knows it was
        // restoring.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    private final static String STATUS_TEXT = "StatusText";
    /**
     * The last text given to setTrackTitle. The receivers compare it with no_track, and it is
     * saved across recreation and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Phase of the blink, flipped on every run of the blinker's runnable while the time view
     * exists.
     */
    private boolean blinkOn = false;
    // Toggles the elapsed-time text to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Stops the blinker only when the time view has been found, then forces the view visible, so a
     * stop during the hidden phase does not leave the clock blank.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Shows the pause button only when playing and when the service holds this playlist; otherwise
     * it shows the play button. Either button is looked up again if it is not cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) {
            showPause = isPlaylistActive();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True when a service is bound, this screen has a playlist, and isSameAs accepts the service's
     * playlist as the same one.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }
    /**
     * Reads the service position once and posts itself again after 1000 ms for as long as the
     * service is playing. A position of -1 shows 0:00, and with a seek bar it also passes -1 as
     * progress. onStop removes the callbacks from both views it may be posted on.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int  pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int  pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private TextView timeCurrentView;
    /**
     * The time view is looked up on first use and cached. Until it is found, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant this permission at
     * install time, so true is returned for them.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = ((android.provider.Settings.System.canWrite(this)));
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    /**
     * After the write-settings screen closes, a granted permission resumes the stored set-as
     * request through setAsSound, which may still ask for storage access; otherwise the request is
     * dropped. Every result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    setAsSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Dispatches the transport controls and indicators by view id. Play hands this screen's
     * playlist to the service and plays its current index. Pause and stop are sent to the service
     * as they are. Prev and next go through the service only when it holds this playlist;
     * otherwise they just move the local current row and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index is 0; a playlist with no current row sends its
                    // -1.
                    intent.putExtra(EXTRA_TRACK_INDEX, ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent theIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(theIntent);
                } else {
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
            }  else if (itemId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent theIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(theIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, null included, switches to SEQUENTIAL, so the
                // toggle always lands on a concrete mode.
                Playlist.ShuffleMode shuffleMode  = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // The mode cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist, or no mode set, the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Loads a content ad into the contentAdLayout container after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout root    = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, root);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Inflates the radio controls into their stub, wires the play, pause and stop buttons, sets up
     * the list, restores the dialog and refresh state, and reads the launch extras. The playlist
     * then comes from the manager service for expandable track lists, or is built directly from
     * the resource arrays. When the manager is already busy, nothing is started, and its broadcast
     * delivers the playlist after onStart registers the receiver.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77130_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View   controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView     = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager    = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


		// Only fills in the station when none is set; onCreate runs on a fresh instance, where the
		// field still holds -1.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

        boolean restoring = false;
        // A saved pending item marks the activity as restoring, which makes the playlist load
        // below accept a file of any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean autoPlay = false;
        Intent  intent   = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start. After recreation the field keeps its
            // default -1, so the requested track is not played again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            autoPlay      = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch auto-plays row 0 unless it was opened from a notification, and a
        // recreated activity never auto-plays.
        autoPlayPending = ((savedInstanceState == null) && (! autoPlay));
        // While the manager is loading or expanding, no new request is sent, so two operations
        // never run on the same file from here.
        boolean isBusy = Radio77130_PlaylistManager.isLoadingOrExpanding(this);
        if (! isBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77130_track_types, R.array.Radio77130_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age is 0 while info is showing or being restored, and one day otherwise: 24
                // × 60 × 60 × 1000 = 86,400,000 ms.
                long age = (((showingTrackInfo) || (restoring)) ? 0L : (24L * 60L * 60L * 1000L));
                loadPlaylist(age);
            } else {
                // A list that needs no expansion is built synchronously from the four arrays, so
                // there is no manager round trip and no refresh action.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio77130/radio_playlist_31";
                builder = builder.addTracks(this, R.array.Radio77130_track_files, R.array.Radio77130_track_titles, R.array.Radio77130_track_descriptions, R.array.Radio77130_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
				builder.repeatMode  = RepeatModeDefault();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the saved flags stand. If an expansion is running, the refresh animation
            // is shown again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77130_track_types, R.array.Radio77130_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio77130_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout root    = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, root);
		// Records the display rotation as it was when the activity was created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its color from the toolbar theme.
        applyThemeColors(-1);
	}
    private int themeColor = (int) 0xdfffffff;
    private int themeAccent = themeColor;
    private int controlsBackgroundColor;

    /**
     * With -1, themeColor becomes the primary color of the toolbar theme when that attribute
     * resolves; with no theme the previous color stays. Any other value is used as the color
     * itself. The accent is derived from the same theme, falling back to themeColor. The play,
     * pause and stop icons and the title and time texts are then tinted with themeColor.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor  = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor  = paletteColor;
        }
        themeAccent = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * A primaryDark of -1 leaves the background of the controls as it is, while the primary color
     * is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primary) {
        if (primaryDark != -1) {
            controlsBackgroundColor = primaryDark;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(primary);
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	/**
	 * Saves the list position each time the screen loses focus, so restoreScrollPosition has a
	 * fresh row to return to.
	 */
	@Override
	public void onPause() {
		super.onPause();
        saveListState();
		retainingInstance = false;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When an expandable list comes back from the background, the manager's saved status decides
     * what happens. EXPANDED starts a new expansion. SAVED reloads and accepts a file up to one
     * day old, 86,400,000 ms. Any other status does nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested marks a bind already issued, so onStart and playTrack do not bind twice.
     * onStop clears both flags.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;

    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean audioCacheBound;

    /**
     * On connect, takes the service from the binder, refreshes the UI, and starts blinking when
     * the service is paused on this playlist. A service with no playlist or an empty one receives
     * this playlist. A service holding the same playlist replaces this screen's copy, so both
     * share its object and current index. A different non-empty playlist is left alone. Pending
     * auto-play then runs once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = ((ServiceBinder) service);
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An empty service playlist counts the same as none, so this screen's playlist
                    // is handed over.
                    if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter is switched to the shared instance, so the rows show the
                            // service's current index.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    // As in refreshPlaylistView, playback starts only when the service is stopped, or
                    // is paused on a different playlist.
                    boolean isAudioPlaylist  = (playlist.isSameAs(audioService.getPlaylist()));
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (! isAudioPlaylist));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
        // Only the bound flag is cleared here; audioService keeps referring to the instance
        // obtained when the service connected.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private CacheRequest cacheRequest;
    /**
     * On connect, selects audio_cache.dat as the cache service's current file and queues a merge
     * with this screen's CACHE_FILENAME. A disconnect clears the bound flag and the cache request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = ((ServiceBinder)service);
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge(CACHE_FILENAME);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean isPhoneAvailable(){
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(resId);
    }
    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Hands the item, the playlist folder and the sound type to SetRingtoneService. The checks run
     * in order: external storage mounted, playlist present, valid row, not a live stream, and, for
     * the ringtone type only, a phone present. The first check that fails shows its own toast
     * instead.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneAvailable = isPhoneAvailable();
                        if ((isPhoneAvailable) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The row requested by the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * precedence over autoPlayPending, and both are cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver        audioServiceReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Registers with the local broadcast manager only, so only broadcasts sent inside this app
     * reach the receiver. The DEFAULT category in the filter lets broadcasts that carry that
     * category still match.
     */
    private void registerAudioServiceReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
        filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(ACTION_POSITION_CHANGED);
        filter.addAction(ACTION_TRACK_CHANGED);
        filter.addAction(ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }
    private void registerPlaylistManagerReceiver() {
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        filter.addAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addAction(BROADCAST_ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }
    private void registerSetRingtoneReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_RINGTONE_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }
    /**
     * Binds to AudioService with an ACTION_START intent unless a binding exists or is already
     * requested. Each receiver is registered only if it is not registered yet. The playback UI is
     * then refreshed from any service reference already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start, so the preference can change while the screen is in the
        // background.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((! audioBound) && (! bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            registerAudioServiceReceiver();
        }
        if (setRingtoneReceiver == null) {
            registerSetRingtoneReceiver();
        }
        if (playlistManagerReceiver == null) {
            registerPlaylistManagerReceiver();
        }
        updatePlaybackUi();
    }

    /**
     * Does nothing unless the service holds this playlist. With a track, the title is written only
     * when the cached title view was dropped, the clock shows the position, and polling starts
     * after 1000 ms while playing; with no track the clock reads 0:00. The play/pause buttons then
     * follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Polling is posted on the time view, so it starts only once that view has
                        // been looked up by an earlier setTimeText call.
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }
    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds, and unregisters the three receivers. It then stops blinking and polling and
     * drops the cached title view and seek bar, so they are looked up afresh on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Radio77130_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a binding that is live and also one that was only requested. Both flags are
        // cleared so the next onStart binds again.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Clearing trackTitleView also makes updatePlaybackUi write the title again after the next
        // bind.
        trackTitleView = null;
        seekBar        = null;
        stopRefreshAnimation();
    }

    /**
     * File names for this screen's cache merge and its playlist. PLAYLIST_FILENAME is sent to the
     * manager on load, expand and save, and to createLoadIntent for download-then-play.
     */
    private static final String CACHE_FILENAME = "Radio77130_cache.dat";
    private static final String PLAYLIST_FILENAME = "Radio77130_playlist.json";
    /**
     * Actions started on the playlist manager service, and below them the broadcasts it sends back
     * to PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.ERROR";
    /**
     * Extras for the play and cache intents. The PlaylistManager extras below describe the files,
     * resource arrays and save options sent to the manager.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_TITLE = "com.gardario.Music70s.radio.extra.TITLE";
    private final static String EXTRA_FROM_URI = "com.gardario.Music70s.radio.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.gardario.Music70s.radio.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    /**
     * Actions and extras used with SetRingtoneService and its result broadcasts.
     */
    private final static String ACTION_RINGTONE_SET = "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET";
    private final static String ACTION_RINGTONE_ERROR = "com.gardario.Music70s.radio.SetRingtoneService.ERROR";
    private final static String RINGTONE_EXTRA_AUDIO_ITEM = "com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM";
    private final static String RINGTONE_EXTRA_AUDIO_FOLDER = "com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER";
    private final static String RINGTONE_EXTRA_RINGTONE_TYPE = "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE";
    private final static String ACTION_CACHE_DOWNLOAD = "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD";
    private final static String ACTION_CACHE_DELETE = "com.gardario.Music70s.radio.AudioCache.action.DELETE";
    /**
     * Actions for the audio and cache services and the playback broadcasts that
     * AudioServiceReceiver filters for, with their extras.
     */
    private final static String ACTION_PLAY = "com.gardario.Music70s.radio.audio.action.PLAY";
    private final static String ACTION_START = "com.gardario.Music70s.radio.audio.action.START";
    private final static String ACTION_STATE_CHANGED = "com.gardario.Music70s.radio.broadcast.STATE_CHANGED";
    private final static String ACTION_POSITION_CHANGED = "com.gardario.Music70s.radio.broadcast.POSITION_CHANGED";
    private final static String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String ACTION_TRACK_CHANGED = "com.gardario.Music70s.radio.broadcast.TRACK_CHANGED";
    private final static String ACTION_ERROR = "com.gardario.Music70s.radio.broadcast.ERROR";
    private final static String EXTRA_STATE = "com.gardario.Music70s.radio.extra.STATE";
    private final static String EXTRA_TRACK_INDEX = "com.gardario.Music70s.radio.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.gardario.Music70s.radio.extra.PLAYER_TYPE";
    private final static String EXTRA_SEEK_POSITION = "com.gardario.Music70s.radio.extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE = "com.gardario.Music70s.radio.extra.ERROR_MESSAGE";

	/**
	 * Hands a newly received playlist to the service while keeping the service's place in it.
	 * Callers assign the playlist field first, so playlist is newPlaylist itself here. When the
	 * service's playlist does not match it, the new one is attached only if isSameAs accepts it;
	 * otherwise the method returns and the service keeps its playlist. The new playlist takes the
	 * service's playback state. Without a service playlist, it is attached as it is.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		if (audioService != null) {
			if (newPlaylist != null) {
				Playlist theCurrentPlaylist = audioService.getPlaylist();
				if (theCurrentPlaylist != null) {
				    Playlist.prepare();
					if (! theCurrentPlaylist.matches(playlist)) {
						if (! theCurrentPlaylist.isSameAs(newPlaylist)) {
							return;
						}
						// The service's index is kept when it still points at the service's
						// current item. Otherwise the new list is searched for that item, first by
						// item and then by uri. For example, with the current item now at row 6 of
						// the new list, row 6 becomes current. An index that is not valid in the
						// new list leaves its current row unchanged.
						int index = theCurrentPlaylist.getCurrentIndex();
						if ((index == -1) || (! AudioItem.areSame(theCurrentPlaylist.getItem(index), audioService.getCurrentItem()))) {
							AudioItem item = audioService.getCurrentItem();
							index = -1;
							if (item != null) {
								index = newPlaylist.indexOf(item);
								if (index == -1) {
									index = newPlaylist.indexOfUri(item.uri);
								}
							}
						}
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					newPlaylist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
			}
		}
	}
}
