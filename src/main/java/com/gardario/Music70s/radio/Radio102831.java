/*
 * Shows one radio playlist in a list with play, pause and stop controls, and mirrors the state of
 * a bound AudioService on screen. The playlist is built straight from resource arrays, or, when
 * those arrays make it expandable, loaded and expanded by the Radio102831_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the player
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * receivers and the progress loop live only between those two calls. Row context menus lead either
 * to setting a ringtone, notification or alarm sound (a write-settings step, then a storage
 * permission step, then SetRingtoneService) or to a track-info fetch shown first in a progress
 * dialog and then in an info dialog.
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
 * The activity is its own PlaylistAdapter row-click and context-menu listener and the click
 * listener of the play, pause and stop buttons. Row taps arrive in onItemClick, long-press menus
 * in onCreateItemContextMenu and onContextItemSelected, and button taps in onClick.
 */
public class Radio102831 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Set only by onToolbarSwatchReady when it gets a real swatch (not -1). It becomes the
     * background of the music control bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in playerConnection. It stays null until the first connection and is
     * nulled again in onDestroy, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private Radio102831.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private Radio102831.SetRingtoneReceiver setRingtoneReceiver;
    private Radio102831.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. doInBackground checks isCancelled on every loop step, so a
     * cancel stops the scan early.
     */
    private Radio102831.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and then reused. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. showTrackInfo resets it to 0 for a new track, and
     * onSaveInstanceState captures it so onPrepareDialog can scroll back after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by populateTrackInfo or restored from the saved bundle.
     * onPrepareDialog shows a section only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. Context menu group 6 sets it before showDialog(3), and
     * onPrepareDialog reads it. It is saved under "GettingTrackInfo", so a fetch cut off by
     * recreation starts again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. Cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * The uri of the last live stream whose Shoutcast query gave no metadata. hasNewBadHtml
     * compares against it so that stream is not queried again. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them. It gates loading in
     * onCreate and onRestart and saving in onStop, and survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation not opened from a notification. The first of
     * onServiceConnected or refreshPlaylistView that has both playlist and service starts track 0
     * and clears it, so the other does not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu. It is null before the menu exists and when
     * needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner is wanted. startRefreshAnimation sets it when the menu
     * item does not exist yet, and onCreateOptionsMenu then replays the spin. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. It is set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is meant to be visible. The dialog's OK and cancel clear
     * it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest pendingDialogTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from StationNames.getDefaultIndex. Share falls back to "listening
     * to" this station name when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * -1 means no permission request is pending; the same holds for permissionTrackIndex.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colour kept until applyThemeColors assigns one from the theme or the toolbar
     * swatch. secondaryColor starts equal to it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection callback runs. onStop unbinds when either is true, so a bind still in progress is
     * also released, and onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags start false and gate both the context-menu entries and the matching
     * handlers in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the row "share" entry and its handler. showShareAction separately decides whether the
     * toolbar share action is kept.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the pause blink: the runnable shows the time view when this is true and hides it
     * otherwise, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Dialog work from showTrackInfo and onPrepareDialog is posted here instead of run inline, so
     * it happens after the current callback has returned.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh creation.
     * -1 means nothing to start. It takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects to AudioService. On connect it settles which Playlist object the activity and the
     * service share, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service object, so the activity calls
            // it directly instead of sending intents for reads.
            Radio102831.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio102831.this.serviceBound = true;
            // Runs before the playlist is adopted below, so it updates the screen only when the
            // service already holds a playlist that isSameAs this one.
            Radio102831.this.updateNowPlaying();
            // A service left paused on this playlist while the activity was away gets the blinking
            // time display back.
            if (Radio102831.this.audioService != null && Radio102831.this.isPlayingThisPlaylist()
                    && Radio102831.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio102831.this.startBlinking();
            }
            // Adoption rule: if the service holds a non-empty playlist that isSameAs ours, the
            // activity switches to the service's object so index and modes are shared. If the
            // service has no playlist or an empty one, it is given ours. A non-empty, different
            // service playlist is left untouched.
            if (Radio102831.this.playlist != null && Radio102831.this.audioService != null) {
                Playlist servicePlaylist = Radio102831.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio102831.this.playlist.isSameAs(servicePlaylist)) {
                        Radio102831.this.playlist = servicePlaylist;
                        // Every place in this activity that hands a playlist to the service also
                        // writes the value 3 into playerType.
                        Radio102831.this.audioService.playerType = 3;
                        Radio102831.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio102831.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio102831.this.audioService.setPlaylist(Radio102831.this.playlist);
                    Radio102831.this.audioService.playerType = 3;
                    Radio102831.this.audioService.setAutoPlay(false);
                }
                // Computed after adoption, so it is true whenever the service now holds this
                // playlist.
                boolean wasPlaying = Radio102831.this.isPlayingThisPlaylist();
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // If it is paused on this playlist, the user's paused track is kept. Example:
                // autoPlayTrack 5 with the service stopped calls playTrack(5); with the service
                // paused on this playlist, nothing starts.
                if (Radio102831.this.autoPlayTrack >= 0) {
                    if (Radio102831.this.audioService.isStopped()
                            || Radio102831.this.audioService.isPaused() && !wasPlaying) {
                        Radio102831.this.playTrack(Radio102831.this.autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so a later reconnect
                    // does not start it again.
                    Radio102831.this.autoPlayTrack = -1;
                    Radio102831.this.autoPlayOnStart = false;
                    // Returning here keeps autoPlayOnStart from also starting track 0.
                    return;
                }
                if (Radio102831.this.autoPlayOnStart) {
                    if (Radio102831.this.audioService.isStopped()
                            || Radio102831.this.audioService.isPaused() && !wasPlaying) {
                        Radio102831.this.playTrack(0);
                    }
                    Radio102831.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            Radio102831.this.serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache. On connect it points the service at "audio_cache.dat" and
     * queues a merge of this screen's own "Radio102831_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio102831.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio102831.this.cacheBound = true;
            Radio102831.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio102831.this.audioCacheService.queueMerge("Radio102831_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio102831.this.cacheBound = false;
            // A pending cache dialog request has no service left to answer it, so it is dropped.
            Radio102831.this.pendingDialogTask = null;
        }
    };
    // Toggles the time display on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio102831.this.timeCurrentView != null) {
                int visibility;
                if (Radio102831.this.blinkVisible) {
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the view's space,
                    // so the controls do not shift while the time blinks.
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                Radio102831.this.timeCurrentView.setVisibility(visibility);
                Radio102831.this.blinkVisible = !Radio102831.this.blinkVisible;
            }
        }
    });
    /**
     * Repeating progress refresh. It reposts itself every 1000 ms only while the service reports
     * playing, so a pause or stop ends the loop. onStop removes it from both views it may be
     * posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio102831.this.audioService != null) {
                if (Radio102831.this.seekBar != null) {
                    int pos = Radio102831.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows "0:00".
                    if (pos != -1) {
                        Radio102831.this.seekBar.setProgress(pos);
                        Radio102831.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio102831.this.seekBar.setProgress(pos);
                        Radio102831.this.setTimeText("0:00");
                    }
                    if (Radio102831.this.audioService.isPlaying()) {
                        // With a seek bar present the loop is posted on it, otherwise on the time
                        // view. onStop removes the callback from both, so either choice is cleaned
                        // up.
                        Radio102831.this.seekBar.postDelayed(Radio102831.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int pos = Radio102831.this.audioService.getPosition();
                if (pos != -1) {
                    Radio102831.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    Radio102831.this.setTimeText("0:00");
                }
                if (Radio102831.this.audioService.isPlaying()) {
                    Radio102831.this.timeCurrentView.postDelayed(Radio102831.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a row. For example, title "Song", artist "Band", no album and year
     * "1977" give "Song (Band, 1977)". Remote items add a space and their uri. With no title, the
     * uri alone is used. A null item, or one with neither title nor uri, gives an empty text. Any
     * other result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // Parts follow the order artist, album, year, joined by ", ". For example, title
                // "Song" with album "Hits" and year "1975" but no artist gives "Song (Hits,
                // 1975)"; with only an artist "Band" it gives "Song (Band)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items append their uri so the person receiving the share can open the
                // stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(com.gardario.Music70s.radio.R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound from a list row. requestCode 1, 2 or 3 selects ringtone,
     * notification sound or alarm. trackIndex carries the list position from the context menu
     * and reaches setRingtoneOrSound as its position. Both values are stored, so the rationale
     * dialog and onRequestPermissionsResult can finish the job. They return to -1 once the request
     * is settled.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Once storage access is granted, the sound is set at once below without any dialog.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first. The positive button goes on to
            // the system request. The negative button, any other button, or a cancel
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.gardario.Music70s.radio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio102831.this.permissionRequestCode = -1;
                                Radio102831.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio102831.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio102831.this.permissionRequestCode);
                                return;
                            default:
                                Radio102831.this.permissionRequestCode = -1;
                                Radio102831.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio102831.this.permissionRequestCode = -1;
                        Radio102831.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale due, the system dialog is shown at once. Its answer comes to
            // onRequestPermissionsResult with the same request code, and that method reads the
            // stored permissionTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes other than 1, 2 or 3 do nothing here but still clear the pending pair below.
        switch (requestCode) {
            case 1:
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load "Radio102831_playlist.json" if it is no older than
     * maxAgeMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio102831.PlaylistManager.action.LOAD", null, this,
                Radio102831_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio102831_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Called from a fetch listener with the result. Clearing pendingTask and pendingTrack first
     * means a later cancel of the progress dialog finds no task and leaves things as they are.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog (3) is discarded, the trackInfo fields
                    // are filled, and only then is dialog 2 shown, because showDialog runs
                    // onPrepareDialog, which reads those fields.
                    Radio102831.this.removeDialog(3);
                    Radio102831.this.populateTrackInfo(item, metadata);
                    Radio102831.this.trackInfoScrollY = 0;
                    Radio102831.this.showingTrackInfo = true;
                    Radio102831.this.showDialog(2);
                    Radio102831.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's (often the same object) and
     * stores it under PLAYLIST_MODE, which getPlaylistMode reads first. Menu callers pass null
     * text to stay silent; onClick passes text to get a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by writing its playlist's field, and
     * the mode is also stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void populateTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by identity, so the empty marker from a failed or
        // skipped query takes the plain branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // The title gets the current song after a blank line. For example, item title "Radio
            // X" and song "Hit" give "Radio X", a line break, an empty line, then "Hit". An empty
            // song title leaves just "Radio X".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines: online or offline (online when status is non-zero), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? com.gardario.Music70s.radio.R.string.metadata_status_online
                    : com.gardario.Music70s.radio.R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(com.gardario.Music70s.radio.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(this.getString(com.gardario.Music70s.radio.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(this.getString(com.gardario.Music70s.radio.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(this.getString(com.gardario.Music70s.radio.R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked, so those sections of the info dialog stay
        // hidden for every track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to the cancel
        // listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updateControlsVisibility(boolean playing) {
        // Pause is shown only when the service is playing this very playlist. In every other case
        // play is shown, so exactly one of the two buttons is visible once both are found.
        boolean showPauseButton = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            // Buttons are looked up lazily, because the controls come from a ViewStub that may not
            // have been inflated.
            this.playButton = (ImageButton) this.findViewById(com.gardario.Music70s.radio.R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.gardario.Music70s.radio.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFile(String fileName) {
        // True only when the cache service is bound, the name is non-empty, and a file exists at
        // the path the service maps the name to.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Returns true if the uri differs from the last one that answered with bad HTML.
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step when the app may not change system settings. Accepting opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues to the storage step with the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(com.gardario.Music70s.radio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio102831.this.permissionRequestCode = -1;
                        Radio102831.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        Radio102831.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio102831.this.permissionRequestCode = -1;
                        Radio102831.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio102831.this.permissionRequestCode = -1;
                Radio102831.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Hands currentPlaylist to the service while keeping the playing track. If the service holds a
     * different playlist (not matching this.playlist and not isSameAs currentPlaylist), it returns
     * without touching the service.
     */
    private void syncPlaylist(Playlist currentPlaylist) {
        if (this.audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in currentPlaylist,
                    // first as an item and then by uri. Example: service index 4 points to another
                    // track, and the current item is found at 7, so index 7 is used.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = currentPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1 (track not found) leaves currentPlaylist's index as it was.
                    if (currentPlaylist.isValidIndex(position)) {
                        currentPlaylist.setCurrentIndex(position);
                    }
                }
                // The playing, paused or stopped state travels with the list, so the adapter can
                // mark the row.
                currentPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(currentPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a quick repeat replaces its text instead of queueing another toast.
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

    private void applyThemeColors(int accentColor) {
        // -1 means "derive from the toolbar theme". If that theme attribute is missing,
        // primaryColor keeps its earlier value.
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = accentColor;
            }
        } else {
            this.primaryColor = accentColor;
        }
        // secondaryColor falls back to the primary colour, then takes the theme accent, with the
        // primary colour passed as that lookup's default. Only primaryColor is applied to the
        // views below.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        ImageView playView = (ImageView) this.findViewById(com.gardario.Music70s.radio.R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(com.gardario.Music70s.radio.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(com.gardario.Music70s.radio.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) this.findViewById(com.gardario.Music70s.radio.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) this.findViewById(com.gardario.Music70s.radio.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones only, a phone. The first failure shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneOrSound(int position, int ringToneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.gardario.Music70s.radio.R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhone() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.gardario.Music70s.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(com.gardario.Music70s.radio.R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String currentTime) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(com.gardario.Music70s.radio.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Moves the playlist cursor first, even when the adapter has no item there and nothing plays.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play intent starts the service so playback outlives the binding. When the
            // activity is not yet bound, the same intent also binds it, and onServiceConnected
            // refreshes the screen.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the cached title view makes updateNowPlaying write the new track's title,
            // since it only sets the title when this view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so the text survives in statusText even if the view does
        // not exist yet.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.gardario.Music70s.radio.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Types other than alarm, ringtone
     * and notification throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = com.gardario.Music70s.radio.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = com.gardario.Music70s.radio.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = com.gardario.Music70s.radio.R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. An empty
     * playlist carrying name, shuffle mode, repeat OFF and owner class is set as the manager's
     * current one, and the resource ids of files, titles, descriptions and types ride in the
     * intent. SAVE_AFTER_EXPANDING makes the manager also write the json, and the result returns
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio102831.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio102831_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.name = "Radio102831/radio_playlist_60";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = this.getPlaylistMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.ownerClassName = this.getClass().getName();
        Radio102831_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio102831_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio102831_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio102831_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio102831_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio102831_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as row-click and context-menu
        // listener; later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    com.gardario.Music70s.radio.R.layout.audio_list_row_radio102831));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Jumps back to the row saved by saveListState, so a reload does not reset the scroll.
        this.restoreListScroll();
        // Same autoplay rule as onServiceConnected. It runs only once both playlist and service
        // exist, so with no service yet the flags stay set for the connection callback.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean wasPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !wasPlaying) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean wasPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !wasPlaying) {
                    this.playTrack(0);
                }
            }
            // Also cleared after an explicit autoPlayTrack, so track 0 is not started afterwards.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * One preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name wins; Enum.valueOf throws if the stored text is not a ShuffleMode name.
     * Without one it takes the playlist's mode, then the service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        // getPreferences is private to this activity class, so "listIndex" does not clash with
        // other screens.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1 (no fully visible row, as with an empty
            // list) is stored as 0.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // The playback state and current index are saved next to the scroll position.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            // Forced visible because the blinker may stop during its hidden phase.
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Only checks that the service holds a playlist isSameAs this one; the service may still
        // be stopped or paused.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings check does not exist, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.gardario.Music70s.radio.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE says the device
        // cannot ring.
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner. Without the menu yet,
        // spinPending records the wish so onCreateOptionsMenu can start it later.
        boolean spinPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinPending = false;
        } else {
            spinPending = true;
        }
        this.refreshSpinning = spinPending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void updateNowPlaying() {
        // Does nothing unless the service holds this playlist, so another screen's playback does
        // not show here.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is written only when the view reference was reset (by playTrack,
                // onStop or a first run), so a broadcast title is not overwritten on each refresh.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                this.setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Starts the one-second progress loop; it stops itself when playback stops.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updateControlsVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
     * startService. The answer comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio102831.PlaylistManager.action.SAVE", null, this,
                Radio102831_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio102831_playlist.json");
        Radio102831_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (no row) are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        // The analytics name and title are computed and their values discarded.
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.gardario.Music70s.radio.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, since setRingtoneOrSound refuses ringtones
            // elsewhere.
            if (this.canSetRingtone && this.isPhone()) {
                menu.add(1, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.gardario.Music70s.radio.R.string.Radio102831_activity_title);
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
        // The parent class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(com.gardario.Music70s.radio.R.array.activity_000_classes);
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
        // 50 is the request code used by requestWriteSettingsPermission. If the app may now write
        // settings and a code and row are pending, the flow moves on to the storage step;
        // otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.gardario.Music70s.radio.R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service before starting, so pressing play on
                    // this screen always plays this screen's list, from its current row or from
                    // row 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == com.gardario.Music70s.radio.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == com.gardario.Music70s.radio.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == com.gardario.Music70s.radio.R.id.prev) {
                    // When the service plays this list, previous goes through the service.
                    // Otherwise only the local cursor moves and the list is redrawn, with no
                    // playback.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.gardario.Music70s.radio.R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.gardario.Music70s.radio.R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                    // mode.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == com.gardario.Music70s.radio.R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                    // or a null mode counts as OFF.
                    Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(com.gardario.Music70s.radio.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(com.gardario.Music70s.radio.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                    this.getString(com.gardario.Music70s.radio.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu. -1 means an item without
        // a row, which goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        Intent intent;
        switch (menuItem.getGroupId()) {
            // Sound groups 1 to 3 need two grants: the write-settings step first when it is
            // missing, and the storage step after that. Each step carries the group as request
            // code and the row as track index.
            case 1:
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                intent = null;
                if (this.canShare) {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            // An item whose text comes out empty is shared as "listening to" the
                            // station name instead.
                            String shareText = text.length() == 0
                                    ? this.getString(com.gardario.Music70s.radio.R.string.listening_to,
                                    StationNames.getName(this, this.appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        // Remembering the row before showDialog(3) matters, because
                        // onPrepareDialog for dialog 3 picks the fetcher from pendingTrack and
                        // closes the dialog if it is null.
                        this.pendingTrack = item;
                        this.showDialog(3);
                    }
                }
                break;
            // Download then play. A play intent for this row, with the playlist id, the manager
            // prefix, the title and a PendingIntent that reloads the playlist json, is wrapped in
            // a PendingIntent and handed over with the download. The fallback intent shows it is
            // used as the autoplay intent after the download.
            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so the play
                        // and load intents do not replace each other or earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio102831_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio102831_PlaylistManager.createLoadIntent(this, "Radio102831_playlist.json");
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queue a download without autoplay, directly on the bound service or with
                        // a DOWNLOAD intent when it is not bound.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with none, nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(position);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the playlist the service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Resets the saved progress of the row to 0. If it is the track now playing,
                // playback stops first. The list is redrawn only when something was changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if (item != null) {
                        // Deletes the cached file, directly or via a DELETE intent when the cache
                        // service is not bound.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above reports true, even when a guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onStart needs it to register the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.gardario.Music70s.radio.R.string.Radio102831_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(com.gardario.Music70s.radio.R.id.music_controls);
        if (stub != null) {
            // The radio control bar comes from a ViewStub, so its buttons exist only after this
            // inflation; later lookups are all lazy for that reason.
            stub.setLayoutResource(com.gardario.Music70s.radio.R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.gardario.Music70s.radio.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.gardario.Music70s.radio.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(com.gardario.Music70s.radio.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(com.gardario.Music70s.radio.R.id.recycler);
        // Rows never change the list's own size, so the RecyclerView can skip relayout when items
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // The info dialog being open, or a fetch being in progress, makes gettingTrackInfo
            // true. The playlist is then loaded with a 0 ms age limit instead of one day.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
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
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The autoplay row is honoured only on a fresh launch, so rotating does not restart
            // playback.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is started here.
        if (!Radio102831_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.gardario.Music70s.radio.R.array.Radio102831_track_types,
                    com.gardario.Music70s.radio.R.array.Radio102831_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the age limit for the saved json.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built in place from the four resource arrays
                // and shown at once, with no service round trip.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.name = "Radio102831/radio_playlist_60";
                Playlist.PlaylistExpander tracks = exp.addTracks(this, com.gardario.Music70s.radio.R.array.Radio102831_track_files,
                        com.gardario.Music70s.radio.R.array.Radio102831_track_titles,
                        com.gardario.Music70s.radio.R.array.Radio102831_track_descriptions,
                        com.gardario.Music70s.radio.R.array.Radio102831_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation the expandable flags come from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        com.gardario.Music70s.radio.R.array.Radio102831_track_types,
                        com.gardario.Music70s.radio.R.array.Radio102831_track_files);
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Radio102831_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colours from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // Dialog 2 is created once and kept by the activity; onPrepareDialog refills it
                // before each show.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.gardario.Music70s.radio.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.gardario.Music70s.radio.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
                        Radio102831.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio102831.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.gardario.Music70s.radio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog,
                        // so the next request builds it again. When showTrackInfo has already
                        // cleared pendingTask, nothing is done.
                        if (Radio102831.this.pendingTask != null) {
                            Radio102831.this.pendingTask.cancel(true);
                            Radio102831.this.pendingTask = null;
                            Radio102831.this.pendingTrack = null;
                            Radio102831.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(com.gardario.Music70s.radio.R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(com.gardario.Music70s.radio.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.gardario.Music70s.radio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.gardario.Music70s.radio.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.gardario.Music70s.radio.R.id.refresh);
            // Replays a spin requested before the menu existed.
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.gardario.Music70s.radio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its listener does not show dialogs for a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.gardario.Music70s.radio.R.id.goto_current_track:
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.gardario.Music70s.radio.R.id.refresh:
                // The scroll row is saved before the rebuild, and refreshPlaylistView restores it
                // afterwards.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.gardario.Music70s.radio.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.share: {
                String text = "";
                // With a loaded track, the share text is "listening to" the service's now-playing
                // text, unless that text is the no_track string, followed by the uri for remote
                // items. For example, text "Song" on a remote item gives the wrapped "Song", a
                // space, and its uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(com.gardario.Music70s.radio.R.string.no_track))) {
                        text = this.getString(com.gardario.Music70s.radio.R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(com.gardario.Music70s.radio.R.string.listening_to,
                        StationNames.getName(this, this.appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.gardario.Music70s.radio.R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices report false, so the superclass also receives the item.
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores scroll and playback state before the screen may be killed.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // The dialog is filled only while it is meant to be open and its view exists. Each of
            // the five sections has a heading, a divider line and a text, all shown together when
            // the text is non-empty and hidden with GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(com.gardario.Music70s.radio.R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // an immediate scrollTo could be clamped against the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio102831.this.trackInfoScrollY);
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
        } else if (dialogId == 3) {
            // Dialog 3 starts the fetch for pendingTrack. Live streams use a Shoutcast query,
            // assets an asset file reader, and everything else a stream reader by uri. Each path
            // ends in showTrackInfo.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream recorded in lastBadHtml skips the network and shows the station
                    // title alone.
                    if (this.hasNewBadHtml(item.uri)) {
                        this.pendingTrack = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                if (metadata == null) {
                                    // A failed query (null) marks this uri, so the next request
                                    // for it skips the network query.
                                    Radio102831.this.lastBadHtml = item.uri;
                                    metadata = TrackMetadata.empty();
                                }
                                Radio102831.this.showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrack = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        Radio102831.this.showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.pendingTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder plus the uri. For example, folder
                        // "music" and uri "a.mp3" give "music/a.mp3", and an empty or missing
                        // folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        // Removing the dialog is posted, because it is still being prepared in
                        // this call.
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio102831.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read by StreamInfoTask
                // from its uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is closed on the next loop turn.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio102831.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the codes sent by requestRingtonePermission. Only the first grant
        // result is checked, since one permission is asked for. The row comes from the stored
        // permissionTrackIndex, not from the callback.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every answer, including a denial, so a stale row is never reused.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another screen, an expandable list is refreshed: if the manager's last result
        // was EXPANDED, expansion runs again; if it was SAVED, the saved json is loaded, up to a
        // day old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio102831_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the stored field is kept and the key is left out.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start so a changed preference takes effect.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type tell it which player this binding is for.
            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so one start never registers twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio102831.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio102831.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio102831.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // When the service is already bound, this brings the screen up to date right away;
        // otherwise onServiceConnected does it.
        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not busy saving or
        // expanding, so two writes to the json do not overlap.
        if (this.playlistExpandable && !Radio102831_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding before the receivers and loops stop means no callback reaches the activity
        // while it is stopped.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // onServiceConnected starts the blinker again if playback is still paused.
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (this.timeCurrentView != null) {
            // The progress loop may sit on either view, so it is removed from both.
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Views are dropped so the next start looks them up again, which also lets
        // updateNowPlaying rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears refreshSpinning, so no spin is replayed later; a running expansion restarts
        // the spinner from onCreate's isExpanding check after recreation.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch colour; the accent is still applied through applyThemeColors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(com.gardario.Music70s.radio.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.gardario.Music70s.radio.R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resume is false when there is no service, or when the service holds a different
                // playlist; a service without a playlist counts as resumable. Example: service on
                // this playlist gives true, on another gives false.
                boolean resume = true;
                if (Radio102831.this.audioService == null || Radio102831.this.audioService.getPlaylist() != null
                        && !Radio102831.this.audioService.getPlaylist().isSameAs(Radio102831.this.playlist)) {
                    resume = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio102831.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio102831_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio102831.this.playlist = loadedPlaylist;
                    // A loaded list always gets repeat OFF and the stored shuffle mode, not the
                    // values from the saved json.
                    Radio102831.this.playlist.repeatMode = repeatMode;
                    Radio102831.this.playlist.shuffleMode = shuffleMode;
                    // Sync first so the service keeps its current track, then refresh the list and
                    // save again with the merged state.
                    Radio102831.this.syncPlaylist(Radio102831.this.playlist);
                    Radio102831.this.refreshPlaylistView();
                    Radio102831.this.savePlaylist();
                    if (resume) {
                        Radio102831.this.audioService.setPlaylist(Radio102831.this.playlist);
                        Radio102831.this.audioService.playerType = 3;
                    }
                    Radio102831.this.updateNowPlaying();
                    if (Radio102831.this.audioService != null && Radio102831.this.isPlayingThisPlaylist()
                            && Radio102831.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio102831.this.startBlinking();
                    }
                }
                return;
            }
            // No saved playlist (missing or too old) falls back to expanding from the resource
            // arrays.
            if ("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio102831.this.expandPlaylist();
                return;
            }
            if ("com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resume = true;
                if (Radio102831.this.audioService == null || Radio102831.this.audioService.getPlaylist() != null
                        && !Radio102831.this.audioService.getPlaylist().isSameAs(Radio102831.this.playlist)) {
                    resume = false;
                }
                // Same adoption as PLAYLIST_LOADED but with no save, because the expansion was
                // asked to save itself.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio102831.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio102831_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio102831.this.playlist = loadedPlaylist;
                    Radio102831.this.playlist.repeatMode = repeatMode;
                    Radio102831.this.playlist.shuffleMode = shuffleMode;
                    Radio102831.this.syncPlaylist(Radio102831.this.playlist);
                    Radio102831.this.refreshPlaylistView();
                    if (resume) {
                        Radio102831.this.audioService.setPlaylist(Radio102831.this.playlist);
                        Radio102831.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                Radio102831.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR only the ERROR_EXPANDING status is acted
            // on, by stopping the spinner. PlaylistStatus.valueOf throws on an unknown status
            // name.
            if (!"com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardario.Music70s.radio.Radio102831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio102831.this.stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so this screen shows only
            // its own playback.
            if (!Radio102831.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls react before sound starts.
                    case Preparing:
                        if (Radio102831.this.audioService != null) {
                            Radio102831.this.setTrackTitle(Radio102831.this.audioService.getNowPlayingText());
                        }
                        Radio102831.this.updateControlsVisibility(true);
                        Radio102831.this.stopBlinking();
                        if (Radio102831.this.seekBar != null) {
                            Radio102831.this.seekBar.setProgress(0);
                        }
                        Radio102831.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio102831.this.resetSeekBar();
                        Radio102831.this.updateControlsVisibility(false);
                        Radio102831.this.stopBlinking();
                        // A stop blanks the title unless it already reads no_track, so that
                        // message stays visible.
                        if (Radio102831.this.statusText != null
                                && !Radio102831.this.statusText.equals(Radio102831.this.getString(com.gardario.Music70s.radio.R.string.no_track))) {
                            Radio102831.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio102831.this.updateNowPlaying();
                        Radio102831.this.updateControlsVisibility(true);
                        Radio102831.this.stopBlinking();
                        break;
                    // Paused shows play and starts the blink; Playing and Preparing stop it.
                    case Paused:
                        Radio102831.this.updateControlsVisibility(false);
                        Radio102831.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = Radio102831.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio102831.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    Radio102831.this.seekBar.setProgress(position);
                    Radio102831.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                Radio102831.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A non-empty text arriving while the
                // service is stopped is blanked, unless the title already reads no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio102831.this.audioService != null
                            && Radio102831.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio102831.this.statusText != null
                            && !Radio102831.this.statusText.equals(Radio102831.this.getString(com.gardario.Music70s.radio.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio102831.this.getString(com.gardario.Music70s.radio.R.string.no_track);
                }
                Radio102831.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED has no effect here; ERROR shows its message in the title when one is
            // given.
            if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio102831.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries for this playlist in line with files on disk, the
     * network and the service. owner must be set before execute. It returns whether any entry
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio102831 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                // cacheUsable is NetworkState.isWifi(). Flagged entries keep their flag only when
                // it is true and the file exists.
                boolean cacheUsable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean isServicePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() stands in for
                    // the current item.
                    AudioItem currentItem = isServicePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // Per track, when the service exists: a flagged entry loses its flag if
                    // unusable; an unflagged DOWNLOADED entry is flagged when usable and reset to
                    // NONE otherwise; QUEUED entries are queued again when downloads are allowed;
                    // PLAYING or STREAMING entries that are not the service's current track become
                    // STOPPED.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (this.owner.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(cacheUsable && this.owner.isCachedFile(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state. This runs even for tracks not yet registered in
                            // the cache.
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        // A stopped service leaves the current track's cache state
                                        // as it is.
                                        continue;
                                    }
                                    service = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run, because no track
                    // can be current.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.owner.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (cacheUsable && this.owner.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // list still exists.
            if (!this.isCancelled() && changedResult && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
