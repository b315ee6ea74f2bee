/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, which
 * it steers by starting the service with action intents. The playlist is either built straight
 * from resource arrays or obtained from Radio81505_PlaylistManager, which loads, expands and saves
 * a JSON file and reports back through local broadcasts that PlaylistManagerReceiver turns into a
 * replacement playlist. AudioServiceReceiver, the progressUpdater runnable and the blinker mirror
 * playback state into the transport buttons, track title and time text. Long-pressing a row opens
 * a context menu whose actions show a track-info dialog filled by background tasks, share text,
 * manage cached downloads, or set a ringtone after a write-settings and storage permission flow
 * that keeps the chosen track in pendingRequestCode and pendingRequestValue. onStart binds the
 * service and registers the receivers and onStop saves, unbinds and unregisters them, so every
 * callback assumes that pairing holds.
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
 * Serves as its own click listener for the transport buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so a tapped row goes to playTrack and a long-pressed row
 * to onCreateItemContextMenu, which encodes the row index as the menu item id for
 * onContextItemSelected.
 */
public class Radio81505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static theme helper shared by every instance of this activity, keyed
        // with "material"; the answer comes entirely from that helper.
        return andromoHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource, so changing the navigation parents means editing that resource rather than
        // this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is set on the toolbar in onCreate, so analytics and the visible
        // title stay in step.
        return getString(R.string.Radio81505_activity_title);
    }


    /**
     * Gets in string form, the name of this activity, as a category for analytics.
     *
     * @return The name given to the 'What' category of this activity's events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed category string; getAnalyticsEventName lower-cases the same literal, so changing
        // one without the other makes the category and event name diverge.
        return "Radio";
    }

    /**
     * Gets in string form, the name of this activity's analytics events.
     *
     * @return The event name.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the literal and appends a suffix, giving "radio_event" on every call.
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean              sdkInitialized = true;
    /**
     * One helper object is shared by all instances of this activity because the field is static;
     * only isParentReachable uses it.
     */
    private static AndromoActivity.ThemeHelper andromoHelper = new AndromoActivity.ThemeHelper();

    /**
     * Handed to the cache service in cacheServiceConnection.onServiceConnected as its current
     * cache file name.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; any component
     * opening preferences under the same name reads and writes the same values.
     */
    private static final String AUDIO_SETTINGS = "com.gardario.Music70s.radio.AudioActivity";
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * it is used to build the fallback share text when a track yields no text of its own.
     */
    int stationId = -1;
    /**
     * The playlist file name sent with every load, save and expand request to the playlist manager
     * and with the reload intent attached to downloads, so all of them act on one file.
     */
    private static final String RADIO_PLAYLIST_FILE = "Radio81505_playlist.json";

    //Permission request codes
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    /**
     * These three codes, with the one above, double as the selector of the sound type: code 1
     * leads to RingtoneManager.TYPE_RINGTONE, code 2 to TYPE_NOTIFICATION and code 3 to
     * TYPE_ALARM, both in requestStoragePermissionThenSet and in onRequestPermissionsResult. The
     * permission actually requested with each of them is WRITE_EXTERNAL_STORAGE.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 2;
    private static final int PERMISSIONS_REQUEST_MODIFY_SETTINGS = 3;

    //Activity request codes
    private static final int ACTIVITY_REQUEST_ALLOW_WRITE_SETTINGS = 50;

    //Context menu groups.
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Group ids 1 to 4 and 6 are added by onCreateItemContextMenu. Every group listed here is
     * dispatched in onContextItemSelected, where the item id carries the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    /**
     * Group ids must stay distinct from each other and from 11 to 19 below, because
     * onContextItemSelected switches on the group id alone.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Groups 11 to 19 are dispatched by onContextItemSelected in the same way: 11 downloads a
     * track and plays it when done, 12 queues a download, 13 cancels one, 14 and 15 play, 16
     * pauses, 17 stops, 18 resets stored progress and 19 deletes the cached file.
     */
    private static final int CONTEXT_MENU_TOGGLE_HIGH_PRIORITY = 11;
    private static final int CONTEXT_MENU_FORCE_HIGH_PRIORITY = 12;
    private static final int CONTEXT_MENU_FORCE_LOW_PRIORITY = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_LEGACY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * The permission code and track index remembered between asking the user and receiving the
     * answer; -1 in both means nothing is pending, and every outcome path (grant, denial, cancel,
     * settings screen result) sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the track-info dialog
     * filled from the trackInfo fields, 3 is the progress dialog shown while a task fetches those
     * fields.
     */
    final private int DIALOG_TRACK_INFO = 2;
    final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The playlist on screen; null until built in onCreate or delivered by the playlist manager,
     * and it may later be replaced by a manager broadcast or by the service's own copy when the
     * service connects.
     */
    private Playlist playlist;
    /**
     * Set only when needRefreshAction is true during onCreateOptionsMenu; startRefreshAnimation
     * and stopRefreshAnimation do nothing visible while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last background colour passed to onToolbarSwatchReady other than -1, applied to the music
     * controls bar.
     */
    private int toolbarColor;

    //If ever we need a non-null, private empty string.
    private static final String EMPTY_STRING = "";

    /**
     * True only after a fresh create that did not come from the notification; cleared once
     * updateTrackList or onServiceConnected has acted on it, so a track starts at most once per
     * launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh start, -1 when none; it takes
     * precedence over autoPlayOnStart and is reset to -1 after use.
     */
    int autoPlayTrack = -1;

    /**
     * Remembers that the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it; it is also carried across recreation in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true when the playlist is expandable,
     * saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * The audio playback service.
     */
    private AudioService audioService;

    /**
     * The audio caching service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether the service for the audio playback is bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * Whether the audio caching service has been bound to this activity.
     */
    private boolean cacheBound = false;

    private CacheRequest trackInfoLoader;

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean configChanging;

    /**
     * The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A value indicating whether a track can be set as a ringtone.
     */
    private boolean ringtoneEnabled = false;

    /**
     * A value indicating whether a track can be set as a notification sound.
     */
    private boolean notificationSoundEnabled = false;

    /**
     * A value indicating whether a track can be set as an alarm sound.
     */
    private boolean alarmSoundEnabled = false;

    /**
     * A value indicating whether a track can be shared.
     */
    private boolean shareEnabled = true;

    /**
     * A value indicating whether a share action is shown in the top action bar.
     */
    private boolean showShareAction = true;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The stop button.
     */
    private ImageButton stopButton;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The broadcast receiver for media messages from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The broadcast receiver for messages (expand, playlist loaded) from the playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The broadcast receiver for messages from the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The cache sync task.
     */
    private Radio81505.SyncCacheTask cacheTask;

    /**
     * The track info view that will be displayed in DIALOG_TRACK_INFO.
     */
    private View trackInfoView;
    /**
     * The text view that displays the track title.
     */
    private TextView trackTitleView;
    /**
     * The progress bar.
     */
    private SeekBar seekBar;
    /**
     * The text view that displays the current time position of the track.
     */
    private TextView currentTimeView;

    /**
     * The value indicating whether the track info dialog is showing.
     */
    boolean showingTrackInfo;
    /**
     * The toast to show friendly messages.
     */
    private Toast toast = null;

    /**
     * The theme color used for the track title, time info, and transport buttons.
     */
    private int themeColor = -536870913;

    /**
     * The toolbar icon color.
     */
    private int toolbarIconColor = -536870913;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on that thread; showTrackInfo and onPrepareDialog use it to touch dialogs from task
     * callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The display rotation.
     */
    private int displayRotation = -1;

    /**
     * Formats the text that is shared when the user shares an audio item.
     *
     * @param item The audio item.
     * @return The "listening to" text for the item.
     */
    private String formatListeningText(AudioItem item) {
        String result = EMPTY_STRING;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                //If there is even one field with data, then surround all the fields with parentheses.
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
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The URI is appended after a space only for remote items, so local or asset paths
                // never appear in shared text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            }
            else {
                // Without a title the other fields are ignored and the bare URI becomes the text,
                // with no parentheses.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // A non-empty result passes through the listening_to format; an empty one stays empty.
        if (result.length() > 0) {
            // Callers test for an empty result to decide on a fallback, so an empty string must
            // not be wrapped.
            result = getString(R.string.listening_to, result);
        }

        return result;
    }

    /**
     * Records the request code and track index, then either proceeds immediately when
     * WRITE_EXTERNAL_STORAGE is already granted, or asks for it (after a rationale dialog when the
     * system says one is due). The asynchronous answer arrives in onRequestPermissionsResult,
     * which reads the track index back from pendingRequestValue, so these fields must be set
     * before any request is made.
     */
    private void requestStoragePermissionThenSet(int requestCode, int value) {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again if they agree.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK and Cancel buttons share this listener; only the positive
                                // button continues, and any other button clears the pending values
                                // so a later permission callback cannot act on a stale track.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the request code from the field rather than the
                                        // parameter; both hold the same value unless another
                                        // request was started while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio81505.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With the permission already granted the request code picks the sound type directly;
            // a code outside the three cases falls through with no action and the pending values
            // are still cleared.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_MODIFY_SETTINGS:
                    setRingtoneOfType(value, RingtoneManager.TYPE_ALARM);
                    break;

                case PERMISSIONS_REQUEST_READ_PHONE_STATE:
                    setRingtoneOfType(value, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_RECORD_AUDIO:
                    setRingtoneOfType(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Loads the playlist file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved playlist if it is younger than
        // maxAgeMillisecs. The reply comes later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast; the latter makes PlaylistManagerReceiver call expandPlaylist, so a missing or
        // stale file falls back to rebuilding from resources.
        Intent load_intent = new Intent(
                "com.gardario.Music70s.radio.Radio81505.PlaylistManager.action.LOAD",
                null,
                this,
                Radio81505_PlaylistManager.class);
        load_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", RADIO_PLAYLIST_FILE);
        load_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        // Tell the playlist manager to load the saved playlist if it exists
        startService(load_intent);
    }

    /**
     * Flag indicating whether playlist is expandable or not.
     */
    boolean playlistExpandable;

    /**
     * Displays the track info dialog for the given item and metadata.
     * @param trackInfo The track.
     * @param metadata The metadata.
     */
    void showTrackInfo(AudioItem trackInfo, TrackMetadata metadata) {
        // Clears the task and pending item first, so cancelling the progress dialog afterwards no
        // longer cancels a finished task and onSaveInstanceState stops saving the item as still
        // being fetched.
        trackInfoTask = null;
        pendingTrackInfo = null;

        final AudioItem ai = trackInfo;
        if (uiHandler != null) {
            // The dialog work is posted to the main-thread handler, because this method is reached
            // from the track-info task listener.
            uiHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) recreates it and onPrepareDialog
                    // starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Metadata is compared by reference with TrackMetadata.empty(), so only that
                    // shared empty instance or null counts as having no stream data; then only the
                    // item title is shown.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = ai.title;
                    }
                    else {
                        String delimiter = System.getProperty("line.separator");
                        // With a song title the dialog title gets two line separators before it,
                        // for example "Station" and "Artist - Song" become "Station", a blank
                        // line, then "Artist - Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + delimiter + delimiter + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = ai.title;
                        }
                        // Builds five lines joined by the line separator with none after the last:
                        // online or offline depending on whether status is non-zero, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter
                                + getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, which makes onPrepareDialog
                    // hide those three sections; the description and a scroll position of 0 are
                    // set for the new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that produced no metadata has its URL remembered, so isNewHtml
                    // returns false for it and onPrepareDialog shows the dialog at once next time
                    // instead of starting another fetch for the same URL.
                    if (ai.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                            && isNewHtml(ai.uri)) {
                        lastBadHtml = ai.uri;
                    }
                }
            });

        }
    }

    // Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() {
    }

    /**
     * The BroadcastReceiver that tracks state changes to the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each broadcast action is matched by string and handled only while the service's playlist
         * is this activity's playlist, so a service playing another playlist does not change these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                //Do nothing if this a broadcast about a playlist that is not the visible playlist.
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");

                // valueOf throws when the extra is missing or names no PlaybackState constant, so
                // the service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text, the pause button when this
                    // playlist is in the service, a steady time text, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        //Hide the play button.
                        updatePlayPauseVisibility(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // The seek bar reference is nulled in onStop, so it is looked up again
                        // here before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        //Show the play button.
                        updatePlayPauseVisibility(false);
                        stopBlink();

                        // On stop the title is blanked unless it currently shows the no_track
                        // message, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // Playing refreshes the title, time and buttons through
                        // updateNowPlayingUi, which also schedules progressUpdater.
                        updateNowPlayingUi();

                        //Hide the play button.
                        updatePlayPauseVisibility(true);
                        stopBlink();

                        break;
                    case Paused:
                        //Show the play button.
                        updatePlayPauseVisibility(false);
                        // Paused shows the play button and blinks the time text until another
                        // state calls stopBlink.
                        startBlink();

                        break;
                    default:
                        break;
                }

                // Every state change rebinds all rows so per-row playing or paused indicators
                // match the service; recyclerView is assumed set since onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is treated as 0; both branches update the time text,
                // and only the first also moves the seek bar.
                if (seekBar != null) {
                    //Show the current seek position.
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track message; non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no_track. For
                // example, text "Song" with state Stopped and title "Old" gives an empty title,
                // but with title equal to no_track the title becomes "Song".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                //Do nothing; this is handled by the broadcast for state change
            }

            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line; a null message leaves the title as it
                // was.
                String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * The BroadcastReceiver for the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the visible playlist in the same way,
         * carrying over repeat and shuffle modes and handing the new list to the service when that
         * service was playing the old one or nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean wasPlaying;

            if ("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Only hand the new playlist to the service if it is playing this playlist (or none).
                wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                //Copy user preferences to the new playlist before replacing the old one.
                Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getShuffleMode reads the PLAYLIST_MODE preference first, so a stored choice wins
                // over the old playlist's own mode.
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager hands the result over in a static slot; null means there is nothing
                // to adopt and the broadcast changes nothing.
                Playlist currentPlaylist = Radio81505_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // By this point the playlist field already refers to the new list, which
                    // restorePlaylistState relies on when it compares against the service's list.
                    restorePlaylistState(playlist);

                    updateTrackList();

                    // Saved here after a load; an expanded playlist is saved by the manager itself
                    // because expandPlaylist sends SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restarts the blinker when playback was paused, since adopting a new list
                    // does not go through the Paused state broadcast.
                    if (audioService != null && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                //Only hand the new playlist to the service if it is playing this playlist (or none).
                wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                //Copy user preferences to the new playlist before replacing the old one.
                Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Radio81505_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlist = currentPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    restorePlaylistState(playlist);

                    updateTrackList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops whether or not a playlist was adopted.
                stopRefreshAnimation();
            }
            else if ("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant written by the playlist
                // manager.
                String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status does not name a PlaylistStatus constant.
                    // Only ERROR_EXPANDING has any effect here.
                    PlaylistStatus loader_status = PlaylistStatus.valueOf(status);
                    switch (loader_status) {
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

    /**
     * The BroadcastReceiver for messages posted by the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * The BroadcastReceiver that monitors the status of ringtone set operations in progress.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The receiver is registered only between onStart and onStop; both actions are received
         * and neither changes anything.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Neither result is acted upon.
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current track and state
     * from the playlist the service is already playing.
     *
     * @param loadedPlaylist The newly loaded playlist.
     */
    private void restorePlaylistState(Playlist loadedPlaylist) {
        // Hands loadedPlaylist to the service, first carrying over the service's current track and
        // playback state when the service was playing the same playlist. If the service holds a
        // different, non-matching playlist it returns without touching the service. When the old
        // index no longer points at the service's current item, the item is searched in the new
        // list, first as an item and then by URI; for example, if the old index is 4 but that
        // track now sits at 6, the current index becomes 6.
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();
                // The comparison uses the playlist field, which both receiver paths have already
                // set to loadedPlaylist before calling.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one that is out of range, leaves the new playlist's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                //Switch the current list to the last known state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            // The value 3 is the same one every play intent in this class sends as PLAYER_TYPE.
            audioService.playerType = 3;
        }
    }

    /**
     * Show the toast.
     * @param text The text.
     */
    private void showToast(String text) {
        // One Toast is created lazily and reused, so a new message replaces the showing one
        // instead of queueing behind it; null or empty text shows nothing.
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

    /**
     * The timer which blinks the current time text.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then inverts it, so the time text alternates
            // between visible and invisible at the pace the Blinker sets; without a time view
            // nothing happens and the flag stays unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text while a track plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position, moves the seek bar and formats the time, showing 0:00 when the
            // service reports -1. It re-posts itself one second later only while the service is
            // playing, so it stops by itself on pause or stop, and onStop removes any pending run
            // from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar the time view is updated and used to schedule the next run
                // instead.
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Starts blinking the current time text.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking the current time text and leaves it visible.
     */
    private void stopBlink() {
        // Does nothing until the time view exists; otherwise it stops the timer and forces the
        // text visible, so a stop during an off phase does not leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The value indicating whether the time text is shown on the next blink.
     */
    private boolean blinkVisible = false;

    /**
     * Apply the requested theme color to the toolbar title text and icons.
     * @param color The color, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarTheme(int color) {
        // -1 means the colour is taken from the primary colour of the toolbar_theme attribute; if
        // that attribute does not resolve, themeColor keeps its previous value. The accent colour
        // of the same themed context becomes the icon colour, with themeColor as its fallback, and
        // themeColor tints the play, pause and stop icons and colours the title and time text.
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            themeColor = color;
        }

        toolbarIconColor = themeColor;
        int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colours with the theme
            // colour.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the play/pause button visibility depending on whether this activity's playlist is playing.
     *
     * @param allowPlayback If 'false', the play button is always shown.
     */
    private void updatePlayPauseVisibility(boolean allowPlayback) {
        // Exactly one of play and pause is visible: pause only when playback is allowed and this
        // playlist is in the service, play otherwise. For example updatePlayPauseVisibility(false)
        // always shows play.
        boolean playing = allowPlayback && isPlaylistPlaying();
        // Show Play when not playing, Pause when playing

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the shuffle mode to use for this activity's playlist.
     *
     * @return The ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Returns the stored PLAYLIST_MODE preference when present, otherwise the visible
        // playlist's mode, otherwise the service's mode, and SEQUENTIAL when neither exists.
        // valueOf throws if the stored string is not a ShuffleMode constant name.
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * The value of the ScrollView representing the current scroll position.
     */
    int trackInfoScrollY;

    //Text to put in the track info.
    String trackInfoTitle;
    /**
     * These fields are filled by showTrackInfo, saved and restored through the instance state
     * bundle, and read by onPrepareDialog, where a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The status text.
     */
    private String statusText;

    /**
     * Sets the track title text.
     *
     * @param title The text.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view is not found, because onSaveInstanceState saves it
        // and AudioServiceReceiver compares it with the no_track message.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the current time text.
     *
     * @param text The text.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily because onStop and playTrack null some of these references
        // and the layout may not exist yet.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Restores the scroll position of the playlist RecyclerView.
     */
    private void restoreListScroll() {
        // Uses this activity's private preferences; with no stored value the list scrolls to row
        // 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list scroll position and player state to the activity preferences.
     */
    void saveListState() {
        // Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus
        // the playlist's state and current index; commit writes synchronously before returning.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Check if this activity's playlist is the one loaded in the audio service.
     *
     * @return True if the service is bound and plays this activity's playlist.
     */
    private boolean isPlaylistPlaying() {
        // True when the service holds this activity's playlist, whether or not audio is currently
        // sounding; false while the service is unbound or no playlist exists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the track title, time text and play/pause buttons from the audio service.
     */
    void updateNowPlayingUi() {
        // Returns early unless the service holds this playlist. The title is refreshed only when
        // trackTitleView is null, which is the case after playTrack or onStop cleared it; the time
        // text comes from the service position, progress updates resume after one second while
        // playing, and the buttons show pause only while playing.
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

            //Resume progress updates if playing.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Saves the current playlist through the playlist manager.
     */
    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the service starts, because
        // the SAVE action writes whatever list that slot holds to the playlist file.
        Intent save_intent = new Intent(
                "com.gardario.Music70s.radio.Radio81505.PlaylistManager.action.SAVE",
                null,
                this,
                Radio81505_PlaylistManager.class);

        save_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", RADIO_PLAYLIST_FILE);
        Radio81505_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id is set to the row index so onContextItemSelected can recover it; rows
        // outside the playlist get no menu. Track info needs a non-null item, and the ringtone
        // entry also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each transport button works only while the service is bound, except previous and next,
        // which fall back to moving the playlist's own current index.
        if (v == null) {
            return;
        }

        Intent intent = null;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands this playlist to the service first so the PLAY action plays from it,
                // starting at the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist the request goes to the service; otherwise only
            // the local current index moves and the rows are rebound, and with no playlist a toast
            // is shown.
            if (isPlaylistPlaying()) {
                intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                //Notify the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                //Notify the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so pressing switches it back to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing mode counted
            // as OFF, and shows the matching toast.
            Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Applies the mode to the service and the visible playlist and stores it as REPEAT_MODE; a
     * null or empty text, as the options menu passes, changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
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

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Updates both the visible playlist and whatever playlist the service holds, which may be a
     * different object, then stores the choice as PLAYLIST_MODE so getShuffleMode returns it
     * afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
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

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Brings the cache status of the playlist's items in line with the files on disk and the playback state.
     */
    final class SyncCacheTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through this reference rather than through the enclosing instance.
         */
        Radio81505 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object uiChanged) {
            // The background result is the Boolean change flag; rows are rebound only when
            // something changed and the task was not cancelled.
            if (!isCancelled() && (boolean)uiChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] param_) {
            // Reconciles every registered cache entry of the playlist. A flagged entry is
            // unflagged unless the network is online and its file exists; an unflagged DOWNLOADED
            // entry is flagged under the same test or else reset to NONE. For example, being
            // offline with an existing file unflags a flagged entry and resets a downloaded one to
            // NONE.
            Playlist playlist = activity.playlist;
            boolean save = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean net = NetworkState.isOnline();
                boolean wf = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not in the service, the empty item stands in as the
                    // current item; the playback-mirroring step also requires playlistIsPlaying,
                    // so it is skipped in that case.
                    AudioItem currentArticle = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early
                    // and the partial result is discarded by onPostExecute.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem article = activity.playlist.getItem(i);

                        if (article == null) {
                            continue;
                        }

                        String uri = article.uri;
                        boolean isCurrentArticle = article.isSameAs(currentArticle);

                        if (activity.audioCacheService.isRegistered(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.flagged) {
                                //Drop the flag if the cached file is gone.
                                if (!(net && activity.isCached(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlagged(uri, false);
                                    save = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (net && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlagged(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                save = true;
                            }

                            // Read from the same cacheItem obtained above, after any flag or
                            // status change just made.
                            CacheItem.CacheState itemStatus = cacheItem.state;

                            //Queued items are downloaded right away when on Wi-Fi.
                            if (wf && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (article.isDownloadable() && !article.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(article.uri);
                                }
                            }
                            else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                    itemStatus == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentArticle)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                save = true;
                            }
                        }

                        //Mirror the playback state on the current item.
                        if (playlistIsPlaying && isCurrentArticle) {
                            CacheItem.CacheState playbackStatus;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackStatus = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playbackStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playbackStatus);
                            save = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the flag and DOWNLOADED reconciliation runs;
                    // entries that need no change continue without setting the change flag.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem article = activity.playlist.getItem(i);
                        if (article != null) {
                            String uri = article.uri;
                            if (activity.audioCacheService.isRegistered(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (net && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (net && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                save = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any cache entry was changed, which decides whether onPostExecute rebinds
            // the rows.
            return save;
        }
    }

    /**
     * Checks whether the given cache file exists on disk.
     *
     * @param filename The cache file name.
     * @return True if the cache service is bound and the file exists.
     */
    private boolean isCached(String filename) {
        // False while the cache service is unbound or the name is null or empty; otherwise true
        // when a file exists at the path the cache service gives for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Update both the background color of the controls, and the toolbar text color.
     *
     * @param backgroundColor The background color.
     * @param textColor       The text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // A background of -1 leaves the controls colour unchanged, while the text colour is always
        // passed on, where -1 means take it from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set by onCreateItemContextMenu; -1 and unknown groups
        // go to the superclass, and every group handled here returns true even when its checks
        // stopped it from acting.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(trackIndex);
                    if (trackInfo != null) {
                        // The pending item must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the fetch task.
                        pendingTrackInfo = trackInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_RINGTONE_GROUP: {
                if (this.ringtoneEnabled) {
                    // Setting a sound needs two grants: with write-settings access the storage
                    // permission step runs next; otherwise the settings screen opens first and
                    // onActivityResult continues with the same saved code and index.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_READ_PHONE_STATE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_READ_PHONE_STATE, trackIndex);
                    }
                }

                break;
            }
            case CONTEXT_MENU_NOTIFICATION_GROUP: {
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_RECORD_AUDIO, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RECORD_AUDIO, trackIndex);
                    }
                }

                break;
            }
            case CONTEXT_MENU_ALARM_GROUP: {
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSIONS_REQUEST_MODIFY_SETTINGS, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_MODIFY_SETTINGS, trackIndex);
                    }
                }

                break;
            }

            case CONTEXT_MENU_SHARE: {
                if (this.shareEnabled) {
                    Intent trackActionIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = formatListeningText(audioItem);
                            // An empty text means the track gave no title or URI, so the station
                            // name is shared instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            trackActionIntent = new Intent(Intent.ACTION_SEND);
                            trackActionIntent.setType("text/plain");
                            trackActionIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (trackActionIntent != null) {
                        startActivity(trackActionIntent);
                    }
                }
                break;
            }
            // Starts a download of the track that plays it once finished, provided it is
            // downloadable and not a live stream. The PendingIntent carries a PLAY request for
            // this track index and playlist, plus a nested PendingIntent that reloads the playlist
            // file before playing; it is handed to the bound cache service or, when unbound, sent
            // with a DOWNLOAD intent with AUTOPLAY true.
            case CONTEXT_MENU_TOGGLE_HIGH_PRIORITY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // RequestCodes.next supplies a separate request code for each
                        // PendingIntent, so the reload intent and the play intent are not treated
                        // as the same PendingIntent.
                        int index = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent play_intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        play_intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                        play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                        if (thisPlaylist != null) {
                            play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81505_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            play_intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
                        }

                        //The playlist is loaded again before the downloaded track is played.
                        Intent llIntent = Radio81505_PlaylistManager.createLoadIntent(this, RADIO_PLAYLIST_FILE);
                        play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), llIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, index, play_intent, 0);

                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent_cb = new Intent(
                                        "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent_cb.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                intent_cb.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                intent_cb.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent_cb);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Queues a download without auto-play, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false when the service is unbound.
            case CONTEXT_MENU_FORCE_HIGH_PRIORITY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }

                break;
            }
            case CONTEXT_MENU_FORCE_LOW_PRIORITY: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_TRACK_LEGACY: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; auto-play is switched off first so the service does not start
                // the next track by itself.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the track the service is playing, playback is stopped and its stored progress
            // reset to 0; for any other track only the progress is reset, which needs the cache
            // service. Rows are rebound whenever either branch ran.
            case CONTEXT_MENU_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        //Just reset the cache status.
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached file through the bound cache service, or with a DELETE intent
            // when it is not bound.
            case CONTEXT_MENU_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Plays the track indicated by index in the playlist.
     *
     * @param trackIndex The index in the playlist.
     */
    private void playTrack(int trackIndex) {
        // Sets the current index, then looks the item up through the adapter; nothing is played
        // when the adapter returns no item or the service is not bound. The service receives this
        // playlist and a PLAY request for the index; trackTitleView is cleared so
        // updateNowPlayingUi re-reads the title from the service. When not yet bound, the play
        // intent is reused to bind, and onServiceConnected refreshes the controls.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play_intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);

            startService(play_intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(play_intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other type; every caller
     * here passes one of the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type, and reports back with a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when showShareAction is true
        // and removed otherwise.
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

        // Keeps the refresh item only when the playlist can be refreshed, and starts an animation
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items left unhandled here, including both shuffle items, are also passed to the
        // superclass through the return expression below.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before refreshing so the next updateTrackList
                // restores it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track in the service the text is built from its now-playing text unless
                // that is the no_track message, followed by the item's URI when remote; for
                // example now-playing "Song" with a remote URI gives the listening_to text for
                // "Song", a space, then the URI. Without a service track the playlist's current
                // item is formatted, and an empty result falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            //Start it once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared so a later onCreateOptionsMenu does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Handles the result of the "write settings" permission screen.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not consulted; access is checked again with
        // canWriteSettings. When granted and a request is pending, the storage permission step
        // continues with the saved code and track index, otherwise the pending values are dropped.
        if (requestCode == ACTIVITY_REQUEST_ALLOW_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                //Just clear the pending values.
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permissions callback.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int).
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each known code maps to one sound type and uses the track index saved in
        // pendingRequestValue; a cancelled request arrives with empty results and sets nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSIONS_REQUEST_MODIFY_SETTINGS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            case PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, including codes passed to the superclass,
        // so a second callback cannot reuse an old track index.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81505_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // The controls stub is inflated with radio_controls; setting the inflated id to NO_ID
            // leaves the inflated root with the id its layout gives it.
            controlsStub.setLayoutResource(R.layout.radio_controls);

            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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

        // Lookup the recyclerview in activity layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean keepShowingProgress = false;
        // A pending track-info item in the bundle means a fetch was interrupted by recreation,
        // which keepShowingProgress records for the playlist age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            keepShowingProgress = (pendingTrackInfo != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // The auto-play index is read only on a fresh start, so recreation after rotation does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra(AutoPlayTrack, -1/* default is nothing */) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        //Auto-play only on a fresh start that did not come from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no new request is sent and its reply broadcast
        // will deliver the playlist; the expandable flag is recomputed only on a fresh start
        // because otherwise it was restored from the bundle.
        if (Radio81505_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81505_track_types, R.array.Radio81505_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio81505_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81505_track_types, R.array.Radio81505_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //Reload regardless of age while track info is being shown.
                long age = 86400000;
                if (showingTrackInfo || keepShowingProgress) {
                    age = 0;
                }
                loadPlaylist(age);
            }
            else {
                // A non-expandable playlist is built directly from the resource arrays without the
                // playlist manager and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name as the one in expandPlaylist, so both ways of building yield playlists
                // with the same name.
                expander.name = "Radio81505/radio_playlist_52";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this, R.array.Radio81505_track_files,
                        R.array.Radio81505_track_titles,
                        R.array.Radio81505_track_descriptions,
                        R.array.Radio81505_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                this.playlist = resourceExpander.build();

                updateTrackList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //Determine the display rotation, for later use.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme colours right away; onToolbarSwatchReady may apply other colours later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position; OK and cancel clear showingTrackInfo
            // so a later recreation does not reopen the dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the indeterminate progress dialog cancels a running fetch, clears the
                // pending item and removes the dialog so a later request builds it again; with no
                // task running the cancel only dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled so its listener does not post dialogs for a destroyed
        // activity; unbinding is left to onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Updates the track list to reflect the current playlist, and starts auto-play if requested.
     */
    private void updateTrackList() {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the
        // scroll position. An auto-play index wins over autoPlayOnStart, and either plays only
        // when the service is stopped or paused on a different playlist; the request is then
        // dropped. With the service unbound nothing is consumed, and onServiceConnected applies it
        // instead.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81505));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayOnStart = false;
        }

    }

    /**
     * Returns the shared preferences used for all media flavors.
     *
     * @return The shared preferences object.
     */
    private SharedPreferences getAudioPreferences() {
        // All audio activities that use this preferences name share the same shuffle and repeat
        // settings.
        return getSharedPreferences(AUDIO_SETTINGS, MODE_PRIVATE);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here during a configuration change and reset to false in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Whether binding to the audio service has been requested.
     */
    private boolean bindRequested = false;

    /**
     * The connection to the audio service.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {

            // The service is reached through the binder's serviceRef; the controls are refreshed
            // and the blinker restarted if this playlist is paused.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If the service holds a non-empty playlist that is the same as this one, the
            // service's object is adopted so both share one index and state; if the service holds
            // nothing or an empty list, this playlist is handed over. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList != null && oldList.size() != 0) {
                    //Adopt the service's copy of this playlist.
                    if (playlist.isSameAs(oldList)) {
                        playlist = oldList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after adoption; the auto-play rules then match updateTrackList's, with
                // the index request consuming autoPlayOnStart too.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The AudioCacheService connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cache service is told its current cache file and asked to queue a merge of the
            // per-activity cache file.
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.queueMerge("Radio81505_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    @Override
    protected void onRestart() {
        // On return to the activity an expandable playlist is re-synced from the manager's stored
        // status: EXPANDED expands again and SAVED loads the file with a 24-hour maximum age;
        // other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81505_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Sends a playlist expand intent.
     */
    private void expandPlaylist() {
        // An expander with the same name and settings as in onCreate is built and placed in the
        // manager's static slot before the EXPAND request is sent. The manager fills it from the
        // four resource arrays, saves it to the playlist file and broadcasts PLAYLIST_EXPANDED,
        // which PlaylistManagerReceiver adopts; errors arrive as ERROR with ERROR_EXPANDING.
        Intent expand_intent = new Intent(
                "com.gardario.Music70s.radio.Radio81505.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio81505_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio81505/radio_playlist_52";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        //Set the current 'viewing or pending playback' playlist
        Radio81505_PlaylistManager.setCurrentPlaylist(expander.build());

        expand_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81505_track_files);
        expand_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81505_track_titles);
        expand_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81505_track_descriptions);
        expand_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81505_track_types);
        expand_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", RADIO_PLAYLIST_FILE);
        expand_intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand_intent);

        startRefreshAnimation();
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Binds the service once and registers the three receivers, each guarded by a null check
        // that onStop resets, so every start registers them exactly once. updateNowPlayingUi does
        // nothing until the service is connected.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent play_intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);

            play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(play_intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");

            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        //Listen to what is happening with the playlist.

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves the playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager reports that a save is already running.
        if (playlistExpandable && !Radio81505_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when connected or when a bind is still pending, and clears both flags so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Pending progress runs are removed from both views, because progressUpdater may have been
        // scheduled on either.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cleared so the next updates look the views up again and the title is re-read from the
        // service on return.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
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
     * Saves the track info and playlist state.
     *
     * @param outBundle Where the state will go.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // The keys written here must match those read in onCreate; the scroll position is saved
        // only while the track-info dialog is showing, and onCreate defaults it to 0.
        super.onSaveInstanceState(outBundle);

        if (pendingTrackInfo != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    /**
     * Name of the intent extra holding the track index to auto-play, read in onCreate on a fresh
     * start.
     */
    final static String AutoPlayTrack = "AutoPlayTrack";

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position on every pause lets restoreListScroll return to it when the
        // list is next updated.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the track info dialog, or starts fetching the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For DIALOG_TRACK_INFO, the title is filled or replaced by track_has_no_title, and the
        // artist, album, year, stream-info and description sections each show heading, divider and
        // text, or hide all three when the value is null or empty.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        //Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For DIALOG_GETTING_TRACK_INFO the task depends on the item: a live stream is queried
            // with ShoutcastInfoTask unless its URL is the last one that failed, an asset goes
            // through AssetInfoTask, and anything else through StreamInfoTask. Each listener ends
            // in showTrackInfo, which removes this progress dialog.
            final AudioItem item = pendingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfo = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        // A URL that produced no metadata before is shown at once with empty
                        // metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    return;
                }

                pendingTrackInfo = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };

                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String url = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the URI when the
                        // folder is non-empty, for example folder "audio" and URI "a.mp3" give
                        // "audio/a.mp3".
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;

                        assetTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();

                        // When the asset cannot be opened the dialog is still shown, with empty
                        // metadata and only what the item itself holds.
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                StreamInfoTask localTask = new StreamInfoTask(listener);
                trackInfoTask = localTask;
                localTask.execute(item.uri);
            }
            else {
                // Without a pending item the progress dialog is removed in a posted run, after
                // this prepare call has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The task that fetches the track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The item whose track info is being fetched.
     */
    AudioItem pendingTrackInfo;

    /**
     * The last stream URL whose track info could not be read.
     */
    volatile String lastBadHtml;

    /**
     * Returns 'true' if the URL is non-null and different from the last bad one.
     *
     * @param html The URL.
     * @return True if should be processed, false otherwise.
     */
    private boolean isNewHtml(String html) {
        // True for a non-null URL that differs from lastBadHtml; a null lastBadHtml makes every
        // non-null URL new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share the click listener, which tells them apart by the which argument;
     * closing the dialog with back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasPhoneService() {
        boolean result;

        // A missing telephony manager is treated as having phone service, and PHONE_TYPE_NONE, a
        // device with no telephony radio, as having none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            result = true;
        }
        else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Is external storage mounted for read/write?
     *
     * @return True if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only media and other states return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Checks whether this app may modify the system settings.
     *
     * @return True if the permission is granted or not needed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 (API 23) write-settings access comes with installation, so no check
        // is needed and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     *
     * @param requestCode The pending request code.
     * @param value       The pending track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int value) {
        // Stores the request code and track index, then asks the user; OK opens the system
        // write-settings screen for this package and the answer returns to onActivityResult with
        // code 50, while any other button or a cancel drops the pending values.
        pendingRequestCode = requestCode;
        pendingRequestValue = value;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(settingsIntent, ACTIVITY_REQUEST_ALLOW_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }
}
