/*
 * Shows a station playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play, pause, stop, title and elapsed-time views in step with the service's local
 * broadcasts. The playlist is either built at once from the track resource arrays or requested
 * from Radio77099_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field
 * and push it to the service. onStart binds the service and registers three receivers; onStop
 * unbinds, unregisters them and saves an expandable playlist. Context-menu entries set device
 * sounds after settings and storage permission steps, share a track or open a track-info dialog
 * filled by a background task.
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
 * Acts as the row click listener and the row context-menu listener for PlaylistAdapter, so a tap
 * starts playback at that row and a long press builds its menu here. The menu item id carries the
 * row position into onContextItemSelected.
 */
public class Radio77099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Held statically and shared by all instances; isParentReachable asks it whether the parent
     * screen is reachable under the "material" key.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Background colour last received in onToolbarSwatchReady, painted onto the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and written back into the title view by onCreate after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected drops serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null the context-menu cache actions fall back to starting AudioCacheService
     * with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it so it stops touching the list
     * once the screen is no longer visible.
     */
    private Radio77099.CacheRefreshTask cacheRefreshTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved while the dialog shows and re-applied
     * by a posted scrollTo; resetTrackInfoScroll sets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 displays; fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each optional section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running; set before dialog 3 is shown and saved as the
     * GettingTrackInfo parcel, so a recreated activity still counts as restoring track info.
     * Cleared when the result arrives, the lookup is cancelled or it fails to start.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup came back without metadata; shouldFetchInfo then
     * skips the network query for that URI and the dialog shows the item title alone. Written from
     * a posted runnable and read when dialog 3 is prepared.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays make the playlist expandable by Radio77099_PlaylistManager; it
     * decides whether onRestart reloads and onStop saves through that service.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks for track 0 to start once both playlist and service are available; true only on a fresh
     * launch not opened from a notification, and cleared by whichever of onServiceConnected or
     * refreshPlaylistAdapter handles it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh action once refreshItem is found; saved across
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it. It is set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show content; onPrepareDialog fills the views only when this is
     * set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheItemInfo;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station used for the fallback share text; -1 until onCreate picks the default from
     * StationNames.
     */
    int stationIndex = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and row kept across the settings and
     * permission round trips; -1 means nothing is pending, and onActivityResult continues only
     * when both values are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackPreference = PlayerType.STREAM;
    /**
     * Single reused Toast, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * Current tint of the play, pause, stop, title and time views, replaced by applyControlTint
     * from the theme or the toolbar swatch.
     */
    private int controlTint = -536870913;
    private int secondaryControlTint = -536870913;
    /**
     * serviceBound follows the audio connection, while bindingService marks that a bind call has
     * been made. onStart binds only when both are false, playTrackAt binds when serviceBound is
     * false, and onStop unbinds if either is true.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Switches for the context-menu entries: ringtone, notification and alarm entries are added
     * only when their flag is true, and share is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinker: the next tick makes the time view visible when true and invisible when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so it posts to the main looper; used to run
     * dialog changes that come from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to auto-play from the AutoPlayTrack extra on a fresh launch, -1 for none; it takes
     * priority over autoPlayPending, and handling it clears both.
     */
    private int autoPlayIndex = -1;
    /**
     * Links the screen to AudioService: on connect it copies the service state into the views,
     * reconciles which playlist object both sides use and carries out any pending auto-play
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder; any other binder type fails
            // this cast.
            Radio77099.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio77099.this.serviceBound = true;
            Radio77099.hasProgressDisplay();
            // Refreshes title, elapsed time and buttons now that the service is known; it does
            // nothing unless the service is playing this screen's playlist.
            Radio77099.this.syncPlaybackUi();
            // A service still paused on this playlist gets the blinking time again, which onStop
            // had turned off.
            if (Radio77099.this.audioService != null && Radio77099.this.isPlaybackActive()
                    && Radio77099.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio77099.startBlinking(Radio77099.this);
            }
            // When the service already holds a non-empty playlist identical to this one, the
            // screen adopts the service's object so both share one current index and state;
            // otherwise the service receives this screen's playlist.
            if (Radio77099.this.playlist != null && Radio77099.this.audioService != null) {
                Playlist servicePlaylist = Radio77099.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio77099.this.playlist.isSameAs(servicePlaylist)) {
                        Radio77099.this.playlist = servicePlaylist;
                        Radio77099.this.audioService.playerType = 3;
                        // isCacheEnabled() is constantly false, so setAutoPlay always
                        // receives false from this screen.
                        Radio77099.this.audioService.setAutoPlay(Radio77099.isCacheEnabled());
                        Radio77099.isCacheEnabled();
                        // The adapter is pointed at the adopted object, so the rows read the same
                        // playlist the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio77099.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio77099.this.audioService.setPlaylist(Radio77099.this.playlist);
                    Radio77099.this.audioService.playerType = 3;
                    Radio77099.this.audioService.setAutoPlay(Radio77099.isCacheEnabled());
                }
                Radio77099.isCacheEnabled();
                // An explicit track wins over the generic request. Playback starts only if the
                // service is stopped, or paused on a different playlist; && binds tighter than ||,
                // so a service that is playing anything, or paused on this playlist, is left
                // alone. Example: autoPlayIndex 2 with the service stopped plays row 2.
                if (Radio77099.this.autoPlayIndex >= 0) {
                    boolean same = Radio77099.this.playlist.isSameAs(Radio77099.this.audioService.getPlaylist());
                    if (Radio77099.this.audioService.isStopped() || Radio77099.this.audioService.isPaused() && !same) {
                        Radio77099.this.playTrackAt(Radio77099.this.autoPlayIndex);
                    }
                    // Both flags are cleared and the method returns, so autoPlayPending cannot
                    // start track 0 as well.
                    Radio77099.clearAutoPlayIndex(Radio77099.this);
                    Radio77099.clearAutoPlayPending(Radio77099.this);
                    return;
                }
                // Without a specific row, the same start rule applies to row 0.
                if (Radio77099.this.autoPlayPending) {
                    boolean same = Radio77099.this.playlist.isSameAs(Radio77099.this.audioService.getPlaylist());
                    if (Radio77099.this.audioService.isStopped() || Radio77099.this.audioService.isPaused() && !same) {
                        Radio77099.this.playTrackAt(0);
                    }
                    Radio77099.clearAutoPlayPending(Radio77099.this);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is dropped; audioService keeps its last reference until onDestroy.
            Radio77099.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; cacheBound tracks it and a disconnect also clears
     * cacheItemInfo.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio77099.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio77099.this.cacheBound = true;
            // Selects audio_cache.dat as the current file before queueing Radio77099_cache.dat for
            // a merge, in that order.
            Radio77099.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio77099.this.audioCacheService.queueMerge("Radio77099_cache.dat");
            Radio77099.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77099.this.cacheBound = false;
            // A lost cache connection drops the pending cache request.
            Radio77099.clearCacheRequest(Radio77099.this);
            Radio77099.isCacheEnabled();
        }
    };
    // Toggles the visibility of the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily elsewhere, so ticks that come before that lookup
            // do nothing.
            if (Radio77099.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                // space, so the controls row does not shift while blinking.
                if (Radio77099.this.blinkVisible) {
                    view = Radio77099.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio77099.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio77099.this.blinkVisible = !Radio77099.this.blinkVisible;
            }
        }
    });
    // Refreshes the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio77099.this.audioService != null) {
                // With a seek bar both progress and time text move; without one only the text
                // changes. Either way the runnable reposts itself one second later only while the
                // service is playing, so pausing or stopping ends the loop.
                if (Radio77099.this.seekBar != null) {
                    int position = Radio77099.this.audioService.getPosition();
                    // A position of -1 means none is known; the time then reads 0:00.
                    if (position != -1) {
                        Radio77099.this.seekBar.setProgress(position);
                        Radio77099.this.setTimeText(Radio77099.formatTime(position));
                    } else {
                        Radio77099.this.seekBar.setProgress(position);
                        Radio77099.this.setTimeText("0:00");
                    }
                    if (Radio77099.this.audioService.isPlaying()) {
                        // Posted on the seek bar here but on the time view in the other branch;
                        // onStop removes the callback from both views.
                        Radio77099.this.seekBar.postDelayed(Radio77099.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Radio77099.hasProgressDisplay();
                int position = Radio77099.this.audioService.getPosition();
                if (position != -1) {
                    Radio77099.this.setTimeText(Radio77099.formatTime(position));
                } else {
                    Radio77099.this.setTimeText("0:00");
                }
                if (Radio77099.this.audioService.isPlaying()) {
                    Radio77099.this.timeCurrentView.postDelayed(Radio77099.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Helper that returns null so callers can clear cacheItemInfo inside an expression.
     */
    static CacheRequest clearCacheRequest(Radio77099 radio) {
        radio.cacheItemInfo = null;
        return null;
    }

    // Builds the "listening to" share text: title, optional details in parentheses and, if shareable, the URI.
    // With neither title nor URI the text is empty.
    private String getShareText(AudioItem item) {
        // Example: title T, artist A, no album, year Y gives "T (A, Y)"; album B alone gives "T
        // (B)"; with no details the title stands alone.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts inside the parentheses are joined with ", " in the order artist, album,
                // year, skipping empty ones, so all three give "T (A, B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        String withArtist = text + artist;
                        text = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Remote items add the URI after a space, e.g. "T (A) U"; other items share only
                // the text.
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the URI alone is used, and with neither the result stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // An empty string is returned unwrapped, so callers can detect it and fall back to the
        // station name.
        return s.length() == 0 ? "" : getString(com.gardario.Music70s.radio.R.string.listening_to, s);
    }

    /**
     * Second step for setting a sound, after write-settings access: it stores the pending type and
     * row first because the rationale dialog and the permission result come back later, then
     * either asks for WRITE_EXTERNAL_STORAGE or, if already granted, calls setSound at once.
     */
    private void checkStoragePermissionAndSet(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale shown, the request is made only after the user
            // accepts this dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.gardario.Music70s.radio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Anything except positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Radio77099.clearPendingPermissionType(Radio77099.this);
                                    Radio77099.clearPendingPermissionTrack(Radio77099.this);
                                    return;
                                }
                            // Uses the stored type as the request code, the same value the direct
                            // request below uses.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77099.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio77099.this.pendingPermissionType);
                                return;
                            default:
                                {
                                    Radio77099.clearPendingPermissionType(Radio77099.this);
                                    Radio77099.clearPendingPermissionTrack(Radio77099.this);
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio77099.clearPendingPermissionType(Radio77099.this);
                        Radio77099.clearPendingPermissionTrack(Radio77099.this);
                    }
                });
                return;
            }
            // The menu type doubles as the request code, so onRequestPermissionsResult's cases 1
            // to 3 map back to the sound kind.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        int soundType;
        // Menu type 3 (alarm) becomes sound type 4, the value getRingtoneTypeName accepts for
        // alarms; types 1 and 2 pass through unchanged.
        switch (type) {
            case 1:
                setSound(track, 1);
                break;
            case 2:
                soundType = 2;
                setSound(track, soundType);
                break;
            case 3:
                soundType = 4;
                setSound(track, soundType);
                break;
            default:
                break;
        }
        // Cleared here only on the granted path; the other paths are cleared by the dialog
        // listeners or by the permission result.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks Radio77099_PlaylistManager to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the resource playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.LOAD", null, this,
                Radio77099_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77099_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a lookup: clears the task and pending item right away, then posts the dialog switch
     * to the handler. Posting keeps the view work on the main thread and, for the direct call from
     * onPrepareDialog, removes dialog 3 only after its prepare step has returned.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the fields and showingTrackInfo must be set before
                    // showDialog(2), because onPrepareDialog fills the views from them only when
                    // the flag is true.
                    Radio77099.this.removeDialog(3);
                    Radio77099.fillTrackInfo(Radio77099.this, item, metadata);
                    Radio77099.resetTrackInfoScroll(Radio77099.this);
                    Radio77099.this.showingTrackInfo = true;
                    Radio77099.this.showDialog(2);
                    // A live stream that returned nothing, or only the shared empty instance, has
                    // its URI remembered so the next request for it skips the query.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                            && Radio77099.this.shouldFetchInfo(item.uri)) {
                        Radio77099.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object, then stores it as PLAYLIST_MODE, which getCurrentShuffleMode reads before
     * any playlist. A null or empty message skips the toast, as the options-menu paths do.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist and stores it as REPEAT_MODE;
     * playlists delivered by the manager are given defaultRepeatMode() rather than this stored
     * value.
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
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo() {
    }
    void refreshTrackInfoViews() {
    }
    void prepareTrackInfoDialog() {
    }

    /**
     * Fills the trackInfo fields shown by dialog 2. Artist, album and year are set to empty
     * strings here, so onPrepareDialog hides those sections and only the title, the stream status
     * block and the item description can appear.
     */
    static void fillTrackInfo(Radio77099 radio, AudioItem item, TrackMetadata metadata) {
        String s;
        // This is a reference comparison, so only the instance returned by TrackMetadata.empty()
        // counts as "no metadata". That is the object onPrepareDialog passes when it skips the
        // query.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // The stream's song title, when present, goes under the item title after a blank line:
            // item title, empty line, song title.
            radio.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            // Five lines from the stream metadata: online or offline (any non-zero status counts
            // as online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            s = new StringBuilder()
                    .append(radio.getString(metadata.status != 0 ? com.gardario.Music70s.radio.R.string.metadata_status_online
                    : com.gardario.Music70s.radio.R.string.metadata_status_offline)).append(property)
                    .append(radio.getString(com.gardario.Music70s.radio.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(radio.getString(com.gardario.Music70s.radio.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(radio.getString(com.gardario.Music70s.radio.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(radio.getString(com.gardario.Music70s.radio.R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            radio.trackInfoTitle = item.title;
            s = "";
        }
        radio.trackInfoShoutcast = s;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The description comes from the playlist item whether or not metadata was found.
        radio.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this screen's
     * playlist. Example: the service playing another screen's playlist leaves play visible.
     * Buttons are looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    static boolean isSeekingSupported() {
        return false;
    }

    /**
     * Needs a bound cache service to resolve the path; without one, or with a null or empty name,
     * the file counts as absent.
     */
    static boolean isCachedFilePresent(Radio77099 radio, String fileName) {
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null URIs are never fetched, and the URI that last gave no metadata is skipped.
     */
    private boolean shouldFetchInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First step for setting a sound when the app cannot yet write system settings: stores the
     * pending type and row, asks the user, and on OK opens the system write-settings page for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(com.gardario.Music70s.radio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Radio77099.clearPendingPermissionType(Radio77099.this);
                            Radio77099.clearPendingPermissionTrack(Radio77099.this);
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                            Radio77099.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Radio77099.clearPendingPermissionType(Radio77099.this);
                            Radio77099.clearPendingPermissionTrack(Radio77099.this);
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Radio77099.clearPendingPermissionType(Radio77099.this);
                Radio77099.clearPendingPermissionTrack(Radio77099.this);
            }
        });
    }

    /**
     * Static bridge used by the lookup listeners to reach onTrackInfoReady.
     */
    static void deliverTrackInfo(Radio77099 radio, AudioItem item, TrackMetadata metadata) {
        radio.onTrackInfoReady(item, metadata);
    }

    // Makes the service's playlist match the given one, keeping the service's current track selected.
    static void syncServicePlaylist(Radio77099 radio, Playlist playlist) {
        // Nothing happens without a service or a playlist. When the service holds no playlist it
        // simply receives the given one.
        if (radio.audioService != null && playlist != null) {
            Playlist current = radio.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's playlist already matches ours its index is left alone.
                // Otherwise the update goes ahead only when the service playlist is the same as
                // the new one; the carried index is the service's own, unless that is -1 or points
                // at a different item than the service is playing, in which case the playing item
                // is searched by item, then by URI.
                if (!current.matches(radio.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new playlist is not applied.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, which saveListPosition
                // later stores as playerState.
                playlist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the previous text instead of adding
     * another toast.
     */
    private void showToast(String message) {
        // Null or empty messages are dropped without creating the toast.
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

    static boolean hasProgressDisplay() {
        return true;
    }

    /**
     * Colours the player controls. A color of -1 asks for the toolbar theme's primary colour; if
     * the theme attribute is missing, controlTint keeps its earlier value. The secondary tint is
     * the theme's accent colour, falling back to controlTint.
     */
    private void applyControlTint(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.controlTint = color;
            }
        } else {
            this.controlTint = color;
        }
        secondaryControlTint = this.controlTint;
        int theme = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryControlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.controlTint);
        }
        // Play, pause and stop icons are tinted with SRC_IN, so only the icon shape takes the
        // colour; title and time take it as text colour.
        ImageView playView = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlTint);
        }
        TextView timeView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlTint);
        }
        ImageView stopView = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Every failed precondition shows a long toast and returns. Checks run in
     * order: storage mounted, playlist, valid item, not a stream, telephony for ringtones.
     */
    private void setSound(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused; the message names the sound kind through
                    // getRingtoneTypeName, so type must be 1, 2 or 4 here.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.gardario.Music70s.radio.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone kind (1) needs telephony; notification and alarm sounds
                    // proceed on any device.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, com.gardario.Music70s.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The item, the playlist's folder and the sound type go to SetRingtoneService,
                    // whose RINGTONE_SET and ERROR broadcasts are registered for in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.gardario.Music70s.radio.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is found lazily and cached; onStop does not clear this cached reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Starts a row on the service: sets the index locally, then requires both an adapter item at
     * that row and a service. The playlist is pushed first so TRACK_INDEX refers to it, and
     * auto-play is turned off.
     */
    private void playTrackAt(int index) {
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
            // Dropping the cached title view makes the next syncPlaybackUi look it up again and
            // write the service's now-playing text, since that method sets the title only when
            // this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindingService = true;
                // bindingService is set so onStart does not bind a second time while this
                // connection is pending.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls are refreshed now; otherwise onServiceConnected does
            // it.
            syncPlaybackUi();
        }
    }

    /**
     * statusText is stored even if the view cannot be found, so it can still be saved with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static boolean isCacheEnabled() {
        return false;
    }

    static int clearPendingPermissionType(Radio77099 radio) {
        radio.pendingPermissionType = -1;
        return -1;
    }

    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value, including menu type 3, throws
     * IllegalArgumentException, so callers must pass the sound type, not the menu group.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = com.gardario.Music70s.radio.R.string.ringtone;
                    break;
                case 2:
                    resId = com.gardario.Music70s.radio.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = com.gardario.Music70s.radio.R.string.alarm_sound;
        }
        return getString(resId);
    }

    static int clearPendingPermissionTrack(Radio77099 radio) {
        radio.pendingPermissionTrack = -1;
        return -1;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    static int resetTrackInfoScroll(Radio77099 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it to
     * Radio77099_playlist.json. A template with name, source, stored shuffle mode, repeat OFF and
     * owner class is handed over through setCurrentPlaylist before the service starts. The refresh
     * action spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77099_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio77099/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio77099_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio77099_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio77099_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio77099_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.gardario.Music70s.radio.R.array.Radio77099_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77099_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    static AudioItem clearPendingTrackItem(Radio77099 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use with this activity
     * as click and menu listener, then scrolls to the saved row. If the service is connected it
     * also consumes a pending auto-play request with the same start rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.gardario.Music70s.radio.R.layout.audio_list_row_radio77099));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayIndex);
                }
                // The index is cleared whether or not it played, so it runs at most once;
                // autoPlayPending is cleared below as well.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // No request pending, so there is nothing to clear.
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences(0) file that stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
    }

    static TrackInfoTask clearTrackInfoTask(Radio77099 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Chooses the shuffle mode from the stored PLAYLIST_MODE name, then this playlist, then the
     * service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    /**
     * Scrolls to the stored listIndex, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible, plus the playlist's playback state name and
     * current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes the time view visible after stopping, so a stop during the invisible phase does not
     * leave it hidden.
     */
    static void stopBlinking(Radio77099 radio) {
        if (radio.blinker != null && radio.timeCurrentView != null) {
            radio.blinker.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // True when the audio service is playing from this activity's playlist.
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeroes the seek bar, looked up lazily, and shows 0:00.
     */
    static void resetProgress(Radio77099 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(com.gardario.Music70s.radio.R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    /**
     * Used both to hide the ringtone menu entry and to refuse ringtone requests in setSound.
     */
    private boolean hasTelephony() {
        TelephonyManager systemService = (TelephonyManager) getSystemService("phone");
        // A missing manager counts as having telephony.
        return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action if the menu item exists; otherwise records the request in
     * startProgressWhenActionReady for onCreateOptionsMenu to carry out.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    static void startBlinking(Radio77099 radio) {
        if (radio.blinker != null) {
            radio.blinker.start();
        }
    }

    /**
     * Copies the service state into the controls, but only while the service is on this playlist.
     * The title is written only when the title view is not cached yet, the progress loop starts
     * when the service is playing, and the play and pause buttons follow isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist, then starts the SAVE action
     * for Radio77099_playlist.json; the static hand-off must come before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.SAVE", null, this,
                Radio77099_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77099_playlist.json");
        Radio77099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static int clearAutoPlayIndex(Radio77099 radio) {
        radio.autoPlayIndex = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio77099 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    /**
     * Negative positions are ignored; any other row goes straight to playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share, decoded by onContextItemSelected. Ringtone also needs
     * telephony, and track info needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.gardario.Music70s.radio.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.gardario.Music70s.radio.R.string.Radio77099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.gardario.Music70s.radio.R.array.activity_000_classes);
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

    /**
     * Request code 50 comes from requestWriteSettings. If writing settings is now allowed and both
     * pending values are set, the flow moves on to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicators. Play pushes this playlist to the service and
     * starts its current index; pause and stop send the service's actions; previous and next go to
     * the service, or, when it is not on this playlist, only move the local index and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.gardario.Music70s.radio.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX is the playlist's current index; without a playlist row 0 is
                    // asked for.
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == com.gardario.Music70s.radio.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == com.gardario.Music70s.radio.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == com.gardario.Music70s.radio.R.id.prev) {
                    // isPlaybackActive guarantees audioService is non-null here.
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Without active playback only the selection moves; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.gardario.Music70s.radio.R.id.next) {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                    Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.gardario.Music70s.radio.R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the stored or current mode,
                    // with a toast naming the new state.
                    if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == com.gardario.Music70s.radio.R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF, so the first tap then gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.gardario.Music70s.radio.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.gardario.Music70s.radio.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.gardario.Music70s.radio.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Item id is the row position and group id the action. Group 6 opens the info progress dialog;
     * 1 to 3 go through write-settings and storage permission before setting a sound; 4 shares; 11
     * to 19 handle cache and player actions; other groups and item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean removed = false;
                // Labels steer the exit: break groupSwitch ends the action, break trackStarted
                // jumps to the analytics calls, break startCacheService runs
                // startService(cacheIntent), and a plain break out of the inner switch runs
                // startService(playerIntent). The plain breaks after those two calls leave
                // groupSwitch directly.
                groupSwitch: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = getShareText(selected);
                                    // An empty share text falls back to the listening_to text
                                    // built from the station name.
                                    String shareText = text.length() == 0
                                            ? getString(com.gardario.Music70s.radio.R.string.listening_to,
                                            StationNames.getName(this, stationIndex)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = com.gardario.Music70s.radio.R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        {
                            trackStarted: {
                                Intent cacheIntent;
                                startCacheService: {
                                    Intent playerIntent;
                                    switch (groupId) {
                                        case 11:
                                            if (this.playlist != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                                    // Downloads the item and plays it afterwards: a play
                                                    // intent for AudioService with row, player type,
                                                    // playlist id, manager action prefix, optional title
                                                    // and a PendingIntent that reloads the playlist file
                                                    // is wrapped in a PendingIntent and handed to the
                                                    // cache download. Each PendingIntent gets its own
                                                    // request code from RequestCodes.next().
                                                    int requestCode = RequestCodes.next();
                                                    Playlist itemPlaylist = this.playlist;
                                                    String title = selected.title;
                                                    Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                                            null, this, AudioService.class);
                                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                                                            itemId);
                                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE",
                                                            3);
                                                    if (itemPlaylist != null) {
                                                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
                                                                itemPlaylist.id);
                                                    }
                                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Radio77099_PlaylistManager.getActionPrefix());
                                                    if (title != null && !title.isEmpty()) {
                                                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                                                    }
                                                    Intent loadIntent = Radio77099_PlaylistManager.createLoadIntent(this,
                                                            "Radio77099_playlist.json");
                                                    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent,
                                                            0);
                                                    if (service != null) {
                                                        // A bound cache service takes the download directly;
                                                        // otherwise AudioCacheService is started with a
                                                        // DOWNLOAD intent carrying the same autoplay
                                                        // PendingIntent.
                                                        if (audioCacheService != null) {
                                                            audioCacheService.download(selected.uri, false, true, service);
                                                            break trackStarted;
                                                        }
                                                        Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                                                selected.uri);
                                                        downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                                                true);
                                                        downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                                                service);
                                                        startService(downloadIntent);
                                                        break trackStarted;
                                                    }
                                                    // Reached only when PendingIntent.getService
                                                    // returned null.
                                                    Toast.makeText(this,
                                                            com.gardario.Music70s.radio.R.string.error_unable_to_start_audio_service,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            break groupSwitch;
                                        case 12:
                                            if (this.playlist != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                // Queues a download without autoplay, through the
                                                // bound service or a DOWNLOAD intent.
                                                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                                    if (audioCacheService == null) {
                                                        cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                                                selected.uri);
                                                        cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                                                false);
                                                        break startCacheService;
                                                    }
                                                    audioCacheService.queueDownload(selected.uri);
                                                }
                                            }
                                            break groupSwitch;
                                        case 13:
                                            // Cancelling needs the bound cache service; without it
                                            // nothing happens.
                                            if (this.playlist != null && audioCacheService != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                if (selected != null) {
                                                    audioCacheService.cancelDownload(selected.uri);
                                                }
                                            }
                                            break groupSwitch;
                                        case 14:
                                        case 15:
                                            // Groups 14 and 15 both start the row.
                                            playTrackAt(itemId);
                                            break trackStarted;
                                        case 16:
                                            // Pause and stop act only when the service and
                                            // playlist exist, the service is playing this playlist
                                            // and the row is its current track; auto-play is
                                            // turned off first.
                                            if (audioService != null && this.playlist != null
                                                    && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                                audioService.playerType = 3;
                                                audioService.setAutoPlay(false);
                                                playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                                break;
                                            }
                                            break groupSwitch;
                                        case 17:
                                            if (audioService != null && this.playlist != null
                                                    && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                                audioService.playerType = 3;
                                                audioService.setAutoPlay(false);
                                                playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                                break;
                                            }
                                            break groupSwitch;
                                        case 18:
                                            // Resets the row's stored cache progress to 0,
                                            // stopping playback first when the row is the
                                            // service's current track, then redraws the rows if
                                            // anything was reset.
                                            if (audioService != null && this.playlist != null) {
                                                if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                                    audioService.playerType = 3;
                                                    audioService.setAutoPlay(false);
                                                    audioService.stopPlayback();
                                                    if (audioCacheService != null) {
                                                        audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                                    }
                                                    removed = true;
                                                } else if (audioCacheService != null) {
                                                    audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                                    removed = true;
                                                }
                                                if (removed) {
                                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                            break groupSwitch;
                                        case 19:
                                            if (this.playlist != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                if (selected != null) {
                                                    // Deletes the cached file through the bound service
                                                    // or a DELETE intent.
                                                    if (audioCacheService == null) {
                                                        cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                                                selected.uri);
                                                        break startCacheService;
                                                    }
                                                    audioCacheService.deleteCached(selected.uri);
                                                }
                                            }
                                            break groupSwitch;
                                        default:
                                            return super.onContextItemSelected(item);
                                    }
                                    startService(playerIntent);
                                    break;
                                }
                                startService(cacheIntent);
                                break;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the controls into the ViewStub, wires buttons and list, restores
     * saved dialog and menu state, decides auto-play, then obtains the playlist either
     * asynchronously from the manager or directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.gardario.Music70s.radio.R.string.Radio77099_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.gardario.Music70s.radio.R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of being
            // given a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.gardario.Music70s.radio.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationIndex starts at -1, so a default station is chosen here.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Track info counts as restoring when the dialog was showing or a lookup was pending;
            // that choice decides the playlist max age below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title text is written back into the freshly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play extras are honoured only on a fresh launch with no bundle, so recreation
            // does not restart a track; opening from a notification also suppresses the generic
            // request.
            autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = bundle == null && !fromNotification;
        // If the manager is not already loading or expanding, this screen starts the playlist
        // work; otherwise it waits for that work's broadcast.
        if (!Radio77099_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, com.gardario.Music70s.radio.R.array.Radio77099_track_types,
                    com.gardario.Music70s.radio.R.array.Radio77099_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms (24 hours) normally and 0 while track info is showing or
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four arrays with name,
                // source, stored shuffle mode, repeat OFF and owner class, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio77099/radio_playlist_1";
                Playlist.PlaylistExpander filled = builder.addTracks(this, com.gardario.Music70s.radio.R.array.Radio77099_track_files,
                        com.gardario.Music70s.radio.R.array.Radio77099_track_titles,
                        com.gardario.Music70s.radio.R.array.Radio77099_track_descriptions,
                        com.gardario.Music70s.radio.R.array.Radio77099_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getCurrentShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy, a fresh launch recomputes the expandable flag, and an
            // expansion in progress shows the refresh spinner.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        com.gardario.Music70s.radio.R.array.Radio77099_track_types,
                        com.gardario.Music70s.radio.R.array.Radio77099_track_files);
            }
            if (Radio77099_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 requests the theme colour for the controls; onToolbarSwatchReady may replace it
        // later.
        applyControlTint(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown during a
     * lookup; other ids go to super. Both OK and cancel on dialog 2 clear showingTrackInfo so the
     * dialog is no longer restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated with a null parent because the AlertDialog supplies the container
                // through setView.
                trackInfoView = LayoutInflater.from(this).inflate(com.gardario.Music70s.radio.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.gardario.Music70s.radio.R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio77099.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio77099.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(com.gardario.Music70s.radio.R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling dialog 3 cancels the running task, clears it and the pending
                    // item, and removes the dialog so the next showDialog(3) builds a fresh one;
                    // nothing happens if no task is running.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Radio77099.this.trackInfoTask != null) {
                                Radio77099.this.trackInfoTask.cancel(true);
                                Radio77099.clearTrackInfoTask(Radio77099.this);
                                Radio77099.clearPendingTrackItem(Radio77099.this);
                                Radio77099.this.removeDialog(3);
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
     * Share is kept as an always-shown action when enabled; refresh is kept only when
     * needRefreshAction is set, and a deferred spinner request is carried out now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.gardario.Music70s.radio.R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.gardario.Music70s.radio.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.gardario.Music70s.radio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.gardario.Music70s.radio.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.gardario.Music70s.radio.R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.gardario.Music70s.radio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference; unbinding
     * happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left unhandled fall through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case com.gardario.Music70s.radio.R.id.goto_current_track:
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.gardario.Music70s.radio.R.id.refresh:
                {
                    // The visible row is saved before the playlist is rebuilt, so
                    // refreshPlaylistAdapter can scroll back to it.
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case com.gardario.Music70s.radio.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.share:
                {
                    String s = "";
                    // Share prefers the service's now-playing text unless it is the no_track
                    // placeholder, adds the URI of a remote current item, otherwise uses the
                    // playlist's current item, and finally the station name. Example: text N and
                    // remote URI U give the listening_to text for N, a space, then U.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
                            s = getString(com.gardario.Music70s.radio.R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (s.length() > 0) {
                                s = s + " ";
                            }
                            s = s + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = s.length() == 0
                            ? getString(com.gardario.Music70s.radio.R.string.listening_to,
                            StationNames.getName(this, stationIndex)) : s;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case com.gardario.Music70s.radio.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.gardario.Music70s.radio.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Dialog 2 fills its views from the trackInfo fields while showingTrackInfo is set. Dialog 3
     * starts the lookup that fits the pending item: a stream query for live streams, an asset read
     * for packaged files and a stream-info query by URI for the rest; without a pending item the
     * dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.gardario.Music70s.radio.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_text);
                // Each optional field shows its heading, divider line and text together, or sets
                // all three to GONE when the field is null or empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so the saved offset is applied after the
                        // description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio77099.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so returning here skips nothing.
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
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchInfo(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                Radio77099.deliverTrackInfo(Radio77099.this, item, metadata);
                            }
                        };
                        // The task's result comes back through the listener into deliverTrackInfo.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A URI that failed before goes straight to the empty result, which shows only
                    // the item title and description.
                    onTrackInfoReady(item, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        Radio77099.deliverTrackInfo(Radio77099.this, item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set, e.g. folder f and
                        // URI a gives "f/a".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio77099.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither streams nor assets are queried by URI through
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio77099.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types from checkStoragePermissionAndSet; on a grant, types 1, 2
     * and 3 call setSound with sound types 1, 2 and 4. The pending values are cleared after every
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int track;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    type = 1;
                    setSound(track, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    type = 2;
                    setSound(track, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    type = 4;
                    setSound(track, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, refreshes ads and follows the manager's stored status: EXPANDED
     * re-runs expandPlaylist, SAVED reloads the file with a 24-hour max age, and any other status
     * leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77099_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and the menu flags; the scroll offset is measured only
     * while the dialog shows, otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is done or pending, registers the three local
     * receivers if absent, then syncs the controls, which does nothing until the service has
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds, unregisters the receivers, stops blinking and removes the progress loop from
     * both views it may be posted on.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio77099_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds whenever a bind was made, even if the connection was later lost.
        if (serviceBound || bindingService) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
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
        // The cached title view and seek bar are dropped so the next syncPlaybackUi looks them up
        // again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls background unchanged; the foreground goes to
     * applyControlTint, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlTint(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(com.gardario.Music70s.radio.R.layout.audio_main);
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
     * Reacts to Radio77099_PlaylistManager. LOADED and EXPANDED replace the playlist with the
     * manager's copy, apply the default repeat and stored shuffle modes and push it to the
     * service; NOT_LOADED starts an expansion; an ERROR carrying ERROR_EXPANDING hides the
     * spinner; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equals = "com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided against the old playlist before it is replaced: the service
            // is updated only when it exists and holds no playlist or the same one as this screen.
            // Example: a service playing another screen's list gives false, so that playback is
            // not redirected.
            if (equals) {
                if (Radio77099.this.audioService == null
                        || Radio77099.this.audioService.getPlaylist() != null
                        && !Radio77099.this.audioService.getPlaylist().isSameAs(Radio77099.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio77099.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio77099.this.getCurrentShuffleMode();
                Playlist loaded = Radio77099_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio77099.this.playlist = loaded;
                    Radio77099.this.playlist.repeatMode = repeatMode;
                    Radio77099.this.playlist.shuffleMode = shuffleMode;
                    Radio77099.syncServicePlaylist(Radio77099.this, Radio77099.this.playlist);
                    Radio77099.this.refreshPlaylistAdapter();
                    // The loaded playlist is written back right away; the expanded path skips this
                    // because its request asked for SAVE_AFTER_EXPANDING.
                    Radio77099.this.savePlaylist();
                    if (updateService) {
                        // updateService being true implies audioService is non-null.
                        Radio77099.this.audioService.setPlaylist(Radio77099.this.playlist);
                        Radio77099.this.audioService.playerType = 3;
                    }
                    Radio77099.isSeekingSupported();
                    Radio77099.hasProgressDisplay();
                    Radio77099.this.syncPlaybackUi();
                    // A service paused on this playlist resumes blinking.
                    if (Radio77099.this.audioService != null && Radio77099.this.isPlaybackActive()
                            && Radio77099.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio77099.startBlinking(Radio77099.this);
                    }
                    Radio77099.isCacheEnabled();
                }
                return;
            }
            if ("com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio77099.this.expandPlaylist();
                return;
            }
            if ("com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio77099.this.audioService == null
                        || Radio77099.this.audioService.getPlaylist() != null
                        && !Radio77099.this.audioService.getPlaylist().isSameAs(Radio77099.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio77099.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio77099.this.getCurrentShuffleMode();
                Playlist expanded = Radio77099_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio77099.this.playlist = expanded;
                    Radio77099.this.playlist.repeatMode = repeatMode;
                    Radio77099.this.playlist.shuffleMode = shuffleMode;
                    Radio77099.syncServicePlaylist(Radio77099.this, Radio77099.this.playlist);
                    Radio77099.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio77099.this.audioService.setPlaylist(Radio77099.this.playlist);
                        Radio77099.this.audioService.playerType = 3;
                    }
                    Radio77099.isCacheEnabled();
                }
                // The spinner is hidden even when the manager returned no playlist.
                Radio77099.this.hideRefreshAction();
                return;
            }
            // Since SAVED and ERROR are different actions, this test reduces to the ERROR check.
            if (!"com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio77099.this.hideRefreshAction();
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
            Radio77099.isCacheEnabled();
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is on this
     * screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio77099.this.isPlaybackActive()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and zeroes the progress.
                    case Preparing:
                        if (Radio77099.this.audioService != null) {
                            Radio77099.this.setTrackTitle(Radio77099.this.audioService.getNowPlayingText());
                        }
                        Radio77099.this.updatePlayPauseButtons(true);
                        Radio77099.stopBlinking(Radio77099.this);
                        if (Radio77099.this.seekBar != null) {
                            Radio77099.this.seekBar.setProgress(0);
                        }
                        Radio77099.this.setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress, shows play and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        Radio77099.resetProgress(Radio77099.this);
                        Radio77099.this.updatePlayPauseButtons(false);
                        Radio77099.stopBlinking(Radio77099.this);
                        if (Radio77099.this.statusText != null
                                && !Radio77099.this.statusText.equals(Radio77099.this.getString(com.gardario.Music70s.radio.R.string.no_track))) {
                            Radio77099.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            Radio77099.isSeekingSupported();
                            Radio77099.hasProgressDisplay();
                            // Playing goes through syncPlaybackUi, which restarts the one-second
                            // progress loop.
                            Radio77099.this.syncPlaybackUi();
                            Radio77099.this.updatePlayPauseButtons(true);
                            Radio77099.stopBlinking(Radio77099.this);
                            break;
                        }
                    case Paused:
                        Radio77099.this.updatePlayPauseButtons(false);
                        Radio77099.startBlinking(Radio77099.this);
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Radio77099.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar when present and always the time text.
            if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio77099.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    Radio77099.this.seekBar.setProgress(intExtra);
                    Radio77099.this.setTimeText(Radio77099.formatTime(intExtra));
                    return;
                }
                Radio77099.hasProgressDisplay();
                int intExtra = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                Radio77099.this.setTimeText(Radio77099.formatTime(intExtra));
                return;
            }
            // An empty text becomes no_track; real text is blanked when the service is stopped and
            // the title shows something other than no_track. Example: stopped service, title "X",
            // new text "Y" gives an empty title.
            if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio77099.isNowPlayingEnabled();
                String stringExtra = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio77099.this.audioService != null
                            && Radio77099.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio77099.this.statusText != null
                            && !Radio77099.this.statusText.equals(Radio77099.this.getString(com.gardario.Music70s.radio.R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio77099.this.getString(com.gardario.Music70s.radio.R.string.no_track);
                }
                Radio77099.this.setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR puts its message, when present, into the
            // title.
            if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio77099.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {
        Radio77099 radio;

        /**
         * Returns whether any cache entry changed. For each registered item, a flagged entry is
         * unflagged when offline or its file is missing, and a downloaded entry is flagged when
         * online with its file, else reset to NONE. With a service, queued items are re-queued
         * when downloads are allowed, stale PLAYING or STREAMING rows become STOPPED, and this
         * playlist's current row gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean changed = false;
            if (playlist != null && radio.audioCacheService != null) {
                boolean available = NetworkState.isOnline();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean active = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared against an empty
                    // item.
                    AudioItem current = active ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    changed = false;
                    // Cancellation is checked before each row, so onStop can end the scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (radio.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(available && Radio77099.isCachedFilePresent(radio, cacheItem.fileName))) {
                                        radio.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && Radio77099.isCachedFilePresent(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        service = radio.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = radio.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // stored state.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = radio.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flagged and downloaded reconciliation runs;
                    // player states are left alone.
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (available && Radio77099.isCachedFilePresent(radio, cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && Radio77099.isCachedFilePresent(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the scan changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
