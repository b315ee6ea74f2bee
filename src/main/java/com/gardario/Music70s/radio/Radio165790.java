/*
 * Runs a radio playlist screen. It shows the tracks in a RecyclerView and drives a bound
 * AudioService through play, pause, stop, previous and next intents, and keeps its buttons, title,
 * elapsed time and list rows in step with the service's local broadcasts. The shared Playlist
 * object is either built straight from resource arrays or comes from Radio165790_PlaylistManager
 * through a static holder, with load, expand and save results reported as broadcasts to
 * PlaylistManagerReceiver; before a play request it is pushed into the service with setPlaylist.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. Track info takes the path context menu, pendingItem, progress dialog 3, onPrepareDialog's
 * metadata task, showTrackInfo, then dialog 2 filled from the trackInfo fields.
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

import com.gardario.Music70s.radio.AudioService.PlaybackState;
import com.gardario.Music70s.radio.Playlist.RepeatMode;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio165790 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of the activity; isParentReachable asks it whether the
     * parent screen is reachable under the "material" theme name.
     */
    private static final AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Item whose track info is being fetched. The track-info context entry sets it before
     * showDialog(DIALOG_GETTING_TRACK_INFO), onPrepareDialog reads it to start the fetch, and
     * showTrackInfo, the progress dialog's cancel and onDestroy clear it. It is saved as
     * "GettingTrackInfo", so a recreation in the middle of a fetch reopens the progress dialog and
     * fetches again.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose status fetch gave null or TrackMetadata.empty(). While a
     * stream's URI equals it, dialog 3 skips the network fetch and shows the info with empty
     * metadata at once; it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the stop handling compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Builds the share and now-playing text. For title "Song", artist "A", no album and year
     * "1975", the text is "Song (A, 1975)". A stream item then gets its file appended after a
     * space. With no title, the file alone is used. A non-empty result is passed through the
     * listening_to format; a null item, or one with neither title nor file, gives an empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; a title "Song" with none of them stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    title = s + ")";
                }
                // Remote items get their URI appended after a space, so a share of a stream names
                // both the track and where to hear it; the length check guards the space even
                // though the title is non-empty at this point.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // With no title the URI alone is used, and the remote check above does not apply,
                // so the URI is not doubled.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to format is applied only to a non-empty text, so callers can test for ""
        // to fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll view. It stays null until dialog 2 has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it only while the
     * dialog is showing, onCreate restores it, onPrepareDialog reapplies it with a posted
     * scrollTo, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; a null or empty value hides that field's heading, line and text
     * views. showTrackInfo writes all of them, and they are saved in instance state so a rotated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Fetch currently running for pendingItem, or null. It is cancelled when the progress dialog
     * is cancelled and in onDestroy so its listener does not show a dialog afterwards.
     */
    TrackInfoTask metadataTask;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onPrepareDialog fills
     * dialog 2 only while it is set, and onCreate uses it to load the saved playlist with a max
     * age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private static final String EVENT_CATEGORY = "Radio";

    private static String getEventName() {
        // Gives "radio_event", the lower-cased category with a suffix.
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Second step of the set-as-sound chain, after write-settings access. The code and track index
     * are stored first because onRequestPermissionsResult receives only the request code; the
     * trackType argument carries the playlist position chosen in the context menu. Without storage
     * permission the system request is made, after a confirm dialog when the platform asks for a
     * rationale; with it, setRingtone runs at once.
     */
    private void requestRingtonePermission(final int requestCode, final int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used because the dialog callback runs later;
                                // choosing Cancel reaches the default branch and clears both
                                // pending values.
                                ActivityCompat.requestPermissions(Radio165790.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which reads pendingTrackType for
            // the index.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Permission already held: request codes 1, 2 and 3 map to the ringtone, notification and
        // alarm types of RingtoneManager.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_FOR_RINGTONE:
                setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_SOUND:
                setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_FOR_ALARM_SOUND:
                setRingtone(trackType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing both values stops onActivityResult from replaying a request that has already
        // run.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * "Radio165790_playlist.json", the same file loadPlaylist reads and expandPlaylist saves to.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165790.PlaylistManager.action.SAVE", null, this, Radio165790_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165790_playlist.json");
        // The playlist travels through the manager's static holder, not the intent, so it is set
        // before startService hands the service the request.
        Radio165790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Receives a fetch result and shows it in dialog 2. metadataTask and pendingItem are cleared
     * at once, so a recreation after this point does not start the fetch again. The dialog work is
     * posted to the activity's handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        Handler handler;
        metadataTask = null;
        pendingItem = null;
        handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, rather than dismissing it, means the next
                    // request builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String text;
                    // TrackMetadata.empty() is compared by reference, so the shared empty result,
                    // like null, takes the no-metadata branch. With metadata the title becomes the
                    // item title, two line separators and the song title when there is one.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // Five status lines: online or offline from a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    // Artist, album and year are set empty so values from an earlier dialog are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = text;
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields set above into
                    // the views, so they must be set before this call.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * These flags are only read in this class; with these initial values the ringtone,
     * notification and alarm entries are not added to the context menu and their groups do
     * nothing, while sharing is offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Keeps the share action in the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareItem = true;
    /**
     * These three codes are also the context menu group ids of the matching entries, and both
     * permission callbacks switch on them.
     */
    private static final int PERMISSION_REQUEST_CODE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_FOR_ALARM_SOUND = 3;
    /**
     * Ids of the managed dialogs: the filled track info dialog and the indeterminate progress
     * dialog shown while fetching.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code and playlist position kept across the permission screens; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Request code for the system screen that grants write-settings access; onActivityResult
     * matches it.
     */
    private static final int ACTIVITY_REQUEST_CODE_FOR_GET_PERMISSION = 50;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set when the player connection comes up. serviceBound is true after a connection, and
     * serviceBindPending from a bindService call until onStop, so onStart binds only once.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Bound cache service or null. When it is null, the download-and-play, queue-download and
     * delete entries start AudioCacheService with intents instead, and CacheSyncTask returns
     * without changes.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRequest cacheListener;
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; it carries the dialog work
     * of the fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Links the activity to AudioService. After updating the controls it reconciles playlists: if
     * the service already holds a non-empty playlist that isSameAs this one, the activity adopts
     * the service's object; if the service has none or an empty one, it gets this playlist; a
     * different non-empty service playlist is left alone. Then any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef; later checks test audioService for
            // null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // When the service is paused on this playlist, the blinker is started here as soon as
            // the connection exists.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes both sides share one current index and
                    // state, and the adapter is pointed at it so the rows show that state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over the plain auto-play flag. Both
                // flags are cleared so auto-play fires once. As in refreshList, it starts only
                // when the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another playlist gives true and is taken over,
                // while one paused on this playlist gives false, so the user's paused track is
                // kept.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The return skips the plain auto-play flag below, so only the requested track
                    // plays.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last reference, and serviceBindPending stays set until
            // onStop, so onStart does not bind again in between.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is taken from the binder's serviceRef, like the player.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before the merge is queued, so the merge of
            // "Radio165790_cache.dat" goes into "audio_cache.dat".
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio165790_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its reference; only cacheBound and the listener are cleared.
            cacheListener = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                TextView view;
                int visibility;
                // Each tick applies timeVisible and then inverts it, so successive ticks alternate
                // visible and invisible; the stop paths set the view visible afterwards because
                // the last tick may have hidden it.
                if (timeVisible) {
                    view = timeView;
                    visibility = View.VISIBLE;
                } else {
                    view = timeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        // Uses the audio_main layout; onCreate then inflates the radio controls into its ViewStub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper for the "material"
        // theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // The activity is a top-level list, not a detail screen.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics type is the "Radio" category.
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165790_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Local broadcast manager for this process; every receiver here is registered with it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the player's local broadcasts. Every one is ignored unless the service's playlist
     * isSameAs this screen's, so playback started from another playlist does not change these
     * controls. State changes update buttons, time, blinker and rows; position changes update the
     * bar and time; text changes and errors update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant.
                PlaybackState newState = PlaybackState.valueOf(state);
                switch (newState) {
                    // While preparing, the title comes from the service and the pause button shows
                    // before audio starts; the time and bar restart at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            // 0 is View.VISIBLE, so the time is left visible when the blinker
                            // stops.
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updateControls reschedules the progress updater for the new playback.
                        updateControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused playback shows the play button and starts flashing the elapsed
                        // time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets progressBar to null, so the bar is looked up again here
                        // before it is reset.
                        progressBar = progressBar != null ? progressBar : (SeekBar) Radio165790.this.findViewById(R.id.seekbar);
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A title other than no_track is blanked when playback stops; a null or
                        // no_track title is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the rows show the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is formatted by TimeFormatter; without a bar only the time
                // text is updated.
                if (progressBar != null) {
                    int currentSeekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentSeekPosition);
                    setTimeText(TimeFormatter.format(currentSeekPosition));
                    return;
                }
                int currentSeekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(currentSeekPosition));
                return;
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked when the title shows something else, matching the Stopped
                // branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                // A null message leaves the current title untouched.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each receiver is non-null only between onStart and onStop, which is what stops a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles playlist manager results. A load or expand result replaces the playlist field with
     * the manager's current playlist, forces repeat OFF, applies the stored shuffle mode, syncs it
     * with the service and redraws the list. A missing load leads to an expansion, and an
     * expansion error stops the refresh spinner; saved notices are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist savedPlaylist;
            String action = intent.getAction();
            boolean hadListener = false;
            if ("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hadListener is worked out against the old playlist field, before it is replaced:
                // it is true when the service has no playlist or plays this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hadListener = true;
                }
                RepeatMode currentRepeatMode = RepeatMode.OFF;
                ShuffleMode currentShuffleMode = getPlaylistMode();
                // The result is read from the manager's static holder, not from intent extras; a
                // null holder leaves the screen unchanged.
                savedPlaylist = Radio165790_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // The loaded playlist, with the reset repeat mode and the stored shuffle mode,
                    // is written back at once.
                    savePlaylist();
                    if (hadListener) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    // After a reload the paused-time flashing is restarted if the service is
                    // paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, the list is rebuilt by
                // expanding the resource arrays.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hadListener = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                savedPlaylist = Radio165790_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    // Unlike a load there is no savePlaylist here; expandPlaylist asks the manager
                    // to save after expanding.
                    refreshList();
                    if (hadListener) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the holder held no playlist.
                stopRefreshSpinner();
            } else if (!"com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String name = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                    if (name != null) {
                        // The STATUS extra must name a PlaylistStatus constant; only
                        // ERROR_EXPANDING has an effect.
                        switch (Enum.valueOf(PlaylistStatus.class, name)) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                break;
                            default:
                                break;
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
            boolean ringtoneSet = "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                boolean isError = "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Matches the given playlist's current index and state with what the audio service is playing
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is tested against the playlist field, not newPlaylist. When they match,
                // only the playback state is copied below; otherwise a service playlist that is
                // not isSameAs newPlaylist makes the method return without pushing anything.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the current item is looked up in newPlaylist, first as an item and
                    // then by URI; for example a current item found at position 2 gives index 2,
                    // and none gives -1.
                    int currentPositionInService = servicePlaylist.getCurrentIndex();
                    if (currentPositionInService == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPositionInService), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentPositionInService = newPlaylist.indexOf(currentServiceItem);
                            if (currentPositionInService == -1) {
                                currentPositionInService = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            currentPositionInService = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentPositionInService)) {
                        newPlaylist.setCurrentIndex(currentPositionInService);
                    }
                }
                // The rows read the playlist's playbackState, so the service's state is copied
                // onto it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which hands it newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The activity does not set a custom window color.
        return false;
    }

    /**
     * Replaced by applyThemeColor, which onCreate calls; the initial value stays only when no
     * color is given and the toolbar_theme attribute resolves to 0.
     */
    private int themeColor = -536870913;
    private int toolbarColor;
    /**
     * -1 until onCreate picks StationNames' default; the share paths use it to name the station
     * when an item gives no text.
     */
    int stationIndex = -1;
    private int tintColor = -536870913;

    /**
     * A vibrantColor of -1 means no swatch color, and the controls keep their background;
     * titleTextColor is forwarded, where -1 makes applyThemeColor resolve the color from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    /**
     * Colors the playback controls. A color of -1 takes the primary color of the toolbar theme;
     * any other value is used as given.
     */
    private void applyThemeColor(int color) {
        int resId;
        if (color == -1) {
            resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            themeColor = color;
        }
        tintColor = themeColor;
        // The accent color of the toolbar theme, given themeColor as well, becomes the tint when
        // the attribute resolves.
        resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            // SRC_IN paints the filter color over the icon's opaque pixels, so the icon keeps its
            // shape and takes the theme color.
            imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts SetRingtoneService for one playlist item; the trackType of the permission flow
     * arrives here as index.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony when the type is ringtone. The last toast is reached only when
        // storage is not mounted, because every other branch returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index gives a null item and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the sound type go to the service,
                        // which does the copy and registration away from the activity.
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the screen. Controls are inflated and wired, state is restored from the bundle,
     * auto-play is decided from the launch intent, and the playlist is either requested from the
     * manager, left to a load already running, or built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        boolean fromNotification;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio165790_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and sends its clicks to onClick.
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
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field for restoreListPosition and savePlaylistState.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog makes the load below use a max age of 0.
            trackInfoPending = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A requested track is read only on a fresh launch; a recreated activity gets -1, so
            // rotating does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from a notification gives false, so the current playback is left
        // alone; a plain fresh launch gives true, and the first track plays once the service is
        // reachable and is stopped or paused on another playlist.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is loading or expanding no new request is sent; a fresh launch still
        // works out whether the playlist is expandable so the refresh entry is offered.
        if (Radio165790_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Radio165790_track_types, R.array.Radio165790_track_files);
                playlistExpandable = isExpandable;
                refreshNeeded = isExpandable;
            }
            if (Radio165790_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable playlist is loaded from the saved file with a maximum age of 86400000
            // milliseconds, one day; the result comes back as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165790_track_types, R.array.Radio165790_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Otherwise the playlist is built here from the resource arrays with the fixed
                // name, an automatic source, the stored shuffle mode and repeat off, and shown at
                // once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio165790/radio_playlist_65";
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Radio165790_track_files, R.array.Radio165790_track_titles, R.array.Radio165790_track_descriptions, R.array.Radio165790_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the controls take the primary color of the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding only when neither bound nor pending avoids a second binding after
        // onServiceDisconnected or a bind started by playTrack.
        if (!(serviceBound || serviceBindPending)) {
            serviceBindPending = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // does the rest.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null; onStop clears the
        // fields so the next onStart registers them again.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Shows the current playback when the service reference survives from an earlier
        // connection.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio165790_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled; its loop checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds after a connection or while a bind is pending. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBindPending) {
            // Unbinds after a connection or while a bind is pending; both flags are cleared so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        if (blinker != null) {
            blinker.stop();
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        if (timeView != null) {
            // The progress updater may have been posted on either view, so it is removed from
            // both.
            timeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        // Clearing titleView makes the next updateControls rewrite the title from the service;
        // progressBar is found again on a Stopped broadcast.
        titleView = null;
        progressBar = null;
        // Also clears progressWhenReady, so a new menu does not restart the spinner.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its listener from showing a dialog for this activity after it
        // is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the playlist's state and index are written to the activity's
        // preferences each time the screen pauses.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Only expandable playlists react. An EXPANDED status expands again, and a SAVED status
     * reloads the saved file with the one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165790_PlaylistManager.getStatus(this);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, then restores the scroll position. Pending auto-play runs here under the same
     * rules as in onServiceConnected; without a service the flags are kept for the connection
     * callback.
     */
    private void refreshList() {
        boolean samePlaylist;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the item click and the context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165790));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track wins; autoPlayPending is cleared after the branch, so the
                // plain auto-play does not follow.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A single Toast is reused, so a new message replaces the previous text; null or empty
     * messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily and cached.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Refreshes the title, time and buttons, but only while the service plays this playlist. The
     * title is read from the service only when titleView is null, which happens after creation,
     * onStop or playTrack. While playing, the progress updater is scheduled 1000 ms ahead on the
     * time view.
     */
    private void updateControls() {
        int position;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                // A position of -1 is shown as "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing this playlist; otherwise play is shown, so another
        // screen's playback leaves the play button visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the set-as-sound chain on devices that need write-settings access. After
     * confirmation it opens the system screen for this package with
     * ACTIVITY_REQUEST_CODE_FOR_GET_PERMISSION; onActivityResult then continues with the storage
     * permission. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.gardario.Music70s.radio")), ACTIVITY_REQUEST_CODE_FOR_GET_PERMISSION);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the title survives in the saved
        // state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the toolbar menu. Share is shown as an action with an icon when showShareItem holds.
     * The refresh entry is kept only when refreshNeeded, and refreshItem then lets the spinner
     * expand its action view; a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The item id is the playlist position and the group picks the action: 1 to 3 set a sound, 4
     * shares, 6 shows track info, 11 downloads then plays, 12 queues a download, 13 cancels one,
     * 14 and 15 play, 16 pauses, 17 stops, 18 stops and resets the cached progress, 19 deletes the
     * cached file. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                boolean eventFired = false;
                Intent intent;
                switch (groupId) {
                    case 1:
                        if (canSetRingtone) {
                            // Without write-settings access the chain starts at the system
                            // settings screen; with it, it goes straight to the storage
                            // permission.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        if (canShare) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = getNowPlayingText(audioItem);
                                    if (shareText.length() == 0) {
                                        // An item with neither title nor URI falls back to the
                                        // station name, so the share text is never empty.
                                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    case 11:
                        // download the track and start playing it once it is cached
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // so the play intent and the playlist load intent stay distinct.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The play intent carries the playlist id, the manager's action
                                // prefix and a pending load intent for the saved playlist file.
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165790_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio165790_PlaylistManager.createLoadIntent(this, "Radio165790_playlist.json");
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service gets the download directly; otherwise
                                    // AudioCacheService is started with the URI, autoplay on and
                                    // the pending play intent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, service);
                                        eventFired = true;
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                    eventFired = true;
                                    break;
                                }
                                // Reached only when PendingIntent.getService gave null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Without a bound cache service the download is requested by
                                // intent with autoplay off.
                                if (cacheService == null) {
                                    intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(index);
                        eventFired = true;
                        break;
                    case 16:
                        // Pause is sent only when the row is the service's current track of this
                        // playlist; other rows are ignored.
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // On the current track playback stops and the cached progress is reset
                            // to 0; on other rows only the progress is reset, which needs the
                            // cache service. The rows are redrawn only when something changed.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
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
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCached(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (eventFired) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                // Track info: the item is remembered and the progress dialog shown;
                // onPrepareDialog starts the fetch.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // A handled group returns true even when its checks did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu, using the position as item id and the action as group id. Track info is
     * offered only for a non-null item; the ringtone entry also needs telephony.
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
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with access granted and a request pending, the
        // storage step runs; without access both pending values are cleared.
        if (requestCode == ACTIVITY_REQUEST_CODE_FOR_GET_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and the stored pendingTrackType gives the
        // playlist position. Other codes go to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access needs no runtime grant, so this is true.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileAvailable(String filename) {
        // True only when the cache service is bound and the file exists at the path it reports for
        // the name.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    private boolean hasNewBadHtml(String url) {
        // True for any non-null URL other than the last stream whose fetch failed.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isPlayingCurrentPlaylist() {
        // The service must exist and hold a playlist that isSameAs this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Dialog 2 is built with a freshly inflated trackInfoView, and OK or cancel clears
     * showingTrackInfo so a recreation does not reopen it. Dialog 3 is an indeterminate progress
     * dialog; cancelling it cancels the fetch and removes the dialog so the next request builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is done when no fetch is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. Live streams are
     * fetched only when their URL is not the last failure, assets are read from an opened file
     * descriptor, and other items by URI; each path ends in showTrackInfo, except a failed asset
     * open.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Dialog 2 is filled only while showingTrackInfo is set.
                if (showingTrackInfo) {
                    View hidden;
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows track_has_no_title.
                            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                                textView.setText(getString(R.string.track_has_no_title));
                            } else {
                                textView.setText(trackInfoTitle);
                            }
                        }
                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each field follows the same rule: an empty value hides its heading, line
                        // and text; a value shows all three.
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (artistHeading != null) {
                                hidden = artistHeading;
                                hidden.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                hidden = artistLine;
                                hidden.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        } else {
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
                        }
                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (albumHeading != null) {
                                hidden = albumHeading;
                                hidden.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                hidden = albumLine;
                                hidden.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        } else {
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
                        }
                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (yearHeading != null) {
                                hidden = yearHeading;
                                hidden.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                hidden = yearLine;
                                hidden.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        } else {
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
                        }
                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (shoutcastHeading != null) {
                                hidden = shoutcastHeading;
                                hidden.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                hidden = shoutcastLine;
                                hidden.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        } else {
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
                        }
                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // With no description the method returns here, and the saved scroll offset
                        // is not reapplied.
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (descriptionHeading != null) {
                                hidden = descriptionHeading;
                                hidden.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                hidden = descriptionLine;
                                hidden.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                                return;
                            }
                            return;
                        }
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
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case DIALOG_GETTING_TRACK_INFO: {
                // A final local is used so the listener keeps this item even if pendingItem
                // changes.
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        // A URL that failed before gets the empty result at once, and no request
                        // is made.
                        boolean newUrl = hasNewBadHtml(pending.uri);
                        if (newUrl) {
                            this.pendingItem = pending;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // A null or empty() result records the URL, and lastBadHtml is
                                    // kept in instance state, so reopening the info for the same
                                    // stream skips the fetch.
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        // remember the stream whose status page could not be read
                                        lastBadHtml = pending.uri;
                                    }
                                    showTrackInfo(pending, metadata);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[] { pending.uri });
                        } else {
                            // TrackMetadata.empty() gives the dialog the title and description
                            // only.
                            showTrackInfo(pending, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = pending;
                        TrackInfoTask.Listener task = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(pending, metadata);
                            }
                        };
                        if (pending.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(task);
                            this.metadataTask = assetTask;
                            try {
                                String file = pending.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A null or empty folder uses the file name alone; folder "audio"
                                // and file "a.mp3" give "audio/a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed open clears the fetch state and removes the progress
                                // dialog, so no info dialog follows.
                                this.metadataTask = null;
                                this.pendingItem = null;
                                Handler handler = this.handler;
                                if (handler != null) {
                                    // Removal is posted so it runs after the current showDialog
                                    // call has finished.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(task);
                            this.metadataTask = fileTask;
                            fileTask.execute(new String[]{pending.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state, the title text and the menu flags. pendingItem is written only
     * when set, so a restore without the key gives null and no new fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio165790 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is changed and false is
            // returned.
            if (currentPlaylist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return changed;
            }
            // Wi-Fi state decides whether cached files keep their flags; isDownloadAllowed decides
            // whether queued downloads are sent again.
            boolean wifi = NetworkState.isWifi();
            boolean connected = NetworkState.isDownloadAllowed();
            AudioItem current;
            boolean same;
            boolean skip;
            if (activity.audioService != null) {
                String file;
                same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (same) {
                    current = activity.audioService.getCurrentItem();
                } else {
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    current = AudioItem.empty();
                }
                int numOfItems = activity.playlist.size();
                changed = false;
                // The loop stops early once the task is cancelled, as onStop does.
                for (int index = 0; index < numOfItems && !isCancelled(); index++) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {
                        file = audioItem.uri;
                        boolean isItem = audioItem.isSameAs(current);
                        if (activity.cacheService.isRegistered(file)) {
                            CacheItem cacheItem = activity.cacheService.getItem(file);
                            // A flagged item loses its flag unless on Wi-Fi with its cached file
                            // present. A downloaded, unflagged item is flagged under those
                            // conditions, and otherwise reset to NONE.
                            if (cacheItem.flagged) {
                                skip = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!skip) {
                                    activity.cacheService.setFlagged(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                skip = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (skip) {
                                    activity.cacheService.setFlagged(file, true);
                                } else {
                                    activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are sent again only when downloading is allowed and
                            // the item is downloadable and not a live stream.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A row marked playing or streaming that is not the service's
                                // current item is set to STOPPED.
                                if (!same || !isItem) {
                                    activity.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // player; a current item that is neither playing nor paused is skipped by
                        // the continue and does not set changed.
                        if (same && isItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a player only the flag and downloaded-state pass runs.
                int numOfItems = activity.playlist.size();
                changed = false;
                for (int index = 0; index < numOfItems && !isCancelled(); index++) {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem != null) {
                        String file = audioItem.uri;
                        if (activity.cacheService.isRegistered(file)) {
                            boolean addFlag;
                            boolean keepFlag;
                            CacheItem cacheItem = activity.cacheService.getItem(file);
                            if (cacheItem.flagged) {
                                keepFlag = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!keepFlag) {
                                    activity.cacheService.setFlagged(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                addFlag = wifi && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (addFlag) {
                                    activity.cacheService.setFlagged(file, true);
                                } else {
                                    activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refresh menu item, set only when the menu keeps it; null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Spinner requested before the menu existed; saved in state so a recreated menu starts it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry is kept; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Current playlist, shared with the service through setPlaylist and replaced by load and
     * expand results.
     */
    private Playlist playlist;

    /**
     * Chooses the manager path over the built-in list; it also gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Track index requested by the launch intent, or -1; it is used once and reset.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private Toast toast = null;

    private boolean configChanging;

    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    private int rotation = -1;
    private SeekBar progressBar;

    /**
     * Updates the bar and time from the service's position and posts itself again 1000 ms later
     * while playing, on the bar when there is one and otherwise on the time view; it stops
     * reposting once playback is not playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (progressBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the bar as it is, while the text shows
                        // "0:00".
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes index current and asks the service to play it. The playlist index changes even when
     * nothing is sent; a play intent needs an adapter item at index and a service reference.
     * titleView is cleared so the next updateControls reads the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not bound, the same intent is used to bind and the connection callback
            // refreshes the controls.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The empty playlist built
     * here carries the name, source, stored shuffle mode, repeat OFF and owner class through the
     * static holder, and the array ids go as extras. The manager saves to the shared file after
     * expanding and answers with PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165790_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio165790/radio_playlist_65";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio165790_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165790_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165790_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165790_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165790_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165790_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapses the spinner and drops any spinner still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // A missing "listIndex" scrolls to position 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state name and current index are stored with the list
                        // position when there is a playlist.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles toolbar actions. Refresh saves the list position and re-expands the playlist; the
     * repeat entries need a playlist; share builds text from the service, then the playlist, then
     * the station name; stop sends the service's stop action. The shuffle entries return false, so
     * the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        ShuffleMode currentShuffleMode;
        RepeatMode currentRepeatMode;
        String title;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    currentRepeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(currentRepeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    currentRepeatMode = RepeatMode.OFF;
                    setRepeatMode(currentRepeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    currentRepeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(currentRepeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // Example: a now-playing text "Song" gives listening_to applied to "Song", and
                    // a remote current item then adds its URI after a space; the no_track text
                    // adds nothing.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item is formatted by
                    // getNowPlayingText.
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                currentShuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(currentShuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                currentShuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(currentShuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is consulted only when the action was not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control buttons. Play pushes this playlist into the service and plays its
     * current index, or 0 with no playlist, even when the service was playing another playlist.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * this playlist's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles from the stored mode, not from the playlist's own field.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and the service's playlist and stores it as
     * "PLAYLIST_MODE", which getPlaylistMode reads when playlists are built or loaded. The toast
     * is shown only for a non-empty text.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences shared by the shuffle and repeat settings, separate from the activity's own
        // preferences used for the list position.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name must match a ShuffleMode constant; with none stored the playlist's mode is
        // used, then the service's, then SEQUENTIAL.
        ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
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
     * Applies the mode to the service and this playlist and stores it as "REPEAT_MODE"; playlists
     * loaded or expanded in this class get RepeatMode.OFF rather than the stored value.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the confirm listener, which tells them apart by the which argument;
        // back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is in milliseconds, 0 being the
     * value used while track info is pending. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165790.PlaylistManager.action.LOAD", null, this, Radio165790_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165790_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

}
