/*
 * Shows one radio station's playlist in a list with a play/pause/stop bar and drives a separate
 * audio service. The service is bound in onStart and released in onStop; commands go to it as
 * start intents, and its state is read directly and through local broadcasts. The playlist comes
 * straight from resource arrays or, when expandable, from a playlist manager service whose result
 * broadcasts replace the playlist field and hand it to the audio service via syncServicePlaylist.
 * Row context menus lead to ringtone setting behind permission round trips, sharing, cache
 * downloads, and track info fetched by background tasks into dialog 2 behind progress dialog 3.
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

public class Radio77106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * this activity and the string "material" to get its answer.
     */
    private static AndromoActivity.ThemeHelper sParentReachability = new AndromoActivity.ThemeHelper();
    /**
     * The list this screen shows. The playlist manager broadcasts replace it wholesale. When
     * isSameAs reports that the service holds the same playlist, onServiceConnected swaps in the
     * service's own instance, so the current index and playback state are then shared by both
     * sides.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Last text written to the title bar, kept even when the view is missing. It is saved as
     * "StatusText" across recreation. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String trackName;

    protected RecyclerView recyclerView;
    /**
     * Also remembers the scroll position: saveListPosition stores its first fully visible row, and
     * restoreListPosition scrolls back to it whenever the adapter is set or refreshed.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Backing values for the track-info dialog (id 2). onTrackInfoLoaded fills them and
     * onPrepareDialog copies them into the views each time the dialog is shown.
     * onSaveInstanceState and onCreate carry them across recreation, so a reshown dialog keeps its
     * content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched for dialog 3. Context menu group 6 sets it before
     * showDialog(3), onPrepareDialog reads it to start the fetch, and onTrackInfoLoaded or a
     * cancel clears it. It is parcelled into saved state, and a non-null value after recreation
     * counts as the info dialog being active.
     */
    AudioItem pendingTrack;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop unbinds; code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private View trackInfoView;
    /**
     * Looked up lazily by setCurrentTimeText. The time blinker toggles its visibility while
     * playback is paused, so every path that stops the blinker also forces the view back to
     * VISIBLE.
     */
    private TextView timeView;
    /**
     * Found lazily by resetTimeDisplay and dropped in onStop. progressUpdater posts itself on the
     * seek bar when one exists and on timeView otherwise, which is why onStop removes the callback
     * from both.
     */
    private SeekBar seekBar;

    /**
     * Cached lookup for the title text. playTrack and onStop set it back to null. updatePlaybackUi
     * writes the service's now-playing text only while it is null, so a null here also marks the
     * title as needing a refresh.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable at creation
     * and is carried across recreation.
     */
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    /**
     * A request to show the refresh spinner that could not be honoured yet because the menu item
     * did not exist. onCreateOptionsMenu starts the spinner when it finds this set. The flag is
     * saved and restored with the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Play the first track once both the playlist and the service are available. True only on a
     * fresh creation not launched with fromNotification. It is cleared after the first attempt,
     * whether or not playback started.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra on a fresh creation; -1 means
     * none. It is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. The
     * playlist is then loaded, expanded and saved through that service instead of being built
     * inline.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track-info dialog is open; its OK button and its cancel clear it.
     * onPrepareDialog skips filling views when it is false. A true value at creation makes
     * loadPlaylist use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info fetch produced no metadata. isNewBadHtml compares
     * against it, so asking again for the same stream shows the dialog straight away with empty
     * metadata instead of fetching again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and dropped in onStop; its loops test isCancelled before every row, so a cancel
     * ends the scan early.
     */
    private CacheUpdateTask cacheUpdateTask;
    private CacheRequest pendingDownload;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist row waiting for a
     * permission answer. Both are -1 when nothing is pending, and the grant, decline and cancel
     * paths reset them. The storage permission request uses the type itself as its request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionSlot = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, with its text replaced on each call rather than a new toast
     * made per message.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor, which onCreate calls, before the control bar is tinted.
     */
    private int currentTextColor = -536870913;
    private int accentColor = -536870913;

    /**
     * True from the moment bindService is called until onStop unbinds. Together with serviceBound
     * it keeps onStart from binding twice. It also tells onStop that an unbind is due even before
     * the connection callback has arrived.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Capability switches for the row context menu. Each gates both the menu entry in
     * onCreateItemContextMenu and the matching case in onContextItemSelected; the ringtone entry
     * also needs telephony.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    /**
     * Each tick flips timeView between visible and invisible, which makes the elapsed time blink
     * while paused. blinkVisible carries the phase from one tick to the next.
     */
    private final Blinker timeBlinker = new Blinker(new Runnable() {
        @Override public void run()
        {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the main thread, so task callbacks can post
     * dialog changes back to the UI thread through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Index into StationNames, -1 until onCreate fills it with the default. Both share paths use
     * it for the fallback text "listening to" plus the station name when no track text exists.
     */
    int stationIndex = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on each bind. After storing the service it refreshes the control bar and restarts
        // the blinker if the service is paused on this playlist. It then reconciles the two
        // playlists and consumes the autoplay flags.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // onStop stops the blinker, so a paused state has to restart it here on rebind.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist, it gets this one. If it already holds the same
                // playlist, the activity adopts the service's instance and pushes it into the
                // adapter, so rows and service share one current index. A different playlist in
                // the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay must not interrupt the user, so it is allowed only when the service is
                // stopped, or paused on a different playlist. For example, a service paused on
                // this same playlist blocks autoplay, while one paused on some other playlist does
                // not.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // The flags are consumed here even when canAutoPlay is false, so a later rebind
                // cannot start a late autoplay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false; // autoPlayTrack takes precedence over autoPlayOnStart
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
        // Leaves audioService in place; only the bound flag drops.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Builds the "listening to" text. For example, title "Song", album "A", no artist, year "1975"
     * and uri "u" give "Song (A, 1975) u". With no title only the uri is used. A null item, or
     * one with neither title nor uri, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackName = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when some detail exists. For example, title "Song",
                // artist "Band", year "1977" and no album give "Song (Band, 1977)", while an album
                // alone gives "Song (A)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) trackName += ", " + artist;
                        if (hasYear) trackName += ", " + year;
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) trackName += ", " + year;
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // Remote items also carry their URI after the title text, so a shared message
                // includes the stream address.
                if (item.isRemote()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // The assembled text is wrapped in the listening_to resource format. An empty result stays
        // empty so callers can fall back to the station name.
        return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also used as the permission request code)
    private void saveRingtoneAfterPermission(final int type, final int index) {
        // Stored before anything else because the permission result callback only receives the
        // request code; onRequestPermissionsResult reads the row from pendingPermissionSlot.
        pendingPermissionType = type;
        pendingPermissionSlot = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Types 1 to 3 map to the three RingtoneManager types. Any other type sets nothing but
        // still clears the pending pair.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingPermissionSlot = -1;
            return;
        }
        // When the user has declined before, a confirm dialog explains why storage access is
        // needed. Only its OK button goes on to the system request; Cancel, any other button or a
        // dismissal forget the pending pair.
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldShowRationale) {
            String msg = getString(R.string.file_save_permission_request);
            showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The request code is the pending type, so onRequestPermissionsResult
                            // can map 1, 2 or 3 straight back to a ringtone type.
                            ActivityCompat.requestPermissions(Radio77106.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case Dialog.BUTTON_NEGATIVE: // fall through
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionSlot = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionSlot = -1;
                }
            });
        } else {
            // With no rationale needed, the request is made directly, again with the type as
            // request code. The pending pair stays set until the result arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing age as the
     * MAX_AGE_MILLISECS extra. Callers pass one day, 1*24*60*60*1000 = 86,400,000 ms, or 0. The
     * answer comes back as a PLAYLIST_LOADED broadcast, which installs the playlist, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion instead.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77106.PlaylistManager.action.LOAD", null, this, Radio77106_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77106_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * A color of -1 means no swatch, so the control bar keeps its background. The text color is
     * applied either way, and applyToolbarColor resolves -1 from the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo()
    {
    }
    void refreshTrackInfoViews()
    {
    }
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Result callback for every info fetch, invoked by the task listeners and directly by
     * onPrepareDialog. The pending fields are cleared at once so a later cancel of dialog 3 does
     * not target a finished task. The dialog swap is posted to the handler so it runs on the main
     * thread after the current dialog work returns.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingTrack = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // or null count as no metadata; anything else is treated as a stream report.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For a stream whose report has a song title, the dialog title becomes
                            // the item title, two line breaks, then the song, e.g. "Station" + eol
                            // + eol + "Song".
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online and zero as offline. The remaining
                        // lines list current and unique listeners, peak, maximum and bitrate, each
                        // ended by the platform line separator except the last.
                        shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, stream report and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that yielded nothing is remembered, so the next request for
                    // the same URI skips the network fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                            && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when the player is active and the service holds this activity's playlist;
     * otherwise play shows. For example, a service playing another playlist leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playerIsActive) {
        boolean forThisActivity = playerIsActive && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forThisActivity) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forThisActivity) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one. A null URI gives false, which
     * sends a live stream straight to the empty-metadata dialog.
     */
    private boolean isNewBadHtml(final String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * On API 23 and up, writing system settings needs the user to enable it on a settings screen.
     * After the user confirms, that screen opens for this app's package with request code 50.
     * onActivityResult then re-checks canWriteSettings and resumes with the stored type and row.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionSlot = index;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE: // fall through
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionSlot = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionSlot = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the control bar. A color of -1 asks for the primary color of the toolbar theme; if no
     * theme attribute resolves, currentTextColor keeps its previous value. accentColor is derived
     * from the theme, with currentTextColor as the fallback.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                currentTextColor = color;
            }
        } else {
            currentTextColor = color;
        }
        accentColor = currentTextColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), currentTextColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces the icon's own color with the tint and keeps its shape from the alpha
        // channel.
        if (image != null) image.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) image.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(currentTextColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(currentTextColor);

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) image.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, a non-live
     * item, and telephony when a ringtone is asked for. Each failure shows its own long toast. On
     * success the item, playlist folder and type go to SetRingtoneService, which answers by
     * broadcast.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range row reads as no item and gets
                // the could-not-get-item toast.
                final AudioItem item = (playlist.isValidIndex(index)) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and drops the text if the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Marks the row as current on this playlist. If the service is connected, it then gives the
     * service the playlist and starts playback at that row. Without a connected service, only the
     * current index changes. The item comes from the adapter, so a row the adapter cannot return
     * starts nothing.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            AudioService service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 3;
                service.setAutoPlay(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null; // force lookup
                // The play intent doubles as the bind intent when the connection is down. Binding
                // leads to onServiceConnected, which refreshes the UI, so the refresh here is only
                // needed when already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Keeps trackName even when no view exists, so the text survives in saved state.
     */
    private void setTrackTitle(String text) {
        trackName = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and the callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE      : stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION  : stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM         : stringId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Lowercases the fixed label and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String className = "Radio";
        className = className.toLowerCase();
        return className + "_event";
    }

    /**
     * Preferences file for audio settings. PLAYLIST_MODE and REPEAT_MODE are stored here, while
     * the list position uses the activity's own preferences. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
    }

    /**
     * The shuffle mode is set on both this activity's playlist and the service's, since they can
     * be different objects. It is then stored by enum name so getPlaylistOrder can read it back
     * with valueOf. commit writes synchronously.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setPlaylistOrder, except that the service changes mode through its setter; the
     * mode is also stored by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override public void onItemClick(int index)
    {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index;
     * onContextItemSelected decodes both. The track-info entry is added only when the row has an
     * item.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone; the notification and alarm entries do not.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio77106_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() { return false; }

    @Override protected boolean isParentReachable() {
        return sParentReachability.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Request 50 comes back from the write-settings screen. Its result code is not consulted;
     * canWriteSettings is asked again. If writing is allowed, the stored type and row continue
     * into saveRingtoneAfterPermission, which may then request storage access.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionSlot != -1) {
                        saveRingtoneAfterPermission(pendingPermissionType, pendingPermissionSlot);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionSlot = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons plus the prev, next, shuffle and repeat views.
     */
    @Override public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current row, or
        // at row 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service. Otherwise
            // only this playlist's current index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. The current state is read by
            // getPlaylistOrder, so the saved preference comes first.
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or
            // mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row index and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 belongs to some other menu and goes to the base
        // class.
        int index = item.getItemId();
        int groupId = item.getGroupId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (groupId) {
            case 1: { // set as ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveRingtoneAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: { // set as notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        saveRingtoneAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: { // set as alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        saveRingtoneAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: { // share track
                if (canShare) {
                    // Sharing uses the row's built text. When that text is empty, as for an item
                    // with neither title nor URI, the station name fills in.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            String subject = nowPlayingText;
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: { // track info
                if (playlist != null) {
                    AudioItem itemAtIndex = playlist.getItem(index);
                    if (itemAtIndex != null) {
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // this field.
                        pendingTrack = itemAtIndex;
                        showDialog(3);
                    }
                }
                break;
            }
            // Both groups play the chosen row.
            case 14: // fall through
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause
                if (audioService != null) {
                    Playlist currentPlaylist = playlist;
                    // Pause and stop go to the service only when it holds this playlist and the
                    // row index passes isCurrentIndex.
                    if (currentPlaylist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null) {
                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewinds a row. If it is the service's current track on this playlist, playback stops
            // and the cached progress goes to 0. Otherwise only the cached progress is reset,
            // which needs the cache service. The list redraws only when something changed.
            case 18: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 11: { // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Pending intent that plays the track once it has been downloaded.
                        int uniqueId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77106_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }
                        // Packs a pending load of the saved playlist file into the play intent, so
                        // whoever handles it later can bring back the playlist that the track
                        // index refers to.
                        Intent load = Radio77106_PlaylistManager.createLoadIntent(this, "Radio77106_playlist.json");
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent audioPlayIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                        if (audioPlayIntent != null) {
                            // Uses the bound cache service when present. Otherwise the same
                            // request goes out as a DOWNLOAD start intent with autoplay on and the
                            // play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, audioPlayIntent);
                            } else {
                                Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", audioPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and non-downloadable items are skipped; the download is queued
                    // without playback.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 19: { // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes through the bound service when there is one, or otherwise
                        // through a DELETE start intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77106_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) lets the inflated root keep the
        // id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it skips a relayout for them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean stateViewIsShowing = false;
        // Restores dialog and title state. A pending info fetch counts as the info view showing,
        // which later makes an expandable playlist load with max age 0 rather than one day.
        if (savedInstanceState != null) {
            stateViewIsShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = stateViewIsShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                stateViewIsShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackName = savedInstanceState.getString("StatusText");
            if (trackName != null) setTrackTitle(trackName);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean onBackExit = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay row is read only on a fresh creation, so rotating the screen does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            onBackExit = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay at start is skipped after recreation and when the intent carries
        // fromNotification.
        autoPlayOnStart = (savedInstanceState == null && !onBackExit);
        // If the playlist manager is idle, an expandable playlist is requested from it;
        // PLAYLIST_NOT_LOADED turns the request into an expansion. A non-expandable playlist is
        // built at once from the resource arrays and shown. If the manager is busy, this instance
        // only restores its flags and spinner and waits for the manager's broadcast.
        if (!Radio77106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77106_track_types, R.array.Radio77106_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age is one day (86,400,000 ms) normally, and 0 while track info is
                // showing or pending.
                loadPlaylist((!showingTrackInfo && !stateViewIsShowing) ? (1 * 24 * 60 * 60 * 1000) : 0);
            } else {
                // Inline build: files, titles, descriptions and types come from parallel resource
                // arrays, with shuffle from preferences and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77106/radio_playlist_8";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio77106_track_files,
                        R.array.Radio77106_track_titles,
                        R.array.Radio77106_track_descriptions,
                        R.array.Radio77106_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh creation while the manager is busy, whether the playlist is expandable is
            // recomputed; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77106_track_types, R.array.Radio77106_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio77106_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The screen rotation at creation is recorded.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the toolbar theme's primary color until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // Track-info dialog. Its content view is kept in trackInfoView for onPrepareDialog,
            // and OK and cancel both clear showingTrackInfo.
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets the pending track;
                        // removeDialog discards the managed dialog instance.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned as an action with its icon; otherwise
        // it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refresh is available. A spin requested before the menu
        // existed starts now that the item is known.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The running info fetch is cancelled and the pending track dropped. audioService is cleared
     * as the activity goes away.
     */
    @Override public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays true for actions finished here; cases that set it to false also pass
        // through to the base class.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // Prefers the service's now-playing text unless it is the no_track string, and
                // adds the URI when the current item is remote. Without a service track, the
                // current row of this playlist is described instead. The station name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String subject = nowPlayingText;
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Shuffle and repeat choices are applied and stored here but still reported as
            // unhandled, so the base class also sees them. Repeat choices are ignored when there
            // is no playlist.
            case R.id.shuffle_mode_off: setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null); handled = false; break;
            case R.id.shuffle_mode_on: setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null); handled = false; break;
            case R.id.repeat_mode_off: if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null); else handled = false; break;
            case R.id.repeat_mode_all: if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); else handled = false; break;
            case R.id.repeat_mode_single: if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); else handled = false; break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: handled = false; break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override public void onPause()
    {
        super.onPause();
        // The scroll position is stored on every pause so restoreListPosition can return to it.
        saveListPosition();
        configChanging = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2: {
                // Fills each section from the stored fields. A section's heading, rule and text
                // all hide when its value is null or empty, and an empty title shows
                // track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) return;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                View artistHRuleView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabelView != null) artistLabelView.setVisibility(View.VISIBLE);
                    if (artistHRuleView != null) artistHRuleView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelView != null) artistLabelView.setVisibility(View.GONE);
                    if (artistHRuleView != null) artistHRuleView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                View albumHRuleView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabelView != null) albumLabelView.setVisibility(View.VISIBLE);
                    if (albumHRuleView != null) albumHRuleView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabelView != null) albumLabelView.setVisibility(View.GONE);
                    if (albumHRuleView != null) albumHRuleView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                View yearHRuleView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabelView != null) yearLabelView.setVisibility(View.VISIBLE);
                    if (yearHRuleView != null) yearHRuleView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabelView != null) yearLabelView.setVisibility(View.GONE);
                    if (yearHRuleView != null) yearHRuleView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabelView != null) shoutcastLabelView.setVisibility(View.VISIBLE);
                    if (shoutcastHRuleView != null) shoutcastHRuleView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabelView != null) shoutcastLabelView.setVisibility(View.GONE);
                    if (shoutcastHRuleView != null) shoutcastHRuleView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHRuleView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabelView != null) descriptionLabelView.setVisibility(View.VISIBLE);
                    if (descriptionHRuleView != null) descriptionHRuleView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionLabelView != null) descriptionLabelView.setVisibility(View.GONE);
                    if (descriptionHRuleView != null) descriptionHRuleView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                final AudioItem track = pendingTrack;
                // With no pending track, as after a finished fetch, the dialog is removed by a
                // post outside this prepare call.
                if (track == null) {
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams query the stream server's report. A URI already known to yield
                // nothing gets the empty result at once.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackMetadata metadata) {
                                onTrackInfoLoaded(track, metadata);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                    } else {
                        onTrackInfoLoaded(track, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackMetadata metadata) {
                            onTrackInfoLoaded(track, metadata);
                        }
                    };
                    // Asset tracks are read from the app's assets, under the playlist folder when
                    // one is set: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". Other
                    // tracks are probed by URI with StreamInfoTask.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String filepath = track.uri;
                            String playlistPath = playlist != null ? playlist.folder : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                filepath = playlistPath + "/" + filepath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filepath)});
                        } catch (IOException e) {
                            // A missing asset drops the pending state and removes the progress
                            // dialog instead of showing info.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask uriTask = new StreamInfoTask(listener);
                        pendingTask = uriTask;
                        uriTask.execute(new String[]{track.uri});
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types chosen in saveRingtoneAfterPermission, and
        // the row comes from pendingPermissionSlot. A denial does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionSlot, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        // The pending pair is cleared after any result, including codes handled by the base class.
        pendingPermissionType = -1;
        pendingPermissionSlot = -1;
    }

    @Override protected void onRestart()
    {
        super.onRestart();
        // On returning to an expandable playlist, the manager's saved status decides whether to
        // expand again or reload with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio77106_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is parcelled only when a fetch is outstanding. The keys here must
        // match those read in onCreate.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The text fields are written even when the dialog is closed, so the last info survives
        // recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackName);
    }

    @Override public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start, and serviceBinding covers the gap before
        // onServiceConnected. The bind intent carries the START action.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only if absent, and onStop unregisters and nulls all three,
        // which keeps registrations paired. They go through LocalBroadcastManager, so only
        // in-process broadcasts arrive.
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
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses the service only if it is already connected from an earlier bind; otherwise
        // onServiceConnected does this later.
        updatePlaybackUi();
    }

    @Override public void onStop()
    {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio77106_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds if a bind is under way or done, then resets both flags.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (timeView != null) timeView.setVisibility(View.VISIBLE);
        }
        // progressUpdater may be queued on either view, so both queues are cleared.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    private void updatePlaybackUi() {
        // Only touches the controls when the service is on this playlist. A position of -1 shows
        // "0:00". While playing, progressUpdater is queued one second out to keep the time moving.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeString = "0:00";
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                }
                setCurrentTimeText(timeString);
                if (audioService.isPlaying() && timeView != null) {
                     timeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Same-playlist test used throughout: true only when both sides are present and isSameAs
        // agrees.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static current-playlist slot, which must be
        // filled before the SAVE intent starts the service.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77106.PlaylistManager.action.SAVE", null, this, Radio77106_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77106_playlist.json");
        Radio77106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist before calling, so playlist and newPlaylist are the same object
        // here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches, its index is kept and only the state is
                // copied. A service list that is not the same as the new one returns early, so the
                // service keeps its own playlist and setPlaylist is not reached.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by URI. For example, a track at index 4 in the old list and
                    // index 6 in the new one ends at 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrent = audioService.getCurrentItem();
                        if (audioServiceCurrent != null) {
                            currentIndex = newPlaylist.indexOf(audioServiceCurrent);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioServiceCurrent.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 from both lookups fails isValidIndex and leaves the new list's index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, so its rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service exists and a new list is given, including when the
            // service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service is pointed at its current file and asked to merge this
        // activity's cache file.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77106_cache.dat");
        }
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDownload = null;
        }
    };

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77106_PlaylistManager.class);
        // The manager's current-playlist slot is filled with a playlist from a bare expander that
        // carries the name, order, repeat and owner. The EXPAND intent then names the resource
        // arrays to expand and asks for a save afterwards. The spinner stops on PLAYLIST_EXPANDED
        // or ERROR_EXPANDING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77106/radio_playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77106_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77106_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77106_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77106_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77106_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77106_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and given later playlists through setPlaylist; the saved
        // scroll position is reapplied afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77106));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay waits for both a playlist and a service. Whichever of this method and
        // onServiceConnected first has both consumes the flags.
        if (playlist == null || audioService == null) return;

        // Same rule as onServiceConnected: play only if the service is stopped or paused on
        // another playlist. The requested row is reset after the attempt whether or not playback
        // starts, and autoPlayOnStart is cleared with it.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayOnStart = false;
    }

    private Playlist.ShuffleMode getPlaylistOrder()
    {
        SharedPreferences preferences = getAudioPreferences();
        String saved = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // The stored value must be an enum constant name, as setPlaylistOrder writes it; valueOf
        // throws IllegalArgumentException for anything else.
        Playlist.ShuffleMode state = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        // Without a stored choice, the order falls back to this playlist's mode, then the
        // service's, then SEQUENTIAL.
        if (state == null) {
            if (playlist != null) {
                state = playlist.shuffleMode;
            } else if (audioService != null) {
                state = audioService.getShuffleMode();
            } else {
                state = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return state;
    }

    /**
     * Defaults to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
        if (options != null) {
            int listIndex = options.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so row 0 is stored instead.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current row are stored alongside the scroll row.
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
     * With the menu item present, the spinner expands at once and the flag stays false. Otherwise
     * the flag is set so onCreateOptionsMenu starts it later. For example, onCreate calling this
     * during an expansion, before the menu exists, leaves refreshSpinning true.
     */
    private void startRefreshProgress()
    {
        boolean refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        refreshSpinning = refreshInProgress;
    }

    /**
     * Collapses the spinner if it is shown and clears any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Before API 23, no per-app permission is needed to write system settings.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    private void resetTimeDisplay()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Applies audio service broadcasts to the control bar, and ignores all of them while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String audioState = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetTimeDisplay();
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already reads no_track.
                        if (trackName != null && !trackName.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // A pause starts the blinking time; prepare, play and stop end it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change, so their indicators follow playback.
                RecyclerView.Adapter myAdapter = recyclerView.getAdapter();
                if (myAdapter != null) myAdapter.notifyDataSetChanged();
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar moves only if it has been looked up; the time text updates in both
                // cases.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text while the service is stopped is
                // blanked instead, unless the title already reads no_track, so a stopped player
                // does not show a stale track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (trackName != null && !trackName.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(intentAction)) {
                // Error messages replace the track title; a missing message changes nothing.
                String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }

    /**
     * Installs playlists that come back from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list when it
                // had none or held the same list as the old one.
                boolean initialPlaybackStarted = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        initialPlaybackStarted = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // The manager hands over the result through its static current-playlist slot.
                // Repeat is reset to OFF, and shuffle is taken from preferences.
                Playlist newPlaylist = Radio77106_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The installed list is saved straight back through the manager.
                    savePlaylist();
                    if (initialPlaybackStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean initialPlaybackStarted = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        initialPlaybackStarted = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio77106_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same install as PLAYLIST_LOADED without the save, since the expand request
                    // already asked the manager to save. The spinner stops whether or not a
                    // playlist arrived.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (initialPlaybackStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio77106.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner. The status extra must
                // be a PlaylistStatus name.
                String errorStatus = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for every playlist row with the
     * files on disk and with what the service is playing. It returns whether any record changed,
     * so onPostExecute can redraw the list. It reads everything through activity, which must be
     * set before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Void,Void,Boolean> {
        Radio77106 activity;

        @Override
        protected final Boolean doInBackground(Void... aVoid) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiFlag = NetworkState.isWifi();
                boolean mobileFlag = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSameAs(servicePlaylist);
                    // Rows are matched against the service's current item only when the service
                    // holds this playlist; otherwise they are compared with AudioItem.empty().
                    AudioItem audioServiceCurrent = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) continue;
                        String itemUri = trackItem.uri;
                        boolean isCurrent = trackItem.isSameAs(audioServiceCurrent);

                        // Rows the cache has not registered skip the file checks but can still get
                        // a playback state below.
                        if (activity.audioCacheService.isRegistered(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            boolean isFlagged = cacheItem.flagged;
                            // A flagged record keeps its flag only while on Wi-Fi with a non-empty
                            // file name whose file exists. Off Wi-Fi, available stays false, so
                            // the flag is dropped.
                            if (isFlagged) {
                                boolean available = false;
                                if (wifiFlag) {
                                    String filename = cacheItem.fileName;
                                    available = (activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists());
                                }
                                if (!available) {
                                    activity.audioCacheService.setFlagged(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded, unflagged record becomes flagged when its file is
                                // confirmed, and otherwise falls back to NONE; either way the
                                // record has changed.
                                boolean available = false;
                                if (wifiFlag) {
                                    String filename = cacheItem.fileName;
                                    available = (activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists());
                                }
                                if (available) {
                                    activity.audioCacheService.setFlagged(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // QUEUED rows are queued for download again when downloads are
                            // allowed. PLAYING or STREAMING rows that are not the service's
                            // current track on this playlist become STOPPED.
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            if (mobileFlag && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(trackItem.uri);
                                }
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the record
                        // as it is.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) continue;
                        String itemUri = trackItem.uri;
                        if (activity.audioCacheService.isRegistered(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            boolean isFlagged = cacheItem.flagged;
                            if (isFlagged) {
                                boolean available = false;
                                if (wifiFlag) {
                                    String filename = cacheItem.fileName;
                                    available = (activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists());
                                }
                                if (!available) {
                                    activity.audioCacheService.setFlagged(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (wifiFlag) {
                                    String filename = cacheItem.fileName;
                                    available = (activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists());
                                }
                                if (available) {
                                    activity.audioCacheService.setFlagged(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // true means at least one record changed during the pass.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only after a finished, uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Boolean aBoolean) {
            if (!isCancelled() && aBoolean && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the elapsed time once a second. It reads the service position and shows "0:00" for
     * -1. It re-posts itself on the seek bar, or else on timeView, only while playing, so it ends
     * by itself after a pause or stop, or when the service is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
