/*
 * Runs a radio screen: a list of stations or tracks in a RecyclerView, with play, pause and stop
 * controls that drive a separately running audio playback service. onCreate builds the controls
 * and either asks a playlist manager service to load or expand the playlist, or builds it at once
 * from resource arrays; onStart binds the playback service and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters. When the playback service connects, its
 * playlist and this activity's playlist are reconciled and any pending auto-play is started. After
 * that, state, position, title and error broadcasts update the controls only while the service
 * plays this activity's playlist. A context menu on each row sets sounds (after storage and
 * system-settings permission steps), shares, caches or shows track info, which background tasks
 * fetch behind a progress dialog; playback modes, list position and dialog contents survive
 * through shared preferences and the instance-state bundle.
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
import android.content.res.AssetManager;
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

/** Activity that lets the user play and control music. */
public class Radio77134 extends AndromoActivity
                        implements
                        View.OnClickListener,
                        PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener {

    /** Dialog that shows the track information. */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /** Progress dialog shown while the track information is read. */
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // Context menu groups.
    private static final int MENU_GROUP_CONTEXTMENU_RINGTONE = 1;
    /**
     * Each group id picks a case in onContextItemSelected, while the menu item id itself carries
     * the track index; a group that has no case there falls through to the superclass.
     */
    private static final int MENU_GROUP_CONTEXTMENU_NOTIFICATION = 2;
    private static final int MENU_GROUP_CONTEXTMENU_ALARM = 3;
    private static final int MENU_GROUP_CONTEXTMENU_SHARE = 4;
    private static final int MENU_GROUP_CONTEXTMENU_TRACK_INFO = 6;
    private static final int MENU_GROUP_CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CONTEXTMENU_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CONTEXTMENU_START = 14;
    private static final int MENU_GROUP_CONTEXTMENU_PLAY = 15;
    private static final int MENU_GROUP_CONTEXTMENU_PAUSE = 16;
    private static final int MENU_GROUP_CONTEXTMENU_STOP = 17;
    private static final int MENU_GROUP_CONTEXTMENU_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_CONTEXTMENU_DELETE_CACHE = 19;

    // Permission request codes.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes double as pendingRequestType and as the request code given to
     * requestPermissions, so onRequestPermissionsResult maps the answer back to a sound type: 1 to
     * AUDIO_TYPE_RINGTONE, 2 to AUDIO_TYPE_NOTIFICATION, 3 to AUDIO_TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Ringtone types sent to the ringtone service.
    private static final int AUDIO_TYPE_RINGTONE = 1;
    /**
     * Sent as the RINGTONE_TYPE extra to SetRingtoneService and turned into a display name by
     * getRingtoneTypeName, which throws for any value other than 1, 2 or 4; setAsRingtone refuses
     * only AUDIO_TYPE_RINGTONE on devices without phone capability.
     */
    private static final int AUDIO_TYPE_NOTIFICATION = 2;
    private static final int AUDIO_TYPE_ALARM = 4;

    /** Playlist items and playlist state. */
    private Playlist playlist;
    /** The RecyclerView. */
    protected RecyclerView recyclerView;
    /** The LayoutManager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    private static boolean defaultEnabled = true;
    /** Helper used to make decisions about themes. */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /** Receiver for messages from the audio playback service. */
    private AudioServiceReceiver audioReceiver;
    /** Receiver for messages from the ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for messages from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;
    /** Broadcast manager that delivers messages from the playback service,
     *  the ringtone service, and the playlist manager. */
    private LocalBroadcastManager broadcastManager;
    /** Asynchronous task that syncs the cache state with the playlist. */
    private CacheSyncTask cacheTask;
    /** Cache request that waits for the cache service. */
    private CacheRequest pendingCacheRequest;
    /** Layout for the track info dialog. */
    private View trackInfoView;
    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * applyTrackMetadata fills these strings, onSaveInstanceState and onCreate carry them across
     * recreation, and onPrepareDialog copies them into the dialog; a null or empty value hides
     * that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Track whose information is being read. */
    AudioItem pendingInfoItem;
    /** Task that reads track info in a thread. */
    TrackInfoTask infoTask;
    /** Data from last bad HTML page that we tried to read. */
    volatile String lastBadHtml;
    /** Flag that indicates the track info dialog is showing. */
    boolean showingTrackInfo;
    /** Saved color of the toolbar area above the player controls. */
    private int toolbarColor;
    /**
     * -1 means no station chosen yet; onCreate then takes StationNames.getDefaultIndex, and both
     * share actions use that station's name as fallback text when no track text can be built.
     */
    int stationIndex = -1;
    /** Flag that indicates the playlist can be expanded. */
    private boolean playlistExpandable;
    /** Flag that indicates an auto-play action is pending. */
    private boolean autoPlayPending;
    /** Flag that indicates the configuration was retained. */
    private boolean retainingConfig;

    /** Builds "Listening to..." message  based on AudioItem data.
     * @param item The AudioItem with data for the text.
     * @return the message
     */
    private String buildNowPlayingText(AudioItem item) {
        // Worked example: title "Song", artist "Band", no album and year "1975" give "Song (Band,
        // 1975)". A web URL item then gets a space and its URL appended. Without a title, the URL
        // alone is used and artist, album and year are ignored. A null item, or one with neither
        // title nor URL, yields empty text, which is returned without listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // hasMetadata decides whether a bracketed part is added at all, so a title with no
            // artist, album or year stays bare, e.g. just "Song".
            boolean hasMetadata = hasArtist || hasAlbum || hasYear;
            if (hasTitle) {
                text = title;
                if (hasMetadata) {
                    text += " (";
                    // Each present field after the first is joined with a comma and a space; e.g.
                    // no artist, album "Live" and year "1977" give "Song (Live, 1977)", and an
                    // artist alone gives "Song (Band)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear)
                                text += ", " + year;
                        }
                        else if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                        text += year;
                    text += ")";
                }

                // Only the titled branch appends the URI of a remote item; text already holds the
                // non-empty title here, so a space always separates the two.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }
    /** The track that a context menu action is for. */
    private int pendingTrackIndex = -1;
    /** The pending request type, for processing after permission is granted. */
    private int pendingRequestType = -1;
    /** Sets a track as ringtone, notification or alarm sound, asking for the storage permission first. */
    private void setAsAudioWithPermission(int requestType, int trackIndex) {
        // The request is stored first because the answer may arrive later in
        // onRequestPermissionsResult or onActivityResult, which read these fields rather than any
        // argument.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, AUDIO_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, AUDIO_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(trackIndex, AUDIO_TYPE_ALARM);
                    break;
            }
            // Cleared after a direct call so that a later permission or settings callback finds no
            // stored request and does nothing.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
        else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested if the user agrees.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                    // Dismissing the explanation without pressing a button drops the stored
                    // request, just as the cancel button does.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }};
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestType is passed as the request code, so the answer
                            // returns to onRequestPermissionsResult under the same
                            // PERMISSION_REQUEST_* value, and the stored track index is used
                            // there.
                            ActivityCompat.requestPermissions(Radio77134.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }};
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }
    /** Service interface used to send commands to the audio playback service. */
    private AudioService audioService;
    /** Player type read from the podcast preferences. */
    private PlayerType streamMode = PlayerType.STREAM;
    /** Connection that lets us communicate with the audio playback service. */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /** Called when we connect to the audio service. */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service object, so later commands on
            // audioService are direct method calls; commands that need the service running are
            // still sent with startService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Blink the time if we're paused and it's the current playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: a non-empty service playlist that isSameAs this one replaces this
            // activity's instance, so both share one current index and state, and the adapter is
            // pointed at it; a non-empty but different service playlist is left untouched; a null
            // or empty one is replaced by this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track from the AutoPlayTrack extra wins over the plain auto-play of track 0.
                // Both flags are cleared so the start happens only once. As in
                // refreshPlaylistAdapter, playback starts only when the service is stopped, or
                // paused on another playlist.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND on another
                // playlist). Example: paused on this same playlist gives false, so the paused
                // track is not restarted; paused on another station's playlist gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrent;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        /** Called when we disconnect from the audio service. */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /** Connection that lets us communicate with the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when we connect to the cache service. */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file name is set before this activity's own cache file is queued
            // for merging.
            cacheService.setCurrentFile("audio_cache.dat");
            // Merge this activity's cache data.
            cacheService.queueMerge("Radio77134_cache.dat");
        }

        /** Called when we disconnect from the cache service. */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A waiting cache request is dropped because the service it was waiting for is gone.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /** Flag that indicates the audio playback service is connected. */
    private boolean serviceBound = false;
    /** Flag that indicates the audio playback service was bound. */
    private boolean bindRequested = false;
    /** Interface used to send commands to the audio cache service. */
    private AudioCacheService cacheService;
    /** Flag that indicates the audio cache service is connected. */
    private boolean cacheBound;

    /** Task that blinks the time indicator. */
    private Blinker progressTicker = new Blinker(new Runnable() {
        // Each tick applies titleBlinkOn and then flips it, so successive ticks alternate the time
        // view between visible and invisible; with no time view nothing changes.
        @Override
        public void run() {
            if (timeView != null) {
                if (titleBlinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /** Task that manages display of the progress and time indicators. */
    private Runnable progressRunnable = new Runnable() {
        // While the service reports playing, the runnable reposts itself every 1000 ms on
        // whichever view exists, so the time keeps counting; once playback stops the chain ends at
        // the next tick, and onStop removes any posted copy from both views. A position of -1
        // shows as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    // Without a seek bar the loop is posted on timeView, which the setTimeText
                    // call just above looks up when it is still null.
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /** A toast that is reused so messages don't pile up. */
    private Toast toast = null;
    /** Color of the player controls. */
    private int toolbarThemeColor = -536870913;
    /**
     * Both toolbar color fields start at the same value and are replaced by applyToolbarColor,
     * which onCreate calls with -1 so the toolbar theme's primary color is taken when that theme
     * attribute resolves.
     */
    private int toolbarTextColor = -536870913;
    /** Set to true if the "Set as ringtone" menu item should be shown. */
    private boolean ringtoneAllowed = false;
    /** Set to true if the "Set as notification sound" menu item should be shown. */
    private boolean notificationAllowed = false;
    /** Set to true if the "Set as alarm" menu item should be shown. */
    private boolean alarmAllowed = false;
    /** Set to true if the "Share" menu item should be shown. */
    private boolean shareAllowed = true;
    /** Set to true if the "Share" item should be displayed on the action bar. */
    private boolean shareVisible = true;

    // Blink state for the time indicator.
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /** System display rotation value. */
    private int displayRotation = -1;
    /** Track index to auto-play.*/
    private int autoPlayTrack = -1;

    /** SeekBar that shows the position in the audio track. */
    private SeekBar seekBar;
    /** TextView used to render the current time. */
    private TextView timeView;
    /** TextView used to render the track title. */
    private TextView titleView;
    /**
     * The control buttons are found lazily; onCreate and updatePlayPauseButtons look each one up
     * while its field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /** The last status text that was set for the  title view. */
    private String statusText;
    /** Menu item that shows/hides the refresh action. */
    private MenuItem refreshItem;
    /** Flag that indicates the refresh progress should start once the menu item exists. */
    private boolean progressWhenReady;
    /** Flag that indicates the refresh action is shown in the menu. */
    private boolean refreshNeeded;

    /** Asks the user to allow the app to modify system settings. */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Stored for onActivityResult, which retries setAsAudioWithPermission with these values
        // once the user returns from the settings screen.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }};
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Opens the system screen where the user can let this package modify system
                    // settings; request code 50 brings control back to onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }};
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /** Displays a toast message.
     * @param message The message text.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; one Toast is created on first use and after that
        // only its text changes, so repeated messages reuse that one Toast instead of creating a
        // new one each time.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Asks the playlist manager to load the saved playlist.
     * @param maxAge The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver, which expands the playlist from resources in the second case.
        // onCreate passes one day, or 0 while track info is shown or fetched; onRestart passes one
        // day.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77134.PlaylistManager.action.LOAD", null, this,
                Radio77134_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77134_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Shows the track info dialog for an item. */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Both are cleared at once, so a state save made before the posted runnable runs no longer
        // records a fetch in progress, and the progress dialog's cancel listener no longer finds a
        // task to cancel.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, whatever thread the task callback arrives on;
            // the progress dialog is removed before the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    applyTrackMetadata(item, metadata);
                    // A new dialog starts scrolled to the top, and showingTrackInfo must be true
                    // before showDialog because onPrepareDialog fills the views only then.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info fields from an item and its stream metadata. */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // The test against TrackMetadata.empty() compares references, so only that object counts
        // as no data; any other metadata object, even one holding zero values, builds the status
        // text.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Rock FM" and song title "Song A" give "Rock FM", two line
            // separators, then "Song A"; an empty song title leaves the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines joined by the line separator, with none after the last: online or offline
            // (any non-zero status counts as online), current with unique listeners, peak
            // listeners, maximum listeners, and bitrate, each formatted by a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared for every item filled here, so onPrepareDialog hides
        // those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Sets the shuffle mode and saves it in the preferences. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to both the activity's playlist and the service's playlist, which
        // may be separate objects, then saved by enum name under PLAYLIST_MODE, where
        // getShuffleMode reads it back with valueOf.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /** Sets the repeat mode and saves it in the preferences. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the repeat mode through its own setter and the activity's playlist
        // through its field, and the enum name is saved under REPEAT_MODE in the audio
        // preferences.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /** Shows a dialog that explains a permission request. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument; back or
        // outside taps go to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /** Shows the pause button while playing this playlist, else the play button. */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this activity's playlist.
        // Example: while the service plays another station's list, this screen keeps its play
        // button even though audio is heard.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** Returns true if the cached file exists. */
    private boolean isCachedFileAvailable(String path) {
        // False without a connected cache service or for a null or empty path; otherwise the cache
        // service maps the stored file name to a full path and the file system is checked.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /** Returns true if the url differs from the last bad HTML page. */
    private boolean differsFromLastHtml(String url) {
        // A null URL counts as not differing, so it is treated like the last failed page.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Gives the service the new playlist, keeping the service's current track selected. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist; a service with no
        // playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's current one,
                // newPlaylist is accepted only if it isSameAs the service's playlist; otherwise
                // the service keeps its unrelated playlist untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's current index is kept if it still points at the item the
                    // service is playing; otherwise that item is searched in newPlaylist, first as
                    // an item and then by URI. Example: service index -1 and the playing URI found
                    // at position 2 of newPlaylist make newPlaylist's current index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto newPlaylist before the handover, so
                // newPlaylist carries the service's current state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Applies the toolbar colors to the player controls. */
    private void applyToolbarColor(int titleTextColor) {
        // A titleTextColor of -1 means take the primary color of the toolbar theme; if that
        // attribute does not resolve, toolbarThemeColor keeps its previous value. The text color
        // is then the theme's accent color, with toolbarThemeColor passed as the fallback.
        int attr = R.attr.toolbar_theme;
        if (titleTextColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, attr);
            if (resId != 0) {
                titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                toolbarThemeColor = titleTextColor;
            }
        }
        else
            toolbarThemeColor = titleTextColor;
        toolbarTextColor = toolbarThemeColor;
        int resId = ThemeUtils.resolveAttribute(this, attr);
        if (resId != 0)
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarThemeColor);
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color, and the title and time texts take the same toolbarThemeColor.
        ImageView ic = (ImageView) findViewById(R.id.play);
        if (ic != null)
            ic.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        ic = (ImageView) findViewById(R.id.pause);
        if (ic != null)
            ic.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(toolbarThemeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(toolbarThemeColor);
        ic = (ImageView) findViewById(R.id.stop);
        if (ic != null)
            ic.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /** Asks the ringtone service to set a track as ringtone, notification or alarm sound. */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in this order and each failure shows a long toast and returns: external
        // storage mounted, a playlist present, a valid track index, a track that is not a live
        // stream, and, for the ringtone type only, a device with phone capability.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        else
            item = null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && ringtoneType == AUDIO_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService does the work; it receives the item, the playlist's folder and the
        // type, and reports back with a RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver
        // listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /** Sets the text of the current time view. */
    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /** Starts playing a track of the playlist. */
    private void playTrack(int index) {
        // The activity playlist's current index is set first, so the playlist handed to the
        // service already points at the chosen track. The item comes from the adapter, so without
        // an adapter, or without a service reference, nothing is played.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi, which writes the title only while
            // titleView is null, show the new now-playing text.
            titleView = null;
            // audioService stays set after onStop unbinds, so a tap can arrive while unbound; then
            // the service is bound again with the same intent, and onServiceConnected refreshes
            // the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Sets the status text shown in the track title view. */
    private void setTitleText(String text) {
        // statusText keeps the last text even when the view is missing; it is saved in the
        // instance state and compared with the no_track text by the broadcast handlers.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /** Gets the display name of a ringtone type. */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case AUDIO_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case AUDIO_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case AUDIO_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three AUDIO_TYPE values have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(id);
    }

    /** Gets the event name used for analytics. */
    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Asks the playlist manager to expand the playlist from the resources. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77134.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77134_PlaylistManager.class);
        // A playlist is built from the expander with this screen's name, the shuffle mode from
        // getShuffleMode, repeat off and this class as owner, and is published as the manager's
        // current playlist; the intent carries the resource array ids of the track files, titles,
        // descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77134/radio_playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77134_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77134_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77134_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77134_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77134_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77134_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save the result; the PLAYLIST_EXPANDED handler,
        // unlike the PLAYLIST_LOADED one, does not call savePlaylist. The refresh progress started
        // here stays until that broadcast or an ERROR_EXPANDING status hides it.
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /** Puts the playlist into the list adapter and starts a pending auto-play. */
    private void refreshPlaylistAdapter() {
        // Without a RecyclerView nothing happens. The first call creates the adapter with this
        // activity as click and context-menu listener, later calls swap the playlist into it, and
        // the saved list position is restored either way.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77134));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play follows the same rule as onServiceConnected. If the service is not connected
        // yet, autoPlayTrack and autoPlayPending stay set and onServiceConnected performs the
        // start instead; once a start is tried here both are cleared, so it happens once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /** Gets the preferences shared by the audio activities. */
    private SharedPreferences getAudioPreferences() {
        // Holds the shuffle and repeat modes; the list position goes to the separate per-activity
        // file from getPreferences.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }

    /** Gets the shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        // Lookup order: the saved name, then the activity playlist's mode, then the service's,
        // then SEQUENTIAL. Example: a saved name that is not an enum constant makes valueOf throw,
        // which is caught, and the playlist's mode is used.
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            try {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
            catch (IllegalArgumentException e) {
                shuffleMode = null;
            }
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** Scrolls the list to the saved position. */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Position 0 is used when nothing was saved.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /** Saves the list position and the playlist state. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible,
            // becomes 0. Nothing is saved without a layout manager.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state is stored by enum name, and the current index may be
                        // -1 when no track is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Stops blinking the time and shows it. */
    private void stopBlinking() {
        // The time is made visible explicitly because the blinker may stop while its last tick
        // left the view hidden; with no time view the blinker is not stopped here.
        if (progressTicker != null && timeView != null) {
            progressTicker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /** Returns true if the playback service plays this activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // True only with a connected service and a playlist that isSameAs the one the service
        // holds; refreshPlaybackUi and AudioServiceReceiver check this first.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Returns true if the app may modify system settings. */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23; earlier versions have no such per-app
        // switch, so true is returned there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /** Resets the seek bar and the time. */
    private void resetProgressDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /** Returns true unless the device is known to have no phone. */
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable; only a phone type of PHONE_TYPE_NONE rules
        // the device out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, which means mounted for reading
     * and writing; read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Shows refresh progress, or remembers to do so when the menu item exists. */
    private void showRefreshAction() {
        // Before onCreateOptionsMenu has stored refreshItem, progressWhenReady is set instead, and
        // onCreateOptionsMenu calls this again once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /** Hides the refresh progress. */
    private void hideRefreshAction() {
        // progressWhenReady is cleared even without a menu item, so a menu built later does not
        // start the progress.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /** Starts blinking the time. */
    private void startBlinking() {
        if (progressTicker != null)
            progressTicker.start();
    }

    /** Updates the title, time and buttons from the playback service. */
    private void refreshPlaybackUi() {
        // Nothing changes unless the service plays this activity's playlist. With a track, the
        // title is written only when titleView is null, the time comes from the service position,
        // and the one-second progress loop is started if audio is playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressRunnable, 1000);
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Asks the playlist manager to save the playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77134.PlaylistManager.action.SAVE", null, this,
                Radio77134_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77134_playlist.json");
        // setCurrentPlaylist runs before startService, so the playlist is already in place when
        // the manager receives SAVE.
        Radio77134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String category = getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The track index goes in as the menu item id, which onContextItemSelected reads back; the
        // group id selects the action. An index outside the playlist adds no items.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_CONTEXTMENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs phone capability, matching the check in setAsRingtone.
            if (ringtoneAllowed && isPhoneCapable())
                menu.add(MENU_GROUP_CONTEXTMENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(MENU_GROUP_CONTEXTMENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(MENU_GROUP_CONTEXTMENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(MENU_GROUP_CONTEXTMENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /** Gets the string used to title this activity when logging information
     *  to an analytics service.
     * @return  the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77134_activity_title);
    }
    /** Gets the string used as a category name when tracking analytics data.
     * @return  the analytics category.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Gets a value that indicates whether the app should set the window
     *  color to match the color for the central toolbar swatch.
     * @return  true if the window color/theme should match the toolbar swatch,
     *          false if not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Gets the array of class names that have been identified as "parent"
     *  classes that can be used for navigating upwards from this one.
     * @return the array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Returns true if our activity is a detail activity.
     *
     * @return true if this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Gets a value that indicates whether the parent activity should
     *  be reachable on the current platform and theme.
     *
     *  @return true if button should be visible; false if not.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /** Returns a value that indicates whether the toolbar is enabled.
     * @return True if we should enable a toolbar, false if not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called when an activity you launched exits, giving
     *  you the request code you started the activity with, the
     *  result code it returned, and any additional data from it.
     *
     *  @param requestCode used to start the activity
     *  @param resultCode returned by the activity through its setResult().
     *  @param data returned by an activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from requestWriteSettingsPermission. If the user granted the
            // setting, the stored request is retried through setAsAudioWithPermission, which then
            // checks the storage permission; otherwise it is dropped. super is called for every
            // code.
            case 50: // write settings
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                        setAsAudioWithPermission(pendingRequestType, pendingTrackIndex);
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the back button is pressed. */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the user clicks one of the player controls.
     * @param view The clicked control.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service starts at this playlist's current index, or 0 without a playlist;
                // nothing is sent while there is no service reference.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                String eventName = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop send the service's own action with no playlist check, so they act
                // on whatever the service is playing.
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
            // When the service plays this playlist, it moves to the track itself; otherwise only
            // the activity's playlist index moves and the list is redrawn so the selection
            // changes, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same as previous, with a MANUAL advance reason for the playlist.
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL, SHUFFLE included, is switched back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String text = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
            }
            else {
                String text = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF, so the first tap then gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    String singleText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleText);
                    break;
                case ONE_TRACK:
                    String allText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allText);
                    break;
                case ALL_TRACKS:
                    String offText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, offText);
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The id is the track index set in onCreateItemContextMenu; an id of -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem;
        switch (item.getGroupId()) {
            case MENU_GROUP_CONTEXTMENU_RINGTONE: { // Ringtone
                // Two stages: the system-settings permission is asked for first when it is
                // missing, and setAsAudioWithPermission then handles the storage permission.
                if (ringtoneAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings)
                        setAsAudioWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_NOTIFICATION: { // Notification
                if (notificationAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings)
                        setAsAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_ALARM: { // Alarm
                if (alarmAllowed) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings)
                        setAsAudioWithPermission(PERMISSION_REQUEST_ALARM, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_SHARE: { // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String nowPlaying = buildNowPlayingText(shareItem);
                            // Example: a track titled "Song" with no other data shares the
                            // listening_to text of "Song"; a track with neither title nor URI
                            // falls back to the station's name.
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationIndex))
                                    : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_TRACK_INFO: { // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is parked in pendingInfoItem because onPrepareDialog for the
                        // progress dialog reads it and starts the fetch; the info dialog follows
                        // from showTrackInfo.
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_START: // Download start
            case MENU_GROUP_CONTEXTMENU_PLAY: { // Play
                playTrack(index);
                String eventName = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_CONTEXTMENU_PAUSE: { // Pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act on the service only when it plays this playlist
                    // and the row is its current track; for any other row, pause and stop do
                    // nothing.
                    boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_STOP: { // Stop
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_CANCEL_DOWNLOAD: { // Cancel download
                // Cancelling needs a connected cache service; without one the request is dropped.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_DELETE_CACHE: { // Delete cache
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a connected cache service, the delete is sent as a DELETE intent
                        // through startService; with one, it is a direct call.
                        if (cacheService == null) {
                            Context appContext = getApplicationContext();
                            Intent deleteCacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteCacheIntent);
                        }
                        else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_ADD_TO_CACHE: { // Add to cache
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items are queued: by an intent with AUTOPLAY
                    // false when the cache service is not connected, or by a direct queueDownload
                    // call.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Context appContext = getApplicationContext();
                            Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_DOWNLOAD_AND_PLAY: { // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps it from matching an
                        // earlier one that differs only in extras, which with flags 0 would be
                        // returned with its old extras.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String currentTitle = audioItem.title;
                        Context appContext = getApplicationContext();
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix and the title, plus a PendingIntent that loads
                        // the saved playlist file.
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77134_PlaylistManager.getActionPrefix());
                        if (currentTitle != null && !currentTitle.isEmpty())
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", currentTitle);
                        Intent loadIntent = Radio77134_PlaylistManager.createLoadIntent(this, "Radio77134_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The play PendingIntent goes to the cache service, either by a direct
                            // download call when it is connected or as the AUTOPLAY_INTENT extra
                            // of a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getAnalyticsEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                        else {
                            // PendingIntent.getService returned null, so no play request exists
                            // and the user is told.
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CONTEXTMENU_RESET_PROGRESS: { // Reset
                if (audioService != null && playlist != null) {
                    boolean refreshData = false;
                    // For the track the service is on, playback is stopped before its stored
                    // progress is set to 0; for other rows only the cache progress is reset, and
                    // only with a connected cache service. The list is redrawn only when something
                    // changed.
                    boolean canReset = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (canReset) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        refreshData = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refreshData = true;
                    }
                    if (refreshData) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default:
                // Groups without a case go to the superclass; every handled group returns true,
                // even when a flag or precondition made it do nothing.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77134_activity_title);

        // Inflate the player controls into the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub; with NO_ID the inflated root keeps the id
            // from its own layout. If inflation yields no view, the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are given this activity as click listener here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip resizing itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the info dialog was showing or a fetch was in
        // progress; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation.
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreating the activity, e.g. after
            // rotation, does not start the track again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Auto-play is armed only for a fresh start that did not come from a notification; e.g.
        // opening from the notification or rotating the screen leaves playback as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from the saved file and
        // arrives later by broadcast; otherwise the playlist is built at once from the resource
        // arrays and shown. When the manager is busy, the flags are recomputed only on a fresh
        // start, and a running expansion shows the refresh progress.
        if (!Radio77134_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77134_track_types, R.array.Radio77134_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to a day old, unless track info is being shown.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77134/radio_playlist_35";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio77134_track_files, R.array.Radio77134_track_titles,
                        R.array.Radio77134_track_descriptions, R.array.Radio77134_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77134_track_types, R.array.Radio77134_track_files);
            }
            if (Radio77134_PlaylistManager.isExpanding(this)) {
                // Playlist manager is expanding the list of tracks right now.
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyToolbarColor for the toolbar theme's primary color; onToolbarSwatchReady
        // may recolor later.
        applyToolbarColor(-1);
    }

    /** Creates the dialogs requested through showDialog().
     * @param id The dialog ID: DIALOG_ID_TRACK_INFO or DIALOG_ID_GETTING_TRACK_INFO.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                // Both closing paths clear showingTrackInfo, so a later save no longer records the
                // dialog as open.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }};
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, okListener);
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog builds a fresh one and onPrepareDialog starts a new
                // fetch; with no task running, nothing is done.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }});
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Creates the options menu.
     * @param menu The menu.
     * @return true if the system should display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Locate the share item.
        if (shareVisible) {
            // The share item is pinned to the action bar with its own icon; when shareVisible is
            // false it is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(flags);
                if (shareItem != null) {
                    shareItem.setShowAsAction(flags);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when a refresh action is needed; a progress request made before
        // the menu existed is carried out now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Method called (after some time has passed) to let a leaf activity or fragment
     *  load delayed ad content.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded again into the same layout once the delayed load fires.
        AdManager.loadContentAd(this, adLayout);
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {

        // The fetch task is cancelled and the pending item dropped; the service reference is
        // cleared too, since onStop has already unbound.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /** Called when one of the options menu items is clicked.
     * @param item The menu item.
     * @return true if the item was handled by this method,
     *         false if another item should make the call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            // The repeat items act only with a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                // handled stays false for both shuffle items, so they are also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistAdapter can restore it when
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String category = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // This item only shows the no_current_track toast; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred unless it is empty or the no_track
                // text, with a remote item's URI appended; without a service track, the activity's
                // current item is described instead. Example: now-playing "Song A" on a remote
                // stream gives the listening_to text of "Song A", a space and the stream URI.
                if (audioService != null && audioService.hasTrack()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, songName);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                // Empty text falls back to the listening_to text of the station's name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
        }

        if (handled)
            return handled;
        return super.onOptionsItemSelected(item);
    }
    /** Saves the list position and playlist state when the activity is paused. */
    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved whenever the activity loses the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /** Called to update a dialog and its controls immediately before it's displayed.
     * @param id The dialog ID.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // Views are filled only while showingTrackInfo is set and the layout exists. Each
            // section's heading, line and text are shown together when its string is non-empty and
            // hidden together otherwise; an empty title shows the track_has_no_title text instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View titleTextHeading = trackInfoView.findViewById(R.id.artist_heading);
                View titleTextLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.VISIBLE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.GONE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                titleTextHeading = trackInfoView.findViewById(R.id.album_heading);
                titleTextLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.VISIBLE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.GONE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                titleTextHeading = trackInfoView.findViewById(R.id.year_heading);
                titleTextLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.VISIBLE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.GONE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                // Show or hide the Shoutcast view.
                titleTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.VISIBLE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.GONE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Show or hide the description view and restore its scroll position.
                titleTextHeading = trackInfoView.findViewById(R.id.description_heading);
                titleTextLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.VISIBLE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description text is laid
                        // out, restoring trackInfoScrollY.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() { @Override public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                }
                else {
                    if (titleTextHeading != null)
                        titleTextHeading.setVisibility(View.GONE);
                    if (titleTextLine != null)
                        titleTextLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                return;
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                // A live stream whose URI last failed gets the empty-metadata dialog at once,
                // skipping another fetch; otherwise the task created below fetches the stream
                // status from its URI.
                if (item.type.isLiveStream()) {
                    if (!differsFromLastHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            // A failed live fetch maps to TrackMetadata.empty() and a failed file
                            // read maps to null. applyTrackMetadata treats both as no data. The
                            // failed URL is kept in lastBadHtml, so it is not fetched again.
                            if (metadata == null)
                                lastBadHtml = item.uri;
                            showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
                        }
                    };
                    ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(trackInfoCallback);
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                }
                else {
                    pendingInfoItem = item;
                    TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set; other tracks are read from their URI by a StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor fileDescr = assetManager.openFd(filename);
                            assetTask.execute(fileDescr);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is dropped and the
                            // progress dialog is removed through the handler, so no info dialog
                            // follows.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    }
                                });
                        }
                    }
                    else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, e.g. after recreation without a saved fetch, the progress
                // dialog is removed and the user is told the item could not be read.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        Toast.makeText(Radio77134.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /** Called to prepare the options menu.
     * @param menu The menu.
     * @return true if the system should display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     *
     * @param requestCode This is set in the call to requestPermissions().
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the requested permissions.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant applies the stored track with the matching sound type; a denial or an empty
            // result leaves it unset.
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, AUDIO_TYPE_RINGTONE);
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, AUDIO_TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, AUDIO_TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The stored request is cleared after every answer, including codes handed to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /** Called after your activity has been stopped, prior to it being started again.
     *  Reloads or re-expands the playlist if it is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again from
        // resources, and a SAVED status reloads the saved file, accepting one up to a day old;
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /** Restores any state and settings not handled by onCreate().
     *
     * @param savedInstanceState The saved instance data.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Marks that the configuration is being retained. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves the state that onCreate() restores.
     *
     * @param savedInstanceState The object used to save state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, so onCreate can restart it; the scroll
        // position is read from the view only while the dialog shows.
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /** Binds to the playback service and registers the receivers. */
    @Override
    public void onStart() {
        super.onStart();
        // Reread on each start, so a changed preference applies after the user returns.
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested marks a bind in flight and serviceBound a live connection; a bind starts
        // only when neither is set, and onStop unbinds when either is set and then clears both.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action carries the same PLAYER_TYPE value 3 that this activity sets on the
            // service elsewhere.
            Intent audioServiceIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so starts and stops pair up.
        if (audioReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            localFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, localFilter);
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
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service reference survives from an earlier start, the controls are brought up to
        // date now, before the new connection callback arrives.
        refreshPlaybackUi();
    }

    /** Saves the playlist, unbinds the playback service and unregisters the receivers. */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is neither saving nor
        // expanding.
        if (playlistExpandable && !Radio77134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (progressTicker != null) {
            // Stopping the blinker and showing the time again leaves no hidden time view; the
            // progress loop is removed from both views it may be posted on.
            progressTicker.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }
        if (timeView != null)
            timeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);
        // titleView and seekBar are cleared so the next refresh looks them up again, and the null
        // titleView makes refreshPlaybackUi write the title again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /** Notifies the derived class that the system has generated theme elements.
     * @param swatchColor The color swatch that was detected.
     * @param titleTextColor The color for the title text.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 means none, so the controls keep their background; a titleTextColor of -1
        // likewise makes applyToolbarColor use the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(titleTextColor);
    }

    /** Sets the content view layout of this activity. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** BroadcastReceiver for receiving completion notice after a ringtone is set. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** BroadcastReceiver for receiving a notice that the playlist information
     *  is available (load/save). */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the service the playlist only if it has none or already plays this one.
                boolean useAsyncFiles = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist gets repeat off and the shuffle mode from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio77134_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list through updateServicePlaylist, the list view
                    // is refreshed (which runs any pending auto-play), and the result is saved
                    // back through the manager.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (useAsyncFiles) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Blink the time if we're paused and it's the current playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the tracks are expanded from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Give the service the playlist only if it has none or already plays this one.
            boolean useAsyncFiles = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Same handling as PLAYLIST_LOADED, except that nothing is saved here and the refresh
            // progress is hidden even when the manager has no playlist.
            Playlist currentPlaylist = Radio77134_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                updateServicePlaylist(playlist);
                refreshPlaylistAdapter();
                if (useAsyncFiles) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }
            hideRefreshAction();
            } else if ("com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /** BroadcastReceiver for messages from the AudioCacheService; it ignores them. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** BroadcastReceiver for messages from the audio playback service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so playback started
            // from another screen leaves this one unchanged.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The state string must name an AudioService.PlaybackState constant; valueOf
                // throws for any other name or for null.
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(s);

                switch (state) {
                    // Preparing shows the pause button, the new title and 0:00 before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            String songName = audioService.getNowPlayingText();
                            setTitleText(songName);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&  !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the play button and blinks the time until a Playing or
                        // Stopped state stops the blinking.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so its rows can reflect the new state.
                RecyclerView.Adapter adapter = Radio77134.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, 0 when the extra is missing; it moves
                    // the seek bar when one exists and always updates the time text.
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
                String songName = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a new text that arrives while the service
                // is stopped and the title is not no_track shows blank, matching what a Stopped
                // broadcast does.
                if (songName == null || songName.length() == 0)
                    songName = getString(R.string.no_track);
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    songName = "";
                }
                setTitleText(songName);
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    /** Background task that syncs the cache state of the playlist tracks. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * directly through it.
         */
        Radio77134 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // storageAvailable comes from NetworkState.isWifi() and gates each decision that a
                // cached file is usable; downloadAllowed gates re-queueing.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and isCurrentPlaylist is false, so the current-item block below does not
                    // run.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isRegistered(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A flagged entry loses its flag unless storage is available and
                                // its file exists; an unflagged DOWNLOADED entry gains the flag
                                // when its file is usable, else drops back to NONE. Example: a
                                // DOWNLOADED entry whose file was deleted becomes NONE.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when downloads are allowed and
                                // the item is downloadable and not live; a PLAYING or STREAMING
                                // entry that is not the service's current track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the entry is
                            // left as it is and the loop moves on.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the flag step runs; changed is set for each
                    // registered entry whose flag or state was updated.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isRegistered(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setFlagged(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
