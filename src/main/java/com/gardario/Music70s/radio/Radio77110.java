/*
 * Shows a radio playlist screen and drives playback through a bound AudioService. The list is
 * loaded, expanded or built from resource arrays with help from Radio77110_PlaylistManager, and it
 * is shown in a RecyclerView. Clicks and context-menu actions send start-service intents to the
 * audio and cache services. The services report back through local broadcasts, and inner receivers
 * turn these into title, time, seek bar and play/pause button updates. Context-menu actions can
 * also set a track as a ringtone, notification or alarm sound after permissions are granted, share
 * text, or open a track-info dialog whose state survives activity recreation. Service bindings and
 * receivers are set up in onStart and released in onStop.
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
import android.content.res.Resources;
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

public class Radio77110
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    // Intent action strings.
    private static final String ACTION_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when no saved playlist could be loaded. PlaylistManagerReceiver responds by expanding
     * the playlist from resources.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent after an expansion finishes. The receiver adopts the new list and stops the refresh
     * animation.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries a PlaylistStatus name in the STATUS extra. Only ERROR_EXPANDING is acted on, by
     * stopping the refresh animation.
     */
    private static final String ACTION_PLAYLIST_ERROR = "com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.ERROR";

    // Shows a toolbar (action bar at the top)?
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this activity shares one helper. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper navHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77110_activity_title);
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
    protected boolean isParentReachable() {
        // Navigation support:
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Navigation support:
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    // Data variables:
    int stationIndex = -1;
    /**
     * The list shown in the RecyclerView. It is replaced wholesale when a loaded or expanded list
     * is broadcast. When the bound service already holds the same list, it is swapped for the
     * service's own instance, so both then change the same object.
     */
    private Playlist playlist;
    /**
     * Title colour from the toolbar swatch, also used as the playback controls background.
     */
    private int toolbarColor;

    /**
     * Null until the asynchronous bind completes, so callers check it before use. onDestroy sets
     * it back to null, but onServiceDisconnected leaves it as it was.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Context-menu cache actions fall back to start-service
     * intents addressed to AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * onStop cancels this background reconciliation task and clears the reference.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private CacheRequest metadataLoader;
    /**
     * Sound type of an in-flight permission request: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It lives across the permission dialogs and the system settings screen, and most outcome
     * paths reset it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index paired with pendingRequestCode. onRequestPermissionsResult needs it because the
     * permission result carries only the request code.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
     * a second toast.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xdf (about 87% opaque). applyToolbarTheme replaces it with the
     * theme's primary colour and uses it to tint the player icons and texts.
     */
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Starts equal to the icon colour. applyToolbarTheme replaces it with the theme accent,
     * falling back to the icon colour.
     */
    private int toolbarTintColor = 0xdfffffff;

    /**
     * Last string passed to setTitleText. It is saved in instance state, and the receivers compare
     * it with the no_track text to decide whether to blank the title when playback stops.
     */
    private String statusText;

    // Binding:
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is pending. onStop unbinds when either this or serviceBound is set, then clears
     * both.
     */
    private boolean bindRequested = false;

    // For broadcast receivers:
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled and alarmEnabled, this flag gates both adding the context-menu
     * entry and acting on it. With the initial values, the share entry is offered and the three
     * sound entries are not.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. Otherwise
     * the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick to alternate the time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Non-null exactly while registered with broadcastManager. onStart registers only when it is
     * null, and onStop unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // UI:
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when the framework retains a non-configuration instance, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread. showTrackInfo and
     * onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Whether the options menu keeps the refresh item. It is saved in instance state so a
     * recreated activity shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list that the playlist manager expands. Only then
     * are saving on stop and reloading on restart done.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to animate the refresh item that was made before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Looked up lazily and nulled in onStop. Code that uses it checks for null or finds it again.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null when the menu has not been created yet or the refresh action was removed.
     * startRefreshAnimation then records a request instead of expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * True on a fresh start that did not come from a notification. It is consumed by
     * onServiceConnected or updateAdapter, whichever first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority
     * over autoPlayOnStart and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the bound service holds a list that isSameAs this screen's list. It does not look
     * at whether audio is actually playing. The receivers use it to ignore broadcasts about other
     * lists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through as MAX_AGE_MILLISECS. onCreate passes 86400000 (one day) or 0 while the info dialog
     * is up. The result arrives later as one of the ACTION_PLAYLIST_* broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Use the app-specific IntentService.
        Intent msgIntent = new Intent("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.LOAD", null, this, Radio77110_PlaylistManager.class);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77110_playlist.json");
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * The list is not put in the intent. It is stored through the static setCurrentPlaylist just
     * before the save request starts. The receiver takes no action on ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Use the app-specific IntentService.
        Intent msgIntent = new Intent("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.SAVE", null, this, Radio77110_PlaylistManager.class);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77110_playlist.json");
        Radio77110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so the method returns
     * true. From Marshmallow onward, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }

    /**
     * Stores the pending request, then explains why the app needs to change system settings. OK
     * opens the system write-settings screen for result with request code 50, and onActivityResult
     * matches that code to continue with requestSetPermission. Cancel, back or an outside tap
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener accept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show system dialog to allow the setting to be changed.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app's package
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, accept, cancel);
    }

    /**
     * Second stage of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already granted, the sound is set at once by request code and the pending state is cleared.
     * Otherwise a rationale dialog is shown or the permission is requested directly, and
     * onRequestPermissionsResult completes the job using pendingTrackIndex.
     */
    private void requestSetPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED);
        if (!permitted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener accept = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Runs later from the dialog, so it reads the stored
                                // pendingRequestCode. That code comes back in
                                // onRequestPermissionsResult and selects the sound type.
                                ActivityCompat.requestPermissions(Radio77110.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, accept, cancel);
            }
            else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, so callers tell them apart by the which argument.
     * Dismissing by back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener accept, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setMessage(message);
        db.setPositiveButton(android.R.string.ok, accept);
        db.setNegativeButton(android.R.string.cancel, accept);
        db.setOnCancelListener(cancel);
        db.create().show();
    }

    /**
     * Codes 1 to 3 are the ones this class passes to requestPermissions. Any other code goes to
     * the superclass. The pending state is cleared afterwards whatever the outcome, including a
     * denial or an empty result array from an interrupted request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the system write-settings screen. resultCode is not consulted;
     * canWrite is checked again instead. Example: the user chose ringtone for row 4, so
     * pendingRequestCode 1 and pendingTrackIndex 4 lead to requestSetPermission(1, 4), which then
     * asks for storage access.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSetPermission(pendingRequestCode, pendingTrackIndex);
            }
             else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of PHONE_TYPE_NONE,
     * as on Wi-Fi-only devices, makes this false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device has telephony. Each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Use the app-specific IntentService.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (! "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts. Any other value throws
     * IllegalArgumentException. The callers pass only the three constants used by
     * requestSetPermission and onRequestPermissionsResult.
     */
    private String getSoundTypeName(int type) {
        int messageRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(messageRes);
    }

    // Track info dialog:
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it from the live view, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
     * Parcelable, so onPrepareDialog can start the fetch again if that managed dialog is restored
     * after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null when showTrackInfo runs.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog (id 2) is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream for which no metadata came back. isNewHtml then skips a new
     * Shoutcast query for that stream, and the dialog opens with empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * True for a non-null URI that differs from lastBadHtml. Null therefore never counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo() {
    }
    void refreshTrackInfoViews() {
    }
    void prepareTrackInfoDialog() {
    }

    /**
     * Called from task callbacks. It clears the pending fields at once and posts the UI work to
     * handler, so the dialog calls run on the UI thread. There the progress dialog 3 is removed,
     * the trackInfo fields are filled and dialog 2 is shown. onPrepareDialog copies those fields
     * into the views.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            // This runs on the UI thread:
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Compares by reference with TrackMetadata.empty(). A metadata object is
                    // treated as missing when it is null or that very instance.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the title becomes the item title, a blank line and
                        // the song title. Example: station "S" and song "T" give "S", an empty
                        // line, then "T".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines joined by the platform line separator: online or offline (any
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastInfo = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Clear these for the dialog body, in case older values were in effect:
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Remembers a live stream that produced no metadata. Opening info for the same
                    // stream again then skips the Shoutcast query in onPrepareDialog.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });  // handler.post()
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: saved preference, then this screen's list, then the service's list, then
     * SEQUENTIAL. Enum.valueOf never returns null, so the null test after it matters only when no
     * preference was saved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode.
        // setShuffleMode writes name() so the two agree.
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the current list, then
     * restores the scroll position. With both a playlist and a service present it handles
     * auto-play: autoPlayTrack wins over autoPlayOnStart, and autoPlayOnStart is cleared either
     * way. Without a service both flags wait for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;  // Safety
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77110));
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean sameList = false;
            boolean playing = false;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // Here playing means "should start". Examples: service stopped gives true; paused
                // on this same list gives false, which keeps the paused track; paused on another
                // list gives true.
                playing = (audioService.isStopped() || (audioService.isPaused() && ! sameList));
                if (playing)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                playing = (audioService.isStopped() || (audioService.isPaused() && ! sameList));
                if (playing)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads listIndex, defaulting to 0 on first run, from this activity's own preferences and
     * scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int savedPosition = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedPosition);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the playback
     * state name and current index. commit writes synchronously; onPause and the refresh action
     * call it on the UI thread.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION)
                visiblePosition = 0;  // Safety
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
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
     * Formats "title (artist, album, year)" with only the parts present and commas between them,
     * appends the URI for remote items, and wraps the result in listening_to. Example: title T, no
     * artist, album A, year Y gives "T (A, Y)". With no title the URI alone is used. With neither,
     * the empty string is returned unwrapped so callers can substitute the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist)
                        trackTitle = trackTitle + trackArtist;
                    if (hasAlbum)
                        trackTitle = (hasArtist ? (trackTitle + ", " + trackAlbum) : (trackTitle + trackAlbum));
                    if (hasYear)
                        trackTitle = trackTitle + ((hasArtist || hasAlbum) ? ", " : "") + trackYear;
                    trackTitle = trackTitle + ")";
                }
                trackInfo = trackTitle;
                if (item.isRemote()) {
                    String siteName = item.uri;
                    if (trackInfo.length() > 0)
                        trackInfo = trackInfo + " ";
                    trackInfo = trackInfo + siteName;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                trackInfo = item.uri;
        }
        if (trackInfo.length() == 0)
            return trackInfo;
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Acts only when the service holds this list. The title is refilled only while titleText is
     * null, which playTrack and onStop arrange. A position of -1 shows 0:00. While playing,
     * progressUpdater is scheduled one second later and then reposts itself.
     */
    private void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleText == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (timeText != null)
                        timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Stops the blinker and leaves the time text visible.
    private void stopBlinker() {
        if (progressBlinker != null && timeText != null) {
            progressBlinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Finds the seek bar again if onStop dropped it, then puts both bar and text back to zero.
     */
    private void resetPlayPosition() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * True only while the cache service is bound and the file at the path it reports for fileName
     * exists. Null or empty names give false.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's list. For STATE_CHANGED,
     * Preparing and Playing show the pause button, while Stopped and Paused show play. Paused
     * starts the time text blinking and the other states stop it. The adapter is then refreshed so
     * row indicators follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying())
                return;  // Safety
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is absent, and
                // IllegalArgumentException for a name that is not a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped: {
                        // Reset play pos and text.
                        resetPlayPosition();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // On stop the title is blanked when it holds anything other than the
                        // no_track text, so a no_track message stays visible.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }  // switch
                // Update adapter to add/remove flag:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, both the bar and the text move to the broadcast position.
                // Without one, the text alone follows.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                String titleText;
                // Empty or absent text shows no_track. Otherwise the text is used, unless the
                // service is stopped and the title already holds something other than no_track, in
                // which case the title is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    titleText = getString(R.string.no_track);
                else {
                    // Don't use the now playing text if the service is stopped:
                    titleText = "";
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    }
                    else
                        titleText = nowPlayingText;
                }
                setTitleText(titleText);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    // Hands the new playlist to the service, keeping the service's current track position.
    private void syncPlaylistWithService(Playlist newList) {
        // Playlist.prepare() runs before matches is checked. When the service's old list does not
        // match the screen's list, the new list must still be the same list (isSameAs); otherwise
        // the method returns without handing anything over. In every case that hands over the
        // list, the service's playback state is copied onto the new list first.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (! oldList.matches(playlist)) {
                    if (! oldList.isSameAs(newList))
                        return;
                    int newIndex = oldList.getCurrentIndex();
                    // The old list's index is kept only if it still points at the item the service
                    // is on. Otherwise the service's item is searched in the new list by identity
                    // and then by URI. Example: old index 7 but the service plays an item found at
                    // 5 in the new list, so the current index becomes 5.
                    if (newIndex == -1 || ! AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            newIndex = newList.indexOf(activeItem);
                            if (newIndex == -1)
                                newIndex = newList.indexOfUri(activeItem.uri);
                        }
                        else
                            newIndex = -1;
                    }
                    if (newList.isValidIndex(newIndex))
                        newList.setCurrentIndex(newIndex);
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF, reapply
     * the saved shuffle mode, sync with the service and refresh the adapter. If the service had no
     * list or the same list, it is pointed at the new one. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so the service's list is compared with the
                // old screen list. Moving this after the assignment would compare it with the new
                // list.
                boolean inUse = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    inUse = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;  // Default
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio77110_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // A loaded list is saved again straight away. The EXPANDED branch does not
                    // save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (inUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean inUse = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist))) {
                    inUse = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;  // Default
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio77110_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (inUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The view is looked up on demand because the field can be null before the controls exist or
     * after onStop.
     */
    private void setTimeText(String timeString) {
        if (timeText == null)
            timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setText(timeString);
    }

    /**
     * statusText is recorded even when no view is found, so the text is still saved and restored
     * with instance state.
     */
    private void setTitleText(String titleString) {
        statusText = titleString;
        if (titleText == null)
            titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(titleString);
    }

    /**
     * On connect it refreshes now playing and restarts the blinker if playback is paused on this
     * list. If the service holds a non-empty list that isSameAs this one, the screen adopts the
     * service's instance. If the service's list is null or empty, this list is given to the
     * service. A non-empty different list is left alone. Auto-play follows.
     */
    final private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance:
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinker();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList != null && oldList.size() != 0) {
                    if (playlist.isSameAs(oldList)) {
                        // Use the service's copy of the same list:
                        playlist = oldList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter can be absent if updateAdapter has not run yet. The playlist
                        // field is still switched.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldList);
                    }
                }
                else {
                    // Tell the new service about the list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over autoPlayOnStart. Both flags are spent here,
                // so updateAdapter will not start a second play. As there, a track starts only if
                // the service is stopped, or is paused on a different list.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean playing = (audioService.isStopped() || (audioService.isPaused() && ! sameList));
                if (autoPlayTrack >= 0) {
                    if (playing)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (playing)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only clears serviceBound. audioService keeps its last value, and bindRequested still
        // lets onStop unbind.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Service is being disconnected.
            serviceBound = false;
        }

    };

    /**
     * Sets the list's current index and takes the item from the adapter. If both the item and the
     * service exist, it hands the list over and starts the play action with TRACK_INDEX. If the
     * activity is not bound yet, it also binds with the same intent, and the connection then
     * refreshes the display.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemToPlay = (adapter != null) ? adapter.getItem(position) : null;
        if (itemToPlay != null) {
            if (audioService != null) {
                // Tell the service about the list:
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the view reference makes the next updateNowPlaying refill the title from
                // the service.
                titleText = null;  // Will be filled in later
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateNowPlaying();
            }
        }
    }

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat as the current cache
     * file and queues a merge of Radio77110_cache.dat. Disconnecting clears cacheBound and
     * metadataLoader.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance:
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // setCurrentFile must come before queueMerge.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio77110_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }

    };

    /**
     * Walks every playlist item registered with the cache off the UI thread and corrects stale
     * cache states. It returns true when anything changed, so onPostExecute refreshes the list.
     * owner must be assigned before execute, because every access goes through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Container Activity:
        Radio77110 owner;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean update = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Sampled once per run. A flagged or downloaded item counts as valid only when the
                // network is up and its cached file exists.
                boolean networkConnected = NetworkState.isOnline();
                boolean unmetered = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays a different list, each row is compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem serviceItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = owner.playlist.size();
                    for (int i = 0; i < totalItems; i++) {
                        if (isCancelled())
                            break;
                        AudioItem plItem = owner.playlist.getItem(i);
                        if (plItem != null) {
                            String audioURI = plItem.uri;
                            boolean serviceIsPlayingThis = plItem.isSameAs(serviceItem);
                            if (owner.cacheService.isRegistered(audioURI)) {
                                // Check that the cached state is still correct:
                                CacheItem item = owner.cacheService.getItem(audioURI);
                                // A flagged item loses its flag when it is offline or its file is
                                // gone. An unflagged DOWNLOADED item gains the flag when both
                                // checks pass, and otherwise drops back to NONE.
                                if (item.flagged) {
                                    boolean stateOK = networkConnected && owner.cachedFileExists(item.fileName);
                                    if (! stateOK) {
                                        owner.cacheService.setFlagged(audioURI, false);
                                        update = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stateOK = networkConnected && owner.cachedFileExists(item.fileName);
                                        if (stateOK)
                                            owner.cacheService.setFlagged(audioURI, true);
                                        else
                                            owner.cacheService.setStatus(audioURI, CacheItem.CacheState.NONE);
                                        update = true;
                                    }
                                }
                                // Check that the streaming state matches this one:
                                CacheItem.CacheState state = item.state;
                                // On an unmetered connection, QUEUED items that are downloadable
                                // and not live get their download queued. PLAYING or STREAMING
                                // entries that the service is not currently on are reset to
                                // STOPPED.
                                if (unmetered && state == CacheItem.CacheState.QUEUED) {
                                    if (plItem.isDownloadable() && ! plItem.type.isLiveStream())
                                        owner.cacheService.queueDownload(plItem.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! sameList || ! serviceIsPlayingThis) {
                                        owner.cacheService.setStatus(audioURI, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // Live playback overrides the cached state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service hits continue,
                            // leaving the state as it is and update unchanged.
                            if (sameList && serviceIsPlayingThis) {
                                // Cache state does not include live playback state,
                                // so override it here:
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setStatus(audioURI, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setStatus(audioURI, CacheItem.CacheState.PLAYING);
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(audioURI, CacheItem.CacheState.PAUSED);
                                } else
                                    continue;
                                update = true;
                            }
                        }
                    }  // for i
                } else {
                    // With no bound service, only the flag and download rules apply. Playback
                    // states are left untouched.
                    int totalItems = owner.playlist.size();
                    for (int i = 0; i < totalItems; i++) {
                        if (isCancelled())
                            break;
                        AudioItem plItem = owner.playlist.getItem(i);
                        if (plItem != null) {
                            String audioURI = plItem.uri;
                            if (owner.cacheService.isRegistered(audioURI)) {
                                CacheItem item = owner.cacheService.getItem(audioURI);
                                if (item.flagged) {
                                    boolean stateOK = networkConnected && owner.cachedFileExists(item.fileName);
                                    if (! stateOK) {
                                        owner.cacheService.setFlagged(audioURI, false);
                                        update = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stateOK = networkConnected && owner.cachedFileExists(item.fileName);
                                        if (stateOK)
                                            owner.cacheService.setFlagged(audioURI, true);
                                        else
                                            owner.cacheService.setStatus(audioURI, CacheItem.CacheState.NONE);
                                        update = true;
                                    }
                                }
                            }
                        }
                    }  // for i
                }
            }
            return update;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean update) {
            // The task does not record which rows changed, so every row is redrawn.
            if (! isCancelled() && update) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Play starts from the list's current index, or 0 with no list, after handing the list to the
     * service. Pause and stop go straight to the service. Prev and next use the service when it
     * holds this list. Otherwise they move this list's cursor locally and redraw the rows without
     * playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start playing the current play position.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A current index of -1 is passed through unchanged when no row is selected.
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Only the local cursor moves, so the highlighted row changes while playback
                    // of another list continues.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode through getPlaylistMode, so it works even
                // before a playlist has loaded.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no list the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * Applies the mode to both the screen's list and the service's list, which may be different
     * objects. It then persists name() under PLAYLIST_MODE so getPlaylistMode prefers it later.
     * Null or empty feedback shows no toast, as the options-menu calls rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist current = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (current != null)
            current.shuffleMode = mode;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * The service is told through setRepeatMode rather than through its list's field. The value is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller reports playing and the service holds this
        // list. Example: playing on another list gives play visible and pause gone.
        boolean isCurrentList = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Toggles the time text on and off while paused:
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. A tick with blinkVisible false hides the text and sets
            // the flag, so the next tick shows it again.
            if (timeText != null) {
                if (blinkVisible)
                    timeText.setVisibility(View.VISIBLE);
                else
                    timeText.setVisibility(View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing, updating the seek bar and text. It
     * reposts itself only while isPlaying holds, so a pause or stop ends the loop. onStop removes
     * it from both views it may be posted on.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    // A position of -1 is passed to the seek bar, and ProgressBar clamps it to the
                    // minimum, so the bar shows the start.
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeText.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a list from the expander's settings (name, saved shuffle mode, repeat OFF, owning
     * class) and stores it through setCurrentPlaylist. It then asks the manager to expand it from
     * the four resource arrays and save it to the JSON file. The refresh animation runs until the
     * receiver sees ACTION_PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Use the app-specific IntentService.
        Intent msgIntent = new Intent("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77110_PlaylistManager.class);
        // No tracks are added here. The resource array ids travel in the intent extras below.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio77110/radio_playlist_12";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Playlist loadedList = pe.build();
        Radio77110_PlaylistManager.setCurrentPlaylist(loadedList);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77110_track_files);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77110_track_titles);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77110_track_descriptions);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77110_track_types);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77110_playlist.json");
        // This is why the EXPANDED branch of the receiver does not call savePlaylist.
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * the item id carries the row position for onContextItemSelected. Invalid rows get no menu
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (item != null)
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        // The ringtone entry also requires telephony, matching the check setRingtone applies
        // later.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * The item id is the row position, and -1 goes to the superclass. Groups 11 to 19 cover cache
     * and playback actions. onCreateItemContextMenu here adds groups 1 to 4 and 6. Handled groups
     * return true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the fetch.
                        pendingTrack = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Write access to system settings is checked first. Without it the user is
                    // sent to the system screen, and the storage request continues from
                    // onActivityResult.
                    if (canWriteSettings())
                        requestSetPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            // An item that yields no text is shared as "listening to" plus the
                            // station name.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        // Send the PendingIntent to run when the stream is ready:
                        int playbackRequestCode = RequestCodes.next();
                        Playlist listenTag = playlist;
                        String streamTitle = selectedItem.title;
                        Intent playbackIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
                        playbackIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (listenTag != null)
                            playbackIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", listenTag.id);
                        playbackIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77110_PlaylistManager.getActionPrefix());
                        if (streamTitle != null && ! streamTitle.isEmpty())
                            playbackIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", streamTitle);
                        Intent loadPlaylistIntent = Radio77110_PlaylistManager.createLoadIntent(this, "Radio77110_playlist.json");
                        // Flags 0 means an existing matching PendingIntent is reused as it is
                        // rather than updated.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playbackIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, playbackRequestCode, playbackIntent, 0);
                        if (playbackPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playbackPendingIntent);
                            }
                            else {
                                // Download this audio item and autostart playback:
                                Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.queueDownload(selectedItem.uri);
                        else {
                            // Download this audio item but do not autostart playback:
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Stop downloading only the selected URI:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the service holds this list and the selected row is its current
                // one. Otherwise nothing happens.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the row the service is on, playback stops before the saved progress is
                    // reset to 0. Any other row only has its progress reset, which needs the cache
                    // service. Rows are redrawn when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Remove this item from the cache:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCached(selectedItem.uri);
                        else {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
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
     * The share item is pinned with an icon or removed. The refresh item is kept, and a pending
     * animation replayed, only when needRefreshAction is set. Otherwise it is removed and
     * refreshMenuItem is nulled, so startRefreshAnimation records a request instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to AndromoActivity and receives the already inflated
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share text is chosen in order: the service's now-playing text (unless it is no_track) plus
     * the URI of a remote item, then the current list item, then the station name. The shuffle and
     * repeat items leave handled false whenever the shuffle change runs or the list is absent, so
     * super.onOptionsItemSelected also sees the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is applied first, and returning false still lets the superclass react
                // to the same item.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * -1 means no colour was found. The controls keep their background, and applyToolbarTheme
     * derives a colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int primaryColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            // Set the playback controls background to match.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(primaryColor);
    }

    /**
     * A primaryColor of -1 means the icon colour comes from the toolbar_theme attribute's primary
     * colour. If that attribute does not resolve, the previous icon colour stays. The play, pause
     * and stop icons and the title and time texts are then tinted with the icon colour.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                toolbarIconColor = primaryColor;
            }
        }
        else
            toolbarIconColor = primaryColor;
        toolbarTintColor = toolbarIconColor;
        int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // The accent lookup takes the icon colour as its fallback.
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), toolbarIconColor);
        }
        // Tint the bottom player icons and text:
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(toolbarIconColor);
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(toolbarIconColor);
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * After the default delayed-ad work, a content ad is placed in contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        // Call the default:
        super.onDelayedAdLoad();
        // Set the ad here:
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Views and the RecyclerView are set up before any updateAdapter call. Saved state is restored
     * before the playlist decision, because an open info dialog sets the load age to 0. If the
     * manager is idle, an expandable list is loaded from JSON and any other list is built at once
     * from the resource arrays. If the manager is busy, only the flags are set, and its broadcast
     * later supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // To use local broadcasts:
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77110_activity_title);
        // The player controls are inflated from radio_controls into the music_controls stub.
        ViewStub playerView = (ViewStub)findViewById(R.id.music_controls);
        if (playerView != null) {
            playerView.setLayoutResource(R.layout.radio_controls);
            // Don't assign new IDs.
            playerView.setInflatedId(View.NO_ID);
            if (playerView.inflate() == null)
                playerView.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Standard vertical LinearLayout:
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);
        boolean showingInfo = false;
        // The restored keys must match those written in onSaveInstanceState, including the
        // LastBad7Html name.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                showingInfo = true;  // Restore the dialog to show "please wait" or data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            // Check if there was a pending refresh operation that was interrupted:
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent appIntent = getIntent();
        if (appIntent != null) {
            // AutoPlayTrack is read only on first creation, so a rotation does not start the track
            // again.
            autoPlayTrack = savedInstanceState == null ? appIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = appIntent.getBooleanExtra("fromNotification", false);
        }
        // Recreation and launches from the notification do not auto-play the first row.
        autoPlayOnStart = (savedInstanceState == null && ! fromNotification);
        // Deciding only when the manager is idle keeps a running load or expansion from being
        // duplicated.
        if (! Radio77110_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77110_track_types, R.array.Radio77110_track_files);
            if (playlistExpandable) {
                // Show the refresh action:
                needRefreshAction = true;
                boolean refreshFiles = true;
                // refreshFiles is fixed at true, so the age is 86400000 ms = 24 × 60 × 60 × 1000,
                // one day.
                long maxAgeMilliseconds = refreshFiles ? 86400000L : 0;
                if (showingTrackInfo || showingInfo)
                    maxAgeMilliseconds = 0;  // Don't refresh track info dialog out from under user.
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A list that needs no expansion is built in place from the four resource arrays,
                // with no service round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio77110/radio_playlist_12";
                Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Radio77110_track_files, R.array.Radio77110_track_titles, R.array.Radio77110_track_descriptions, R.array.Radio77110_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        }
        else {
            // When the manager is busy, expandability is computed only on a fresh start. After
            // recreation the saved flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77110_track_types, R.array.Radio77110_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77110_PlaylistManager.isExpanding(this)) {
                // Restore progress indicator on menu item:
                startRefreshAnimation();
            }
        }
        // Use volume keys to control device volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        // Records the display's rotation when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyToolbarTheme(-1);
    }

    /**
     * Cancels any track-info fetch and drops the track and service references before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Coming back from stopped with an expandable list refreshes the ad, then expands again if the
     * stored status is EXPANDED, or reloads with a one-day max age if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77110_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service.
        if (! serviceBound && ! bindRequested) {
            // Binding uses a START action with player type 3, and BIND_AUTO_CREATE creates the
            // service if needed.
            bindRequested = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Initialize the broadcast receivers, using the local (support library) broadcast manager:
        if (audioReceiver == null) {
            // The three receivers are registered on the local broadcast manager, each only while
            // its field is null, so an onStart after onStop registers them again.
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache task, unbinds, unregisters the receivers, stops blinking and position polling, and
     * drops titleText and seekBar so they are looked up fresh after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids competing with a save or expansion
        // already under way.
        if (playlistExpandable && ! Radio77110_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Make sure to clean up the cache task:
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when connected or when a bind was requested. bindRequested is reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            // Unbind from the audio service.
            unbindService(playerConnection);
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
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (timeText != null)
                timeText.setVisibility(View.VISIBLE);
        }
        if (timeText != null)
            timeText.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // Clear references:
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Flags that the framework is retaining a non-configuration instance. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and playback state on every pause, so restoreScrollPosition finds
     * them on the next adapter update.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys here must match those read in onCreate. The info dialog's scroll offset is read from
     * the live view only while that dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        // Save the user's show/hide state:
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll value is only written to the bundle in this case. onCreate then defaults it
        // to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // Remember whether the refresh icon should be animating:
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while
     * metadata loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops restoring
            // the dialog.
            case 2: {
                // Inflate the track info contents.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder db = new AlertDialog.Builder(this);
                db.setTitle(R.string.track_info_dialog_title);
                db.setView(trackInfoView);
                DialogInterface.OnClickListener dummy = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener dummyCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                db.setPositiveButton(android.R.string.ok, dummy);
                db.setOnCancelListener(dummyCancel);
                dialog = db.create();
                break;
            }
            // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
            // builds it fresh. This happens only while a task is pending.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
     * For dialog 2, each section (artist, album, year, shoutcast, description) is shown with its
     * heading and rule only when its text is non-empty. For dialog 3, the fetch for pendingTrack
     * is started: Shoutcast for live streams, asset metadata for bundled files, and stream
     * metadata for other URIs. Each fetch finishes in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Nothing is filled when showingTrackInfo is false or the content view was never
            // inflated.
            case 2:
                // Fill in all the info:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position:
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // scrollTo is posted so it runs after the new text has been laid out;
                            // scrolling before measurement would stop short.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Copied to a final local so the callbacks below keep this item even after
                // showTrackInfo nulls pendingTrack.
                final AudioItem trackInfo = pendingTrack;
                if (trackInfo != null) {
                    if (trackInfo.type.isLiveStream()) {
                        String html = trackInfo.uri;
                        // A stream already known to give no metadata skips the query and opens the
                        // dialog with empty metadata.
                        if (isNewHtml(html)) {
                            pendingTrack = trackInfo;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(trackInfo, metadata);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(streamCallback);
                            pendingTask = task;
                            task.execute(new String[] { trackInfo.uri });
                        }
                        else
                            showTrackInfo(trackInfo, TrackMetadata.empty());
                    } else {
                        // Non-live items pick their task by source: asset files are read through a
                        // file descriptor, and other URIs are read as streams.
                        pendingTrack = trackInfo;
                        TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(trackInfo, metadata);
                            }
                        };
                        String audioFileOrURI = trackInfo.uri;
                        if (trackInfo.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            pendingTask = assetTask;
                            try {
                                String assetPath = audioFileOrURI;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                // The asset path is prefixed with the playlist folder when one is
                                // set. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackInfo, TrackMetadata.empty());
                                        }
                                    });  // handler.post()
                                }
                            }
                        } else {
                            StreamInfoTask trackTask = new StreamInfoTask(infoCallback);
                            pendingTask = trackTask;
                            trackTask.execute(new String[] { trackInfo.uri });
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch. Removing the progress
                    // dialog is posted so it happens after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });  // handler.post()
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
