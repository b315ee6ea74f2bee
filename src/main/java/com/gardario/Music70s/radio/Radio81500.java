/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring the service's state, position and now-playing text in the controls through local
 * broadcasts. The playlist is either built directly from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio81500_PlaylistManager. That
 * manager receives and returns playlists through a static field and answers with broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, a list refresh and a hand-off to the service.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so each start is paired with one stop. Per-track context menu actions open
 * a track-info dialog fed by background metadata tasks, set ringtone-style sounds through storage
 * and write-settings permission flows, share the track and control downloads in the audio cache
 * service.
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
 * Acts as click listener for the transport buttons and as both item-click and context-menu
 * listener for PlaylistAdapter, which refreshList creates with this activity passed in those
 * roles.
 */
public class Radio81500 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Feature enabler flags
    private static boolean enabled = true;

    // static AndromoParentChecker for Radio81500
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    // Display rotation and configuration change state
    private int rotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean configChanging;

    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex; both share paths
     * use it to name the station when no track text can be built.
     */
    int stationIndex = -1;

    /**
     * The list's playlist; it can be swapped for the service's own instance in onServiceConnected
     * or for a manager-delivered playlist in PlaylistManagerReceiver, so code should read the
     * field each time rather than keep an older reference.
     */
    private Playlist playlist;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop; the service and playlist manager events arrive through it.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * State of a pending ringtone request kept across the asynchronous permission dialogs:
     * permissionRequestCode is the menu action (1 ringtone, 2 notification, 3 alarm) and
     * permissionType is the playlist position passed to setRingtoneWithPermission. Both go back to
     * -1 once the request is carried out, refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionType = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The refresh menu item while the menu keeps it, else null; showRefreshProgress falls back to
     * progressStartPending when it is null.
     */
    private MenuItem refreshItem;
    /**
     * Each receiver is non-null only between onStart and onStop, which lets onStart register it
     * once and onStop unregister it once.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * visible toast instead of stacking another one.
     */
    private Toast toast = null;
    private TextView titleView;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the music controls' background.
     */
    private int swatchColor;
    /**
     * Colour applied to the play, pause and stop icons and to the title and time text;
     * applyThemeColors sets it from the theme or from the toolbar gradient colour.
     */
    private int toolbarColor = -536870913;
    /**
     * Accent colour derived by applyThemeColors from the themed context, based on toolbarColor.
     */
    private int accentColor = -536870913;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the progress, and the flag survives recreation through the
     * instance state.
     */
    private boolean progressStartPending;
    /**
     * serviceBinding marks a bind that has been requested, serviceBound a connection that has
     * arrived; onStart binds only when both are false and onStop unbinds when either is true, so
     * one bindService is matched by one unbindService.
     */
    private boolean serviceBinding = false, serviceBound = false;
    /**
     * All start false; each gates its entry in onCreateItemContextMenu and its action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
    /**
     * Gates the share entry of the item context menu and its action.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses whether the share menu item is shown as an action icon or removed from the options
     * menu.
     */
    private boolean showShareIcon = true;
    /**
     * Whether the refresh menu item is kept; it is set when the playlist is expandable and saved
     * with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable on the track resource arrays: when true the playlist goes
     * through the playlist manager and is saved in onStop and reloaded in onRestart, otherwise
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;

    // Track index from the AutoPlayTrack extra of the starting intent, played once the
    // service and the playlist are ready. -1 means no auto-play.
    private int autoPlayTrack = -1;

    // Plays the first track once the service and the playlist are ready.
    private boolean autoPlayPending;

    /**
     * Button references found lazily with findViewById and reused afterwards.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    /**
     * Connection for AudioService: on connect it keeps a reference to the service, refreshes the
     * controls, resumes blinking for a paused track of this playlist, settles which playlist
     * instance the service uses and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service read through its serviceRef,
            // which only works while the service runs in this process; the reference read can be
            // null, which the later steps check.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi does nothing unless the service is on this playlist, so running it
            // before the hand-off below only affects a service already holding it.
            updatePlaybackUi();

            if (audioService != null) {
                // onStop stops the blinker, so a track of this playlist that is still paused on
                // reconnect starts blinking again here.
                if (isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Hand-off rules: a service with no playlist or an empty one is given this activity's
            // playlist; a service already holding the same playlist keeps its instance and the
            // activity and adapter switch to it, so current index and state are shared; a service
            // on another playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the playlist to the service
                    audioService.setPlaylist(playlist);
                    // Requests from this activity carry the player type value 3, and it is set on
                    // the service directly here along with turning its auto-play off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's copy when it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the starting intent is played here when the service
                // connects after the playlist exists; refreshList covers the opposite order.
                // Clearing the index afterwards makes the request run at most once.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, the track starts only when the service is stopped, or
                    // paused on a different playlist.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Request to auto-play playlist triggers the service to start playing it.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    private AudioService audioService;

    /**
     * Cache service binding state; onServiceDisconnected clears both this and cacheBound.
     */
    private CacheRequest cacheBinding;

    /**
     * Bound AudioCacheService or null; context menu actions call it directly when set and
     * otherwise start the service with an intent.
     */
    private AudioCacheService cacheService;

    // flag to set when the audio cache service is bound
    private boolean cacheBound;

    /**
     * On connect the cache service is given audio_cache.dat as its current file and the activity's
     * own cache file is queued for a merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder)service;

            AudioCacheService audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheService = audioCacheService;
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio81500_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Blinks the elapsed-time view while playback is paused: each tick flips textBlinkState and
     * shows or hides the view. startBlinking and stopBlinking drive it, and stopBlinking makes the
     * view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    private boolean textBlinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and elapsed time from the service once, then reposts itself one second
     * later while the service reports playing, so the loop ends by itself when playback stops;
     * onStop removes it from both views. A position of -1 is shown as 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when one is known and through the
                        // time view otherwise, matching the two views whose callbacks onStop
                        // removes.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Elapsed time view, looked up lazily by setTimeText and kept across onStop.
     */
    private TextView timeView;
    /**
     * Last text given to setTitleText; saved in the instance state and compared against the
     * no_track string when playback stops.
     */
    private String statusText;

    /**
     * Builds share text for a track. With a title, extra fields follow in parentheses separated by
     * commas, e.g. title Intro, no album, artist Band, year Y gives "Intro (Band, Y)"; a remote
     * item then gets a space and its URI appended. The result is wrapped in the listening_to
     * string, or is empty when there was nothing to describe, so callers can fall back to the
     * station name.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasTitle = (title != null && title.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Without a title the URI is used alone. With neither, the description and the result
            // are empty.
            if (hasTitle) {
                description = title;
                // The parenthesis is added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += (", " + artist);
                        }
                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += (", " + year);
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                if (audioItem.isRemote()) {
                    // Here the description already holds the title, so the space before the URI is
                    // always added.
                    description = description.length() > 0 ? description + " " : description;
                    description += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Carries out a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is held.
     * With the permission it calls setRingtoneByType at once, mapping request code 1, 2, 3 to
     * sound type 1, 2, 4; without it the request stays in the fields and either an explanation
     * dialog or the system request is shown, and onRequestPermissionsResult finishes it.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Stored first because the dialog and permission callbacks arrive later and read these
        // fields instead of the parameters.
        permissionRequestCode = requestCode;
        permissionType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again if the user accepts it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored request code, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(Radio81500.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionType = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is granted
            switch (requestCode) {
                case 1:
                    setRingtoneByType(position, 1);
                    break;

                case 2:
                    setRingtoneByType(position, 2);
                    break;

                case 3:
                    setRingtoneByType(position, 4);
                    break;

                default:
                    break;
            }
            // The request is finished on this path, so the pending state is cleared.
            permissionRequestCode = -1;
            permissionType = -1;
        }
    }

    /**
     * Asks Radio81500_PlaylistManager to load the saved playlist file; maxAge is in milliseconds,
     * 86400000 for one day and 0 when track-info state is being restored. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistAsync(long maxAge) {
        // Start the service to load the playlist asynchronously
        Intent service = new Intent(
                "com.gardario.Music70s.radio.Radio81500.PlaylistManager.action.LOAD",
                null,
                this,
                Radio81500_PlaylistManager.class);
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81500_playlist.json");
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * URI of the last live stream whose metadata fetch returned null or the empty metadata;
     * onPrepareDialog shows empty metadata for that URI instead of fetching again. It is kept in
     * the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be on screen; cleared by its OK button or by
     * cancelling it, and restored on recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog; reset to 0 for each new item
     * and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable,
     * so a recreated activity knows a fetch was under way and loads the playlist with a max age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * Task fetching the metadata; cancelled by cancelling dialog 3 and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Texts shown in the track-info dialog, set by showTrackInfo and saved in the instance state;
     * showTrackInfo empties artist, album and year each time.
     */
    String trackTitle, trackAlbum, trackArtist,
            trackYear, trackShoutcast, trackDescription;

    /**
     * Receives the fetched metadata and shows it: the work is posted to the main-thread handler,
     * where the progress dialog is removed, the text fields are filled and dialog 2 is shown, with
     * onPrepareDialog copying the fields into its views. Null or the shared empty metadata gives
     * only the item's title and description.
     */
    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // null references so that cancel of dialog can't cancel the task
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The identity test catches the shared TrackMetadata.empty() instance, which
                    // is treated like null.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String SEPARATOR = System.getProperty("line.separator");

                        // The song title follows the item title after a blank line, e.g. item
                        // Station and song Tune give Station, an empty line, then Tune; an empty
                        // song title leaves only the item title.
                        trackTitle = metadata.getSongTitle().length() > 0
                                ? audioItem.title + SEPARATOR + SEPARATOR + metadata.getSongTitle()
                                : audioItem.title;

                        // A status of 0 is reported as offline and any other value as online.
                        boolean online = (metadata.status != 0);

                        String statusArg = getString(online
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate, joined with the platform line separator.
                        trackShoutcast = statusArg
                                + SEPARATOR
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + SEPARATOR
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + SEPARATOR
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + SEPARATOR
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;

                    // New info starts at the top; setting showingTrackInfo before showDialog lets
                    // onPrepareDialog fill the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String html = audioItem.uri;
                    isDifferentFromLastBad(html);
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

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist;
     * otherwise the play button is shown, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isPlayingThisPlaylist();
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
     * False for a null URI, so a live stream without a URI is shown with empty metadata instead of
     * being fetched.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when the app may not write system settings: after the user agrees, the system screen
     * for this package's write-settings access opens with request code 50 and onActivityResult
     * resumes the stored request. Declining or cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionType = -1;
                    }
                });
    }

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
     * Colours the player controls. A color of -1 takes the primary colour from the toolbar theme
     * attribute, leaving toolbarColor as it was if the attribute does not resolve; any other value
     * is used directly. The same attribute then gives the accent colour. onCreate calls this with
     * -1 and onToolbarSwatchReady with the toolbar gradient colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attributeId = ThemeUtils.resolveAttribute(
                    this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                Context colorTheme = ThemeUtils.getThemedContext(
                        this, attributeId);
                color = ThemeUtils.getPrimaryColor(colorTheme);
                this.toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        accentColor = toolbarColor;

        int attributeId = ThemeUtils.resolveAttribute(
                this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            Context colorTheme = ThemeUtils.getThemedContext(
                    this, attributeId);
            accentColor = ThemeUtils.getAccentColor(
                    colorTheme, toolbarColor);
        }

        // Only toolbarColor is applied to the views: as an SRC_IN filter on the icons, so each
        // icon keeps its shape and takes that colour, and as text colour.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, the
     * item not a live stream, and for ringtones (type 1) a phone radio; each failure shows its own
     * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the type.
     */
    private void setRingtoneByType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName throws IllegalArgumentException for types other than 1,
                        // 2 and 4.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; onStop keeps timeView but clears titleView and seekBar.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Plays one track through the service. The playlist's current index is set first, so the
     * playlist handed to the service already points at it; nothing is sent when the adapter has no
     * item there or the service is not connected. The play intent carries the track index, and a
     * bind is started if the service is not yet bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter rather than the playlist, so a position the adapter
        // cannot resolve sends nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Give the playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Create the intent to start the AudioService and send the track index
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Radio81500.this,
                        audioService.getClass());

                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
                // again, since it sets the title only while titleView is null.
                titleView = null;

                // Bind to the AudioService only if not already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText for the instance state and the Stopped checks, then shows it if
     * the title view exists.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Name used in toasts for sound types 1, 2 and 4; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Syncs the controls with the service, but only while it holds this playlist. The title is
     * refreshed only when titleView is null, the time shows the position or 0:00 for -1 or no
     * track, and while playing positionUpdater is scheduled one second later to keep the time
     * moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    setTimeText(position != -1
                            ? TimeFormatter.format(position)
                            : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(positionUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to write the playlist to Radio81500_playlist.json. The playlist is put in
     * the manager's static field before startService, so the manager finds it when the intent is
     * handled.
     */
    private void savePlaylist() {
        // Start the service to save the playlist asynchronously
        Intent service = new Intent(
                "com.gardario.Music70s.radio.Radio81500.PlaylistManager.action.SAVE",
                null,
                this,
                Radio81500_PlaylistManager.class);
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81500_playlist.json");

        // Tell the service to pass the playlist through a static field rather then using
        // a parcelable and the Intent extras.
        Radio81500_PlaylistManager.setLoadedPlaylist(playlist);
        startService(service);
    }

    /**
     * True only when the service exists, this activity has a playlist and the service's playlist
     * isSameAs it; AudioServiceReceiver drops every broadcast while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to this activity's playlist and separately to the service's playlist, which
     * may be another instance, then stores the enum name under PLAYLIST_MODE for getShuffleMode.
     * commit writes synchronously, so the value is stored before the next read.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the repeat mode on the service and on this playlist and stores its name under
     * REPEAT_MODE; the message, when given, is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fills in the track info dialog fields from the item and its stream metadata
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Prepares a newly delivered playlist before it replaces the service's. If the service
        // holds nothing, the new playlist is simply given to it. If the service's playlist does
        // not match the activity's, the service is left alone unless it isSameAs the new playlist,
        // in which case the service's track is located in the new list and made current. When the
        // service had a playlist and the method did not return, its playback state is copied onto
        // the new playlist before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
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

    /**
     * Only acts when the time view is known; the view is made visible again because the blinker
     * may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Builds radio_event from the lowercased activity type.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the per-track actions: the group id is the action code (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id the position, which onContextItemSelected
     * reads back. Track info is offered only for a real item, the ringtone entry also needs a
     * phone radio, and positions outside the playlist get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhone()) {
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
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With the access granted the stored request goes on to
     * setRingtoneWithPermission, which may still ask for storage access; without it the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the WRITE_SETTINGS permission screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // WRITE_SETTINGS permission has been granted.
                if (permissionRequestCode != -1 && permissionType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionType);
                }
            } else {
                permissionRequestCode = -1;
                permissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent = null;

            // Play hands this playlist to the service and starts its current track, or track 0
            // when there is no playlist.
            if (id == R.id.play) {
                // Play
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Radio81500.this,
                            audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE",
                            3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            // Pause and stop go to the service whichever playlist it holds.
            if (id == R.id.pause) {
                // Pause (or resume)
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Radio81500.this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.stop) {
                // Stop
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio81500.this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            // When the service plays this playlist it moves to the previous track; otherwise only
            // the local playlist's current index moves and the list is redrawn, without starting
            // playback. Next below works the same way.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getPreviousAction(), null, Radio81500.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(), null, Radio81500.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // Toggles between SEQUENTIAL and SHUFFLE and says which with a toast.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with no playlist or no mode
                // counting as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id is the action and the item id is the playlist position, as set in
        // onCreateItemContextMenu. An item id of -1 means no position and goes to the superclass.
        final int position = item.getItemId(), requestCode = item.getGroupId();
        String shareText = "";
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        Intent intent = null;

        // Actions 1 to 3 need write-settings access first and then go through
        // setRingtoneWithPermission with the same code.
        switch (requestCode) {

            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share uses describeTrack and falls back to the station name when it returns empty
            // text.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = describeTrack(audioItem);
                            shareText = shareText.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationNames.getName(this,
                                            stationIndex))
                                    : shareText;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info: the item is remembered and the progress dialog shown; onPrepareDialog
            // for dialog 3 starts the fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and then play, only for downloadable items that are not live streams. A
            // play intent for AudioService is wrapped in a PendingIntent and given to the cache
            // service, which is called directly when bound and otherwise started with a DOWNLOAD
            // intent carrying it.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play and playlist-load intents are not merged with each other or with
                        // earlier ones.
                        int playRequestCode = RequestCodes.next();
                        final Playlist playerPlaylist = playlist;
                        String title = audioItem.title;

                        // Create the playback intent
                        intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                        if (playerPlaylist != null) {
                            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playerPlaylist.id);
                        }

                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio81500_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }

                        // Create the playlist load intent
                        Intent loadIntent = Radio81500_PlaylistManager.newLoadIntent(this,
                                "Radio81500_playlist.json");
                        // The play intent also carries a PendingIntent for the playlist manager's
                        // load action on Radio81500_playlist.json.
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                playRequestCode,
                                intent,
                                0);

                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // start the cache service to download the item and play it once it is cached
                                Intent downloadIntent = new Intent(
                                        "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        Radio81500.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: queued on the bound cache service, or requested with AUTOPLAY false
            // through an intent when it is not bound.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    Radio81500.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both codes play the track at the position.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the position is the service's current track in this
            // playlist.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets a track's progress: if it is the service's current track of this playlist,
            // playback is stopped; the cached progress is set to 0 when the cache service is
            // bound. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null,
                                    Radio81500.this.getApplicationContext(),
                                    AudioCacheService.class);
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
        // Every handled action reports the menu item as consumed, whether or not it did anything.
        return true;
    }

    /**
     * Builds the screen in order: the inflated controls, the button listeners and the list, then
     * the saved state, the auto-play request and the playlist itself, followed by volume control,
     * ad, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Important to call the Activity superclass onCreate() here
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81500_activity_title);

        // The controls layout is inflated into the music_controls stub before any of the buttons
        // are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            // Inflate ViewStub before get view reference.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the UI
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

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that its size does not change with the adapter
        // contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1 in each new instance, so this runs on every creation.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Set when track info was being shown or fetched before the activity was recreated
        boolean trackInfoRequested = false;
        // Restores the fields written by onSaveInstanceState; a saved pendingItem counts as a
        // track-info request even when the dialog was not yet showing.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so recreation does not repeat the request.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and any other one is built here from the resource arrays and shown at once.
        if (!Radio81500_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81500_track_types,
                    R.array.Radio81500_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The saved playlist may be up to one day old, unless track info
                // state is being restored.
                long maxAge;
                // Restoring track-info state asks for a max age of 0 instead of one day.
                if (!showingTrackInfo
                        && !trackInfoRequested) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylistAsync(maxAge);
            } else {
                // The four arrays give file, title, description and type per track; shuffle mode
                // comes from getShuffleMode and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio81500/radio_playlist_47";
                expander = expander.addTracks(
                        this,
                        R.array.Radio81500_track_files,
                        R.array.Radio81500_track_titles,
                        R.array.Radio81500_track_descriptions, R.array.Radio81500_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still works out the expandable and refresh
            // flags, and after recreation they come from the saved state. A running expansion
            // shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable =
                        refreshNeeded =
                                Playlist.isExpandable(this,
                                        R.array.Radio81500_track_types,
                                        R.array.Radio81500_track_files);
            }
            if (Radio81500_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Handle requests to change the volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation of the default display when the activity is created.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a layout inflated once and kept in trackInfoView; dialog 3 is
     * an indeterminate progress dialog shown while the info is fetched. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one and onPrepareDialog runs again. Once the
                // task has reported, showTrackInfo has cleared pendingTask and cancelling does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share icon, the share item is forced to show as an action with its icon;
        // otherwise it is removed.
        if (showShareIcon) {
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

        // The refresh item is kept only when refreshNeeded; a progress request made before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and the menu already filled here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the activity goes
     * away.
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
     * Refresh keeps the list position and rebuilds the playlist from resources. Share prefers the
     * service's now-playing text, then describeTrack on the current item, then the station name.
     * Shuffle items fall through to the superclass after setting the mode; repeat items return
     * true only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();

        switch (itemId) {

            case R.id.refresh:
                // Save the list position so we can keep the same place in the list when
                // it has been reloaded
                saveListIndex();

                // Refresh the list
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case R.id.share:
                String shareText = "";
                // The service's text counts only if non-empty and not equal to the no_track
                // string; a remote current item adds its URI, so with no usable title the share
                // text is the URI alone.
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.isRemote()) {
                        shareText = shareText.length() > 0
                                ? shareText + " "
                                : shareText;
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to listening_to with the station name.
                shareText = shareText.length() == 0
                                ? getString(R.string.listening_to,
                                        StationNames.getName(this,
                                                stationIndex)) : shareText;

                // Create the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            default:
                break;
        }

        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        saveListIndex();
        configChanging = false;
    }

    /**
     * Dialog 2 copies the track fields into the views, hiding the heading, line and text of each
     * empty section. Dialog 3 starts the metadata fetch for pendingItem by item kind, or removes
     * itself when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows track_has_no_title.
                        titleView.setText((trackTitle != null && trackTitle.length() > 0)
                                ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out and the
                                // text has its height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the saved scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                }
                break;
            }
            case 3:
            {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are queried with a stream-info task unless the URI matches the
                    // last failed one, in which case empty metadata is shown without a fetch.
                    if (audioItem.type.isLiveStream()) {
                        String html = audioItem.uri;
                        if (isDifferentFromLastBad(html)) {
                            pendingItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    // A null or empty answer marks the URI as bad, so the next
                                    // request for it skips the fetch.
                                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, trackMetadata);
                                }
                            };
                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }
                        };
                        // Asset items are read from the app's assets through an
                        // AssetFileDescriptor; other items go to a remote stream-info task.
                        if (audioItem.isAsset()) {
                            AssetInfoTask localInfoTask = new AssetInfoTask(callback);
                            pendingTask = localInfoTask;
                            try {
                                String file = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The playlist folder is prefixed when set, e.g. folder music and
                                // uri a.mp3 open music/a.mp3; an empty folder opens the uri as it
                                // is.
                                file = (folder != null && !"".equals(folder))
                                        ? (folder + "/" + file)
                                        : file;
                                localInfoTask.execute(new AssetFileDescriptor[]
                                        { getAssets().openFd(file) });
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch is dropped and the
                                // dialog shows the item without metadata.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item the progress dialog is removed on a later pass of the main
                    // loop rather than during this prepare call.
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request with the same 1, 2, 3 to 1, 2, 4 mapping, using
     * permissionType as the position. A cancelled request has empty result arrays and does
     * nothing. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneByType(permissionType, 1);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneByType(permissionType, 2);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneByType(permissionType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionType = -1;
    }

    /**
     * For an expandable playlist the manager's saved status decides: EXPANDED reruns the
     * expansion, SAVED reloads the file with a one-day max age, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81500_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L); // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, so configChanging stays true until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the state that onCreate reads back under the same keys. The dialog's scroll
        // position is captured only while the track-info dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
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

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to the audio service unless a bind is pending or done, registers the three local
        // receivers once, and refreshes the controls.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(Radio81500.this);

        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service when the activity starts if not bound already
            // and not in the process of doing so
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.gardario.Music70s.radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The service's state, now-playing text, position, track change and error broadcasts all
        // go to AudioServiceReceiver.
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

        // Results from the ringtone service go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Loaded, not-loaded, saved, expanded and error events of this activity's playlist manager
        // go to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter play7Filter = new IntentFilter("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            play7Filter.addAction("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            play7Filter.addAction("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            play7Filter.addAction("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            play7Filter.addAction("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.ERROR");
            play7Filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, play7Filter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless a save is in progress, cancels the
        // cache sync, unbinds, unregisters the receivers, stops the blinker and position updates,
        // and drops cached views so they are looked up again.
        super.onStop();

        if (playlistExpandable && !Radio81500_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens once a bind was started, connected or not. The flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        if (blinker != null) {
            blinker.stop();
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }

        if (timeView != null) {
            timeView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        // Cleared so setTitleText and resetProgress look the views up again; timeView is kept.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int gradientColor) {
        // A swatch of -1 leaves the controls' background as it was; the gradient colour is passed
        // to applyThemeColors, where -1 means the theme colour.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(gradientColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Layout whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81500_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // ----------- AndromoParentChecker methods -----------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ThemeHelper with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ----------- End of AndromoParentChecker methods -----------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored preference wins; otherwise the playlist's mode, then the service's, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist() {

        // Start the service to expand the playlist asynchronously
        Intent service = new Intent(
                "com.gardario.Music70s.radio.Radio81500.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio81500_PlaylistManager.class);

        // Rebuilds the playlist in the manager: a playlist with the name, modes and owner but no
        // tracks goes through the static field, and the intent carries the ids of the four track
        // arrays, the file name and a request to save after expanding. The result arrives as
        // PLAYLIST_EXPANDED, and progress shows at once or when the menu appears.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio81500/radio_playlist_47";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Tell the service to pass the playlist through a static field rather
        // than using a parcelable and the Intent extras.
        Radio81500_PlaylistManager.setLoadedPlaylist(expander.build());
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81500_track_files);
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81500_track_titles);
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81500_track_descriptions);
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81500_track_types);
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81500_playlist.json");
        service.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshProgress();
    }

    private SharedPreferences getPrefs() {
        // Named preference file for the shuffle and repeat modes; the list position and playback
        // state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }

    private void refreshList() {
        // Points the list at the current playlist, creating the adapter on the first call and
        // swapping its playlist afterwards, and scrolls to the saved position. With a playlist and
        // a connected service it then carries out any pending auto-play, which starts only when
        // the service is stopped or paused on another playlist.
        if (recyclerView == null) {
            return;
        }
        // Set the list adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio81500));
        } else {
            final PlaylistAdapter adapter;
            adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Handle a request to auto play a track in the playlist
            if (autoPlayTrack >= 0) {
                boolean isPlaylistBound = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistBound)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track index is used up whether or not it was played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Request to auto-play playlist triggers the service to start playing it.
                boolean isPlaylistBound = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistBound)) {
                    playTrack(0);
                }
            } else {
                // With nothing requested, autoPlayPending stays as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        // Get the saved list position from the preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            java.lang.String KEY = "listIndex";
            int topSavedListIndex = prefs.getInt(KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topSavedListIndex);
            }
        }
    }

    private void saveListIndex() {
        // Records the first fully visible row, or 0 when no row is fully visible, along with the
        // playlist's playback state name and current index, all in the activity's own preferences.
        // E.g. a list scrolled so that row 12 is the first complete one stores listIndex 12.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != -1 ? listIndex : 0;
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void showRefreshProgress() {
        // Expands the refresh item's action view if it exists; otherwise the request is remembered
        // for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the action view and drops any deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so earlier versions count as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // A device counts as having a phone unless it reports PHONE_TYPE_NONE; a null
        // TelephonyManager also counts as a phone.
        final TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only or removed medium does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ======== Cache Sync Task Definition ========

    private CacheSyncTask cacheTask;

    /**
     * Background pass over the playlist that reconciles the cache service's records with the files
     * on disk and with the service's playback state, returning whether any record changed;
     * onPostExecute then redraws the list. It reads everything through the activity field, which
     * must refer to the activity before the task runs.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio81500 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                // Wi-Fi state and download permission are read once for the whole pass.
                final boolean WIFI = NetworkState.isWifi();
                final boolean NETWORK = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // get the now playing item, if any
                    final boolean BOUND = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = BOUND ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, size = activity.playlist.size();
                         i < size && !isCancelled();
                         i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String URI = audioItem.uri;
                            final boolean IS_CURRENT = audioItem.isSameAs(currentItem);

                            // get the cache item for this audio item. See if this item is
                            // still cached and discard its stale cache item data if not
                            if (activity.cacheService.isRegistered(URI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(URI);

                                // if it is cached then check that it is still available. if not then
                                // remove its stale cache data
                                if (cacheItem.flagged) {
                                    boolean exists = (WIFI && activity.cacheService != null)
                                            && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                            .exists());

                                    if (exists) {
                                        // do nothing
                                    } else {
                                        // no file in cache to be played, discard saved cache data
                                        activity.cacheService.setFlagged(URI, false);
                                        updated = true;
                                    }

                                } else {
                                    // Cache data says its download has been done. If the file or cache not available
                                    // then remove the cache data
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean exists = (WIFI && activity.cacheService != null)
                                                && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                && (new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                .exists());

                                        if (exists) {
                                            activity.cacheService.setFlagged(URI, true);
                                        } else {
                                            // no file in cache to be played, discard saved cache data
                                            activity.cacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                // start queued downloads, and reset the playing/streaming state of
                                // tracks that are not the current one
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, QUEUED records of downloadable non-live
                                // items are queued again; PLAYING or STREAMING records of any
                                // track other than the service's current one are set to STOPPED.
                                if (NETWORK
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!BOUND || !IS_CURRENT)) {
                                    activity.cacheService.setStatus(URI, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (BOUND && IS_CURRENT) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setStatus(URI, state);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the service only the file checks run, so no downloads are queued and
                    // no playback states reset.
                    for (int i = 0, size = activity.playlist.size();
                         i < size && !isCancelled();
                         i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String URI = audioItem.uri;

                            // get the cache item for this audio item. See if this item is
                            // still cached and discard its stale cache item data if not
                            if (activity.cacheService.isRegistered(URI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(URI);

                                if (cacheItem.flagged) {
                                    if (WIFI && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // A flagged record whose file is present is skipped
                                        // without counting as a change.
                                        continue;
                                    } else {
                                        // no file in cache to be played, discard saved cache data
                                        activity.cacheService.setFlagged(URI, false);
                                    }
                                    updated = true;

                                } else {
                                    // Cache data says its download has been done. If the file or cache not available
                                    // then remove the cache data
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (WIFI && activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.cacheService.setFlagged(URI, true);
                                        } else {
                                            // no file in cache to be played, discard saved cache data
                                            activity.cacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ======== AudioService Broadcast Receiver ========
    /**
     * Broadcast receiver for the AudioService callbacks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from AudioService broadcasts, ignoring all of them while the
            // service is not on this playlist.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed
                final String STATE = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                // Preparing shows the pause button and zeroes the progress, Stopped resets the
                // progress and clears the title unless it is the no_track text, Playing refreshes
                // from the service, and Paused starts the blinking. The list is redrawn afterwards
                // so rows reflect the new state.
                switch (AudioService.PlaybackState.valueOf(STATE)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An absent position extra counts as 0.
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; while the service is stopped a real
                // title is blanked if the current text is not no_track, e.g. stopped with Song A
                // shown, a new Song B gives an empty title.
                String title = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    // Default value of title for now playing text
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitleText(title);

            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // ======== SetRingtoneService Broadcast Receiver ========
    /**
     * Broadcast receiver for the SetRingtoneService callbacks.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION = intent.getAction();

            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(ACTION)) {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(ACTION);
            }
        }
    }

    // ======== PlaylistManagerReceiver Broadcast Receiver ========
    /**
     * Broadcast receiver for the Radio81500_PlaylistManager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager: a load or expansion replaces the playlist, a failed
            // load starts an expansion, and an expansion error hides the progress.
            final String ACTION = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(ACTION)) {
                // Taken before the playlist field is replaced: true when the service has no
                // playlist or holds the one shown so far, so the new playlist can follow it into
                // the service.
                final boolean isPlaylistBound = audioService != null
                                ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                                : false;

                // A delivered playlist gets repeat OFF and the shuffle mode from getShuffleMode.
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager returns the playlist through its static field; when it is null
                // nothing changes.
                Playlist loadedPlaylist = Radio81500_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes for the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track and state on the new playlist
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Save the playlist locally
                    savePlaylist();

                    // After the load the playlist is written back with savePlaylist, then given to
                    // the service if the service was following the old one.
                    if (isPlaylistBound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of this playlist resumes blinking, as in onServiceConnected.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(ACTION)) {
                // No saved playlist could be used, so it is rebuilt from resources.
                expandPlaylist();

            } else if ("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(ACTION)) {
                // Same steps as a load, except that there is no save here since the expansion was
                // asked to save afterwards, and the refresh progress is hidden even when no
                // playlist arrived.
                final boolean isPlaylistBound = audioService != null
                        ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                        : false;

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio81500_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes for the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the service's current track and state on the new playlist
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    if (isPlaylistBound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();

            } else if ("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(ACTION)) {

            } else if ("com.gardario.Music70s.radio.Radio81500.PlaylistManager.broadcast.ERROR".equals(ACTION)) {
                // Hide the progress if expanding failed
                final String ERROR_STATUS = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                // Only an ERROR_EXPANDING status hides the progress; a status name not in
                // PlaylistStatus makes valueOf throw IllegalArgumentException.
                if (ERROR_STATUS != null) {
                    final PlaylistStatus STATUS = PlaylistStatus.valueOf(ERROR_STATUS);
                    switch (STATUS) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // ======== AudioCacheService Broadcast Receiver ========
    /**
     * Broadcast receiver for the AudioCacheService events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
