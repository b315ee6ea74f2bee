/*
 * Shows one radio station's playlist in a list and drives playback of it through a bound
 * AudioService. onCreate builds the Playlist straight from resource arrays, or asks the
 * Radio77128_PlaylistManager service to load or expand it; the manager's results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the player through playerConnection
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * playlist field is shared with the service whenever both refer to the same playlist: button
 * clicks, context menu items and AudioServiceReceiver updates all act only when
 * isPlayingCurrentPlaylist() holds. Track details are fetched by info tasks behind dialog 3 and
 * shown in dialog 2. A track is set as a sound through a permission flow that keeps its pending
 * request in two fields.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons, and its own item
 * and context menu listener for the PlaylistAdapter. Context menu items carry the list position as
 * their item id and the action as their group id.
 */
@SuppressWarnings("Convert2Lambda")
public class Radio77128 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of the activity shares one checker. isParentReachable passes it
     * this activity and "material".
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it and
     * onCreate restores it. showTrackInfo resets it to 0 for each new track, and onPrepareDialog
     * posts a scrollTo with it.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * Description text for dialog 2, copied from audioItem.description in showTrackInfo; null or
     * empty hides the description section.
     */
    String trackInfoDescription;

    /**
     * Obtained in onCreate. onStart registers all three receivers through it, so they only receive
     * broadcasts that are sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. onStop unbinds when either flag is set, so a bind that
     * has not connected yet is still released, and then it clears both flags.
     */
    private boolean serviceBindRequested = false;
    /**
     * Display rotation read in onCreate; it stays -1 if there is no default display.
     */
    private int rotation = -1;

    /**
     * These flags gate the ringtone, notification and alarm entries, both when the context menu is
     * built and when an item is handled. With these initial values only the share and track info
     * entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu pins the share item as an always-shown action with its icon;
     * when false it removes the item.
     */
    private boolean shareAsAction = true;
    /**
     * A single Toast created on first use by showToast. Later messages replace its text and show
     * it again.
     */
    private Toast toast = null;

    /**
     * True while dialog 2 is meant to show the collected track info. showTrackInfo sets it, and
     * the OK button or a cancel clears it. onPrepareDialog fills the views only while it is set,
     * and the value is saved across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built in showTrackInfo from the metadata. An empty value hides
     * that section of dialog 2.
     */
    String trackInfoShoutcast;
    /**
     * The refresh menu item. It is set in onCreateOptionsMenu only when refreshNeeded is true, and
     * is null otherwise or before the menu exists.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshButton was called before the menu existed. onCreateOptionsMenu
     * replays the call, and the value is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Track to start playing, read from the "AutoPlayTrack" extra only on a fresh creation; -1
     * means none. It is consumed once by whichever of onServiceConnected or refreshPlaylistView
     * first runs with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * The metadata task behind dialog 3. Cancelling the dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose details are being fetched. Context menu group 6 sets it before showDialog(3), and
     * showTrackInfo clears it. A non-null saved value makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem pendingItem;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onCreate loads rather than builds the playlist, and whether onRestart reloads and onStop
     * saves it.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    /**
     * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * True only on a fresh creation that was not launched from a notification. With no explicit
     * track index, it plays track 0 if the service is stopped, or if it is paused on a different
     * playlist.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * URI of the last live stream whose metadata query returned null. isNewHtml compares against
     * it, so that stream's info dialog skips the fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Created in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they must not run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The activity's playlist. Loaded or expanded playlists replace it, and it may become the very
     * object the service holds after onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private CacheRequest adRequest;
    /**
     * Station index, defaulted in onCreate. The share text falls back to this station's name when
     * no track text is available.
     */
    int stationId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so it is
     * often null; progressUpdater and the position broadcast handle both cases.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle. playTrackAt and onStop clear it, so that the next
     * updateNowPlaying fetches the title from the service again.
     */
    private TextView titleView;
    /**
     * Visibility phase toggled by the blinker on each run.
     */
    private boolean timeBlinkState = false;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most methods test it
     * for null before use.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio77128.CacheSyncTask cacheSyncTask;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index awaiting a permission
     * grant; -1 means none. They outlive the dialog and the system screens, because the result
     * callbacks only get a request code back.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;
    private int themeColor = -536870913;
    /**
     * Primary color last received by onToolbarSwatchReady, used as the background of the controls.
     */
    private int toolbarColor;
    private int accentColor = -536870913;

    /**
     * Set by cacheConnection. The context menu actions use the bound service directly when it is
     * there, and otherwise start AudioCacheService with an intent.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each run flips the current time view between visible and invisible, so the time flashes
     * while playback is paused. It is started on Paused and stopped on the other states and in
     * onStop, which leave the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Created when the activity object is created. It posts the dialog work in showTrackInfo and
     * onPrepareDialog to its thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position and reposts itself every 1000 ms while the service is playing, so
     * it stops by itself once playback stops. onStop removes it from both views it may be posted
     * on.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none, so the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The seek bar carries the repost when it exists; otherwise the time view
                    // does.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Connection for AudioService. It hands playlists between the activity and the service and
     * performs any pending auto-play once both are available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service, which is read here and may be null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Playlist handover: if the service already holds a non-empty playlist with the same
            // identity, the activity adopts the service's object so both share one current index
            // and state. If the service has none or an empty one, the activity's playlist is given
            // to it. A non-empty playlist of another identity is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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

                // Auto-play starts only when it would not interrupt this playlist. For example,
                // with AutoPlayTrack 2 and a stopped service, track 2 plays. If the service is
                // playing anything, nothing starts, but the request is still cleared.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the cache file and queues a merge of
     * this station's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77128_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            adRequest = null;
        }
    };

    /**
     * Builds the share text. Example: title "Song", album "A", artist "B", year "1977" gives "Song
     * (A, B, 1977)". With only an artist and a year it gives "Song (B, 1977)". The URI follows
     * after a space when audioItem.isRemote() is true. With no title, the URI alone is used,
     * checked only for being non-empty. The result is wrapped in the listening_to string; with
     * neither title nor URI it is an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                trackDescription = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";

                    if (hasAlbum) {
                        trackDescription += album;

                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackDescription += year;
                        }
                    }

                    trackDescription += ")";
                }

                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }

                    trackDescription += audioItem.uri;
                }
            } else {
                String desc = audioItem.uri;

                if (desc != null && desc.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Colors the play, pause and stop icons and the title and time text with one color. A
     * defaultColor of -1 asks for the primary color of the toolbar_theme attribute; if that
     * attribute is absent, the previous themeColor is kept. onCreate calls it with -1 and
     * onToolbarSwatchReady calls it with the toolbar text color.
     */
    private void applyToolbarTheme(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                defaultColor = ThemeUtils.getPrimaryColor(themedContext);
                themeColor = defaultColor;
            }
        } else {
            themeColor = defaultColor;
        }

        // The accent starts equal to the theme color and is replaced by the themed accent when
        // toolbar_theme resolves.
        accentColor = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            accentColor = ThemeUtils.getAccentColor(themedContext, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void applyTrackSound(int soundType, int index) {
        // Stored first because the permission result only returns the request code, which here is
        // soundType itself.
        pendingPermissionType = soundType;
        pendingPermissionTarget = index;

        // A result other than PERMISSION_GRANTED means storage access is still needed. If the
        // user declined before, the explanation dialog is shown first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Negative and other buttons drop the pending request. Positive requests
                        // storage access with pendingPermissionType as the request code, so
                        // onRequestPermissionsResult can tell which sound was meant.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77128.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
            } else {
                // No explanation is needed, so the request goes straight to the system with the
                // sound type as its request code.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, soundType);
            }
        } else {
            // Storage access is granted: request codes map to RingtoneManager types (1 to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM). Any other value sets
            // nothing, and the pending request is cleared in every case.
            switch (soundType) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23. Older releases have no such runtime check,
     * so they count as allowed.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE. If the TelephonyManager cannot be
     * obtained, telephony is assumed present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean retVal = true;

        if (manager != null) {
            retVal = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return retVal;
    }

    /**
     * True for any non-null value that differs from lastBadHtml. For example, lastBadHtml "A" with
     * html "B" gives true, with "A" gives false, and with null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean retVal = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Compares playlist identity only, not the playing state. It is true even when the service is
     * stopped while holding this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver; not-loaded leads on to expandPlaylist.
     */
    private void loadPlaylist(long nMaxAgeMS) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77128.PlaylistManager.action.LOAD", null, this, Radio77128_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77128_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", nMaxAgeMS);
        startService(intent);
    }

    /**
     * The index is set first, so the playlist handed to the service already points at the chosen
     * track. The item comes from the adapter, so the index follows the adapter's order, and
     * nothing plays without an adapter item and a service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so that updateNowPlaying fetches the new track's title instead of keeping
            // the old one.
            titleView = null;

            // The play intent doubles as the bind intent. When the service connects later,
            // onServiceConnected calls updateNowPlaying itself.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Named preferences that hold PLAYLIST_MODE and REPEAT_MODE. They are separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the playlist's own mode, then the
     * service's mode, then SEQUENTIAL. A saved name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);

            if (modeName != null) {
                retVal = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    retVal = audioService.getShuffleMode();
                } else {
                    retVal = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return retVal;
    }

    /**
     * Gives the manager an empty named playlist carrying the current shuffle mode, then asks it to
     * expand the four parallel track arrays into it and save the result. The refresh indicator
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77128_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77128/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Handed over through a static slot rather than the intent; the manager reads it back when
        // handling EXPAND.
        Radio77128_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77128_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77128_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77128_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77128_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77128_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, then restores the
     * scroll position. After that it runs the same auto-play check as onServiceConnected, so
     * auto-play works whichever of the playlist and the service arrives last.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77128);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // No auto-play is pending, so there is nothing to clear.
                    return;
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the index stored under "listIndex" in the activity-private preferences; 0 when
     * none is stored.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as 0. The
     * playlist's state name and current index go along with it, and commit writes everything
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77128.PlaylistManager.action.SAVE", null, this, Radio77128_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77128_playlist.json");
        Radio77128_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the refresh item's action view at once if the menu exists. Otherwise
     * progressWhenReady is set so that onCreateOptionsMenu does it later.
     */
    private void showRefreshButton() {
        boolean delay = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            delay = false;
        }

        progressWhenReady = delay;
    }

    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Writes the mode into the activity's playlist and the service's playlist, which may be
     * different objects, and persists it as PLAYLIST_MODE. A toast appears only for a non-empty
     * message: the indicator passes one and the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences preferences = getPrefs();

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
     * Sets the mode on the service and the activity's playlist and persists it as REPEAT_MODE. As
     * with setPlaylistMode, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();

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
     * The positive button opens the system screen where the user grants this package permission to
     * write settings, under request code 50. onActivityResult checks again and reruns
     * applyTrackSound, which may then ask for storage access.
     */
    private void requestWriteSettingsAccess(final int soundType, final int target) {
        pendingPermissionType = soundType;
        pendingPermissionTarget = target;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));

                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTarget = -1;
            }
        });
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
     * stream, and telephony for ringtones only. The first failed check shows its own long toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeString = soundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeString);

                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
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
            String typeString = soundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeString);

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws for
     * anything else. Callers must therefore pass those types, not the 1 to 3 request codes.
     */
    private String soundTypeName(int soundType) {
        int resId = 0;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called by the info task listeners. The task references are cleared at once, and the dialog
     * work is posted to the handler. meta is compared with TrackMetadata.empty() by reference, so
     * only that object, or null, skips the status lines.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata meta) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the "getting info" progress dialog before dialog 2 opens.
                    removeDialog(3);
                    String info = "";

                    if (meta != null && meta != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title the heading has two lines. For example, item "Station"
                        // and song "Tune" give "Station", a blank line, then "Tune", using the
                        // platform line separator.
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + meta.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. Each statistic is formatted through
                        // its own string resource, one per line.
                        String onlineStatus = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, meta.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, meta.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, meta.bitrate);

                        info = onlineStatus + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = info;
                    // Artist, album and year are always cleared here, so those sections of dialog
                    // 2 stay hidden for these tracks.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. It
     * returns early when the service holds a playlist of another identity. Otherwise the track
     * index comes from the service's playlist, or failing that from a lookup of the service's
     * current item in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign the new playlist to the playlist field before calling, so this
                // compares against it. When it matches, the index search is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise the item is searched for, first as an item and then
                    // by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();

                        if (currentAudio != null) {
                            trackIndex = newPlaylist.indexOf(currentAudio);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentAudio.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A search that finds nothing returns -1, which fails isValidIndex and leaves
                    // the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so the list rows show
                // the same state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is only fetched while
     * titleView is null, so a title already on screen is kept. While playing it starts the 1000 ms
     * progress updates.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playback is running on this playlist. Otherwise play is shown,
        // even if the service is playing another playlist.
        boolean nowPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (nowPlaying) {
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
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        Radio77128.this.eventName();
        Radio77128.this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the list position as its item id and the action as its group id: 6 for info,
     * 1 to 3 for sounds and 4 for share. An invalid position adds nothing, and a ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77128_activity_title);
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
     * Request 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, applyTrackSound runs again; if not, the request is dropped. Every result
     * also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
                        applyTrackSound(pendingPermissionType, pendingPermissionTarget);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTarget = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop need the service. Previous and next use the
     * service only while it holds this playlist; otherwise they just move the local index and
     * redraw the rows, and nothing plays.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service, with its current
                    // index or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    if (playlist != null) {
                        intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", 0);
                    }

                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Radio77128.this.eventName();
                    Radio77128.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, Radio77128.this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, Radio77128.this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF. A missing playlist or mode counts as OFF.
                Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio77128.this.getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, Radio77128.this.getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio77128.this.getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position and the group id selects the action. Groups that are
     * handled return true even when their action was skipped. An unknown group, or an id of -1,
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;

        if (position != -1) {
            AudioItem audioItem;
            Intent intent;

            // Groups 1 to 3 need write-settings access first; without it the user is sent to the
            // settings screen, and the request is resumed from onActivityResult.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyTrackSound(1, position);
                        } else {
                            requestWriteSettingsAccess(1, position);
                        }
                    }

                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyTrackSound(2, position);
                        } else {
                            requestWriteSettingsAccess(2, position);
                        }
                    }

                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyTrackSound(3, position);
                        } else {
                            requestWriteSettingsAccess(3, position);
                        }
                    }

                    handled = true;
                    break;

                case 4:
                    if (shareAllowed) {
                        int messageResId = 0;
                        intent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);

                            if (currentItem != null) {
                                String trackDescription = describeItem(currentItem);

                                // The share text falls back to "listening to" plus the station
                                // name when describeItem returns an empty string.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                        }

                        if (messageResId != 0) {
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                // Downloads a downloadable, non-live track and plays it once it is ready. The play
                // request travels as a PendingIntent that carries the index, playlist id, manager
                // prefix, title, and a second PendingIntent that reloads the saved playlist.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes keep the play and load PendingIntents apart.
                            // PendingIntents whose request codes and intents match would otherwise
                            // be treated as one.
                            int requestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            PendingIntent playPendingIntent;
                            intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77128_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio77128_PlaylistManager.createLoadIntent(this, "Radio77128_playlist.json");
                            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            playPendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                            if (playPendingIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // it is started with a DOWNLOAD intent that carries the same
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                Radio77128.this.eventName();
                                Radio77128.this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Queues a download without playing it, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 14:
                case 15:
                    playTrackAt(position);
                    Radio77128.this.eventName();
                    Radio77128.this.getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Groups 16 and 17 pause or stop only when the chosen row is the service's current
                // track on this same playlist; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isRequestedAudioActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isRequestedAudioActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isRequestedAudioActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isRequestedAudioActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                // For the active track, playback stops and the cached progress is reset when the
                // cache service is bound. Any other track is reset only through a bound cache
                // service. The list is redrawn only if something was reset or stopped.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean ID = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean deleted = false;

                        if (ID) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            deleted = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                deleted = true;
                            }
                        }

                        if (deleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    handled = true;
                    break;

                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Shows the progress dialog; its onPrepareDialog starts the fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, and decides on auto-play.
     * It then obtains the playlist in one of three ways: wait for a load already under way, load
     * through the manager, or build it at once from the track arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77128_activity_title);
        // The controls are inflated into the ViewStub before the button lookups below. If
        // inflation gives no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean showingPending = false;
        boolean gettingInfo = false;

        // Restores the info dialog fields and the title. A saved pendingItem marks a fetch that
        // was under way.
        if (savedInstanceState != null) {
            showingPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingInfo = true;
            }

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The explicit track extra counts only on a fresh creation, so recreating the
            // activity, on rotation for example, does not start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;
        boolean isPlaylistLoading = Radio77128_PlaylistManager.isLoading(this);

        // No load is under way. An expandable playlist is loaded through the manager; a cached
        // copy is accepted up to 86400000 ms (24 hours) old, or none (0) when an info dialog is
        // being restored.
        if (!isPlaylistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77128_track_types, R.array.Radio77128_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMSecs;

                if (!showingPending && !gettingInfo) {
                    maxAgeMSecs = 86400000;
                } else {
                    maxAgeMSecs = 0;
                }

                loadPlaylist(maxAgeMSecs);
            } else {
                // Fixed playlists are built straight from the four resource arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77128/radio_playlist_29";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio77128_track_files, R.array.Radio77128_track_titles, R.array.Radio77128_track_descriptions, R.array.Radio77128_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = currentPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist. On a restore,
            // the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77128_track_types, R.array.Radio77128_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio77128_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo when closed. Dialog 3 is the
     * indeterminate "getting track info" progress dialog; cancelling it cancels the running task
     * and removes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * The share item is either pinned as an action with its icon or removed. The refresh item is
     * kept only when refreshNeeded, and a showRefreshButton call made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task so its listener no longer fires into this activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the shuffle, repeat, go-to-current, share, refresh and stop items. The shuffle cases
     * leave handled false, so those items also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (id) {
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);

                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);

                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String trackDescription = "";

                // The share text prefers the service's now-playing text unless it equals no_track,
                // followed by the URI for a remote item. For example, "Tune" with remote URI U
                // gives "listening to Tune" plus a space and U. Without a current track the
                // playlist's current item goes through describeItem.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }

                    AudioItem audio = audioService.getCurrentItem();

                    if (audio != null && audio.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }

                        trackDescription += audio.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audio = playlist.getCurrentItem();
                        trackDescription = describeItem(audio);
                    }
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            }

            // The scroll position is saved before the expansion replaces the list contents, so
            // refreshPlaylistView can restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Radio77128.this.eventName();
                Radio77128.this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the list position each time the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch that suits the pending item. Dialog 2 is filled from the trackInfo
     * fields each time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                final AudioItem audio = pendingItem;

                // For a live stream, metadata is fetched with ShoutcastInfoTask unless the URI is
                // recorded in lastBadHtml, in which case the dialog shows straight away with empty
                // metadata.
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        if (isNewHtml(audio.uri)) {
                            pendingItem = audio;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackMetadata metaData) {
                                    // A failed query (null) marks this URI, so the next request
                                    // for it skips the fetch.
                                    if (metaData == null) {
                                        lastBadHtml = audio.uri;
                                    }
                                    showTrackInfo(audio, metaData);
                                }
                            };

                            infoTask = new ShoutcastInfoTask(listener);
                            infoTask.execute(new String[] {audio.uri});
                        } else {
                            showTrackInfo(audio, TrackMetadata.empty());
                        }
                    } else {
                        // Non-live tracks use AssetInfoTask for bundled assets and StreamInfoTask
                        // for everything else.
                        pendingItem = audio;
                        TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata meta) {
                                showTrackInfo(audio, meta);
                            }
                        };

                        if (audio.isAsset()) {
                            infoTask = new AssetInfoTask(trackListener);

                            try {
                                String target = audio.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // An asset path joins the playlist folder and the URI. For
                                // example, folder "music" and URI "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the URI alone.
                                if (folder != null && !"".equals(folder)) {
                                    target = folder + "/" + target;
                                }

                                AssetFileDescriptor assetDescriptor = getAssets().openFd(target);
                                infoTask.execute(new AssetFileDescriptor[] {assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (audio != null && audio.isRemote()) {
                                                showTrackInfo(audio, TrackMetadata.empty());
                                            } else {
                                                removeDialog(3);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new StreamInfoTask(trackListener);
                            infoTask.execute(new String[] {audio.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch. The removal is posted, so it runs
                    // after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String titleText;

                        // A null or empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }

                        textView.setText(titleText);
                    }

                    // Each section (artist, album, year, stream status, description) follows one
                    // pattern: its heading, divider and text are shown with the value when it is
                    // non-empty, and all three are hidden otherwise.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The restore scroll is posted, so it runs on a later pass of the main
                            // loop rather than during this prepare call.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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

                    break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes in applyTrackSound. A grant maps to
     * the matching RingtoneManager type for the stored track. The pending request is cleared after
     * any result, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * An expandable playlist may be stale after the activity comes back. A manager status of
     * EXPANDED expands again and SAVED reloads with a 24-hour max age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77128_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000);
                }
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back. The scroll position is
     * read from the view only while dialog 2 is showing; otherwise the field's last value stays
     * unsaved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Binds AudioService with a START intent under BIND_AUTO_CREATE, which creates the service if
     * needed. Each receiver is registered only if it is not already, and onStop unregisters and
     * clears all three, so starts and stops stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it. It then cancels the
     * cache task, unbinds, unregisters the receivers, stops the blinker with the time left
     * visible, and removes the pending progress updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77128_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached views are cleared so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * A primary color of -1 leaves the controls background unchanged. The text color goes to
     * applyToolbarTheme, where -1 means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result is acted on.
            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service holds this
     * playlist. Broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // Preparing shows the pause button early and resets the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // updateNowPlaying also restarts the 1000 ms progress updates.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change redraws the rows so that each row's state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked, unless the title already reads no_track; for example,
                // "Tune" after a stop shows "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs no action. An ERROR broadcast shows its message in the title
                // area when one is given.
                if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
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
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's last
     * playlist, reset repeat to OFF, apply the current shuffle mode, sync it to the service and
     * redraw the list. LOADED also saves it and refreshes the now-playing state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded = "com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean errorOccurred = "com.gardario.Music70s.radio.Radio77128.PlaylistManager.broadcast.ERROR".equals(action);

            if (playlistLoaded) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. If the service had none or had the old one, it is given the new
                // playlist.
                boolean idsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio77128_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (idsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (playlistNotLoaded) {
                // No usable saved copy exists, so the playlist is built again from the track
                // arrays.
                expandPlaylist();
            } else if (playlistExpanded) {
                boolean idsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio77128_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (idsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshButton();
            } else if (errorOccurred) {
                String phaseName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

                if (phaseName != null) {
                    PlaylistStatus phase = PlaylistStatus.valueOf(phaseName);

                    switch (phase) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the network and playback state on a
     * background thread, and reports whether anything changed. The radio field must be set before
     * execute, because doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio77128 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                AudioItem current = null;
                int count;
                // Read once per run, so every item is judged against the same network state.
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean idsMatch = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    if (idsMatch) {
                        current = radio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    count = radio.playlist.size();
                    changed = false;

                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameAudio = item.isSameAs(current);

                            if (radio.audioCacheService.isRegistered(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);

                                // A flagged entry stays flagged only on Wi-Fi with a cache file
                                // name whose file exists; otherwise the flag is removed.
                                if (cacheItem.flagged) {
                                    if (!(wifi && (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        radio.audioCacheService.setFlagged(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED entry is flagged when on Wi-Fi and
                                    // its file exists; otherwise it is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi && (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            radio.audioCacheService.setFlagged(fromUri, true);
                                        } else {
                                            radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are queued again only while downloads are
                                // allowed.
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!idsMatch || !sameAudio) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused. A stopped current item is left as it is.
                            if (idsMatch) {
                                if (sameAudio) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file checks above run; no playback
                    // states are touched.
                    count = radio.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (radio.audioCacheService.isRegistered(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);

                                if (cacheItem.flagged) {
                                    if (!(wifi && (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        radio.audioCacheService.setFlagged(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi && (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            radio.audioCacheService.setFlagged(fromUri, true);
                                        } else {
                                            radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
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
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
