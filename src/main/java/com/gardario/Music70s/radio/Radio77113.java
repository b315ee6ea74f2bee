/*
 * Shows a radio station's track list with playback controls, drives AudioService through binding
 * and intents, and mirrors its broadcasts in the title, time text, buttons and rows. The playlist
 * is either built straight from resource arrays or, for expandable lists, loaded, expanded and
 * saved by Radio77113_PlaylistManager. Those results come back as local broadcasts and are handed
 * to the service when it holds no list or holds this screen's list. onStart binds the service and
 * registers three local receivers, onStop saves, unbinds and unregisters them, and serviceBound
 * with serviceBindRequested keeps binding to one at a time. Long-pressing a row can share it, show
 * its track info through background tasks and two managed dialogs, or set it as a ringtone,
 * notification or alarm sound after write-settings and storage permission steps.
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

public class Radio77113 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean seekBarEnabled = true;
    /**
     * One ThemeHelper is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ThemeHelper sharedSettingsHolder = new AndromoActivity.ThemeHelper();
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and re-applied in onCreate, and the Stopped handler compares it with
     * R.string.no_track before blanking the title.
     */
    private String statusText;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner then. It survives recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only for
     * expandable playlists; after a recreation the saved value is used.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist manager service builds the list instead of onCreate building it
     * directly from the resource arrays; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshTrackList first has both a playlist and a service acts on it
     * and clears it, so playback is not started twice.
     */
    private boolean autoPlayOnStart;
    private boolean configRetained;
    /**
     * The list this screen shows. When the service already holds an equal list, onServiceConnected
     * replaces this with the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate fills in StationNames' default index; both share actions use it for
     * fallback text when no track text can be built.
     */
    private int stationId = -1;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and the playlist index of the
     * item waiting for permission. Both are -1 when nothing is pending and are set and cleared
     * together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the playback buttons and texts; applyToolbarColor replaces this start value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true once onServiceConnected runs; serviceBindRequested turns true as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds if
     * either is true and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Nearly every
     * method checks it for null, since the connection completes asynchronously after bindService.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. The context-menu actions fall back to starting AudioCacheService
     * by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheRequest cacheObserver;
    private Radio77113.CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown =  true;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Visibility the next blink tick applies: true shows the time view, false hides it. It flips
     * after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the constructor. The Paused, Playing and Preparing broadcasts and onStop start
     * and stop it.
     */
    private Blinker blinkTimer;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity. Track-info callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh create; -1 means
     * none. It wins over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayIndex = -1;
    /**
     * Track-info dialog state. showTrackInfo and the track-info listener fill these,
     * onPrepareDialog copies them into dialog 2, and onSaveInstanceState and onCreate carry them
     * across recreation so an open dialog comes back with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to load, and saved as "GettingTrackInfo"; a recreated activity that finds it passes a
     * max age of 0 to loadPlaylist.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentLoadTask;
    /**
     * Holds the URI of the last live stream whose metadata fetch reported null. A later info
     * request for that same URI skips the network fetch and opens the dialog with empty metadata.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    /**
     * Runs when the AudioService binding completes. It caches the service, refreshes the controls,
     * and reconciles this screen's playlist with the one the service already holds before any
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands itself out through its binder's serviceRef; the checks below test
            // the result for null before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first. The time view blinks again only while this
            // screen's list is the paused one, which covers the blinker that onStop stopped.
            syncPlaybackState();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A missing or empty service playlist is replaced with this one. A non-empty one is
            // adopted only when it is the same list; a different non-empty list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Taking the service's instance keeps the current index and playback state
                        // that the service advances, instead of a separate copy.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Handing the list over also sets playerType to 3 and turns the service's own
                    // auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index takes priority over autoPlayOnStart. Both flags are
                // cleared so a later reconnect does not start playback again. Playback starts
                // only when the service is stopped, or paused on another playlist.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while holding a
                // different list. Example: paused on this same list gives false, so a paused
                // session here is not restarted.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service: names "audio_cache.dat" as its current file and queues
     * "Radio77113_cache.dat" for merging.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77113_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
    /**
     * Polls the service position once a second while it plays. It reposts itself through the seek
     * bar when one has been found, otherwise through the time view, and stops reposting once
     * isPlaying returns false; onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // -1 means the service has no position; the time text then reads "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                    return;
                }

                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(TimeFormatter.format(currentPos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }

        }
    };

    /**
     * Only the blinker is set up here; views are looked up lazily later, since none exist while
     * the activity is being constructed.
     */
    public Radio77113() {
        // Each tick swaps the time view between VISIBLE and INVISIBLE. INVISIBLE keeps its
        // space, so the control row does not shift while the time blinks.
        blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // A tick before the time view has been looked up does nothing and leaves
                // blinkVisible unchanged.
                if (timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    if (blinkVisible) {
                        view = timeCurrentView;
                        visibility = View.VISIBLE;
                    } else {
                        view = timeCurrentView;
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }

            }
        });
    }

    /**
     * With title "Title", artist "Artist" and album "Album" this gives "Title (Artist, Album)".
     * With only a year "Y" it gives "Title (Y)". A shareable URI is then appended after a space.
     * An empty title uses the URI alone, and a null item leaves the text empty. A non-empty result
     * is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text is built piece by piece; a title with no artist, album or year gets no
        // parentheses at all.
        String trackText = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    track = track + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum) {
                            track = track + ", " + album;
                        }

                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasAlbum) {
                        track = track + album;
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasYear) {
                        track = track + year;
                    }

                    track = track + ")";
                }

                // Remote items also get their URI, so the shared text carries a link; a local item
                // gets none. Example: "Song (Artist)" becomes "Song (Artist) " followed by the
                // item's URI.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }

                    track = track + item.uri;
                }

                trackText = track;
            } else {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped, so callers can test its length and fall back to
        // the station name.
        if (trackText.length() == 0) {
            return trackText;
        }
        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Runs the external-storage step of setting a ringtone, notification or alarm sound. The
     * request code and item index are stored first, so the rationale dialog, the system permission
     * result and onActivityResult can finish the job later; if permission is already granted the
     * sound is set at once.
     */
    private void requestStoragePermission(int requestCode, int pendingItemId) {
        this.pendingPermissionRequest = requestCode;
        this.pendingItemId = pendingItemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the platform says one is due. Otherwise the system
            // prompt appears directly, and its answer arrives in onRequestPermissionsResult with
            // the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one, or a cancel, clears the pending
                        // pair, so no stale request survives.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio77113.this.pendingPermissionRequest = -1;
                                Radio77113.this.pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is reused so onRequestPermissionsResult can tell
                                // which sound type was asked for.
                                ActivityCompat.requestPermissions(Radio77113.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio77113.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio77113.this.pendingPermissionRequest = -1;
                                Radio77113.this.pendingItemId = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77113.this.pendingPermissionRequest = -1;
                        Radio77113.this.pendingItemId = -1;
                    }
                };
                this.showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
            // (alarm), matching getSoundTypeName. Example: an alarm request arrives as code 3 and
            // calls setAsSound(index, 4).
            switch (requestCode) {
                case 1:
                    this.setAsSound(pendingItemId, 1);
                    break;
                case 2:
                    this.setAsSound(pendingItemId, 2);
                    break;
                case 3:
                    this.setAsSound(pendingItemId, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingItemId = -1;
        }

    }

    /**
     * Asks Radio77113_PlaylistManager to load the saved playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra; onCreate and onRestart pass 86400000, which is 24 hours.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts it listens for.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77113.PlaylistManager.action.LOAD", null, this, Radio77113_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77113_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo() {
    }
    void refreshTrackInfoViews() {
    }
    void prepareTrackInfoDialog() {
    }

    /**
     * Turns fetched stream metadata into dialog 2. The fields are assigned on the handler's thread
     * before showDialog(2), because onPrepareDialog reads them while the dialog is shown. Null or
     * TrackMetadata.empty() shows only the title and the description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.currentLoadTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it anew.
                    removeDialog(3);
                    String shoutcastInfo;
                    // Compared by reference with the shared empty instance, which callers pass
                    // when no fetch was made.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a non-empty song title the stream name and the song are separated
                        // by a blank line. Example: title "Station" and song "Tune" give
                        // "Station", two line separators, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // Any non-zero status uses the online string; then come one line each for
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                                + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                                + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                                + separator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Stream metadata carries no artist, album or year, so those fields are
                    // emptied and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel goes
     * to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Play and pause take turns in the same place. Pause is shown only while playing and this
     * screen's playlist is the active one; otherwise play is shown. GONE keeps the hidden
     * button from taking space. The buttons are looked up lazily because they come from the
     * inflated ViewStub.
     */
    private void updateControlButtons(boolean playing) {
        boolean swap = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (swap) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (swap) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False without a bound cache service or without a file name; otherwise checks for the file at
     * the path the service supplies.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null counts as not different, so a missing URI never triggers a stream fetch.
     */
    private boolean isDifferentFromLastBad(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(this.lastBadHtml);
    }

    /**
     * Opens the system write-settings screen only after the user accepts the explanation. The URI
     * "package:com.gardario.Music70s.radio" must name this app's package, or the wrong settings
     * page opens.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingItemId) {
        // Same pending pair as the storage step. When the settings screen returns under request
        // 50, onActivityResult continues into requestStoragePermission with this pair.
        this.pendingPermissionRequest = requestCode;
        this.pendingItemId = pendingItemId;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Other buttons and a cancel drop the pending request, just like the negative
                // button.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio77113.this.pendingPermissionRequest = -1;
                        Radio77113.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        // The result comes back to onActivityResult under request code 50.
                        Radio77113.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio77113.this.pendingPermissionRequest = -1;
                        Radio77113.this.pendingItemId = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio77113.this.pendingPermissionRequest = -1;
                Radio77113.this.pendingItemId = -1;
            }
        };
        this.showPermissionDialog(message, listener, cancelListener);
    }

    // Moves the service over to the newly loaded playlist, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or without a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service still holds the list this screen showed, its index needs no
                // recovery and only the state is copied. When it holds a list unrelated to both,
                // the method returns and leaves the service alone.
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The old list's index is trusted only if its item is the one the service
                    // reports as current. Otherwise the service's item is searched in the new
                    // list, first as an item and then by URI. Example: the service plays URI X,
                    // which moved from index 4 to 2 after the reload, and indexOfUri finds 2.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's state, so the screen and the service agree on
                // playing or paused even when no index was carried over.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Also reached when the service had no list, so that service gets the new one
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the visible one instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Works out the primary and accent tints, then tints the play, pause and stop buttons and
     * colours the title and time texts. -1 means no colour was given: the primary then comes from
     * the toolbar theme, and if that attribute is missing the previous primary stays.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                toolbarColor = ThemeUtils.getPrimaryColor(primaryColor);
                this.primaryColor = toolbarColor;
            }
        } else {
            this.primaryColor = toolbarColor;
        }

        // The accent starts equal to the primary and is replaced by the theme's accent when a
        // toolbar theme exists; getAccentColor also receives the primary.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.secondaryColor = ThemeUtils.getAccentColor(primaryColor, this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets a playlist item as ringtone (type 1), notification (2) or alarm (4) through
     * SetRingtoneService. Checks run in order: storage mounted, playlist present, index valid,
     * item not a live stream, and for a ringtone a phone radio; the first failing check shows its
     * own long toast.
     */
    private void setAsSound(int itemId, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type.
                        // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the time view up lazily and keeps it; before the controls exist the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Starts a track in the service. The index is set on this list first and the item is read from
     * the adapter at the same index; without that item or a service nothing is started, though the
     * index change stays.
     */
    private void playTrack(int trackNumber) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(trackNumber);
        }

        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play intent carries the index, so the service starts that track rather than its
            // own current one.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackNumber);
            this.startService(intent);
            // Clearing the cached view makes syncPlaybackState, which sets the title only when no
            // view is cached, read the service's now-playing text again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested stops onStart from binding a second time while this
                // connection is pending.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlaybackState();
            }
        }

    }

    /**
     * statusText is kept even when the view cannot be found, so onSaveInstanceState still has it.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException. In this class
     * setAsSound receives only these three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A skeleton
     * playlist with name, source, stored shuffle mode, repeat OFF and owner class is handed over
     * through setLoadedPlaylist before the EXPAND intent goes out with SAVE_AFTER_EXPANDING set.
     * PlaylistManagerReceiver hides the spinner started here on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77113.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77113_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio77113/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio77113_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77113_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77113_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77113_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77113_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77113_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Applies the shuffle mode to this screen's list and to the service's, which can be different
     * objects, then stores its name under "PLAYLIST_MODE" so getPlaylistMode returns it from then
     * on. commit writes synchronously. The menu items pass null and get no toast; the shuffle
     * indicator passes a message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets it through setRepeatMode, this list directly, and
     * the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Binds the list to the RecyclerView: the first call creates the adapter with the row layout,
     * later calls swap the playlist in. The saved scroll position is then restored. Auto-play runs
     * here as in onServiceConnected when a service is already bound; otherwise the flags wait for
     * the connection.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77113));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                } else if (this.autoPlayOnStart) {
                    boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(0);
                    }
                } else {
                    // Neither flag is set, so there is nothing to clear.
                    return;
                }

                this.autoPlayOnStart = false;
            }

        }
    }

    /**
     * The file name is fixed rather than per activity, unlike getPreferences, which holds the
     * scroll position; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPlaylistPreferences() {
        return this.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
    }

    /**
     * A stored preference wins; without one the mode comes from this list, then from the service,
     * then SEQUENTIAL. A stored string that names no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getPlaylistPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Reads the per-activity preferences; with no saved index the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). The playlist's
     * state name and current index are written alongside.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;
            if (first != -1) {
                listIndex = first;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Forces the time view visible, because the last tick may have hidden it. Skipped when the
     * view was never looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists and holds a list the same as this screen's; most updates
     * from the service are gated on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Looks the seek bar up lazily, zeroes it and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * having it.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }

        return telephony;
    }

    /**
     * Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item yet,
     * startProgressWhenReady records the request and onCreateOptionsMenu acts on it.
     */
    private void showRefreshProgress() {
        boolean startProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }

        this.startProgressWhenReady = startProgress;
    }

    /**
     * Also clears the deferred request, so a later menu build does not restart the spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Brings the controls in line with the service, but only when this screen's list is the active
     * one. The title is set only if no title view is cached, the time comes from the current
     * position, and a progress poll is scheduled one second later while playing.
     */
    private void syncPlaybackState() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int current = this.audioService.getPosition();
                if (current != -1) {
                    this.setTimeText(TimeFormatter.format(current));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Posted through the time view; if that view was never found, no poll starts
                    // here.
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControlButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The current list is handed to the manager through setLoadedPlaylist before the SAVE intent,
     * which names the same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77113.PlaylistManager.action.SAVE", null, this, Radio77113_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77113_playlist.json");
        Radio77113_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu. The row position becomes the item id and the group id names the
     * action, so onContextItemSelected reads both back: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. Track info needs a non-null item and the ringtone entry a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio77113_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedSettingsHolder.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage step continues with the same pair; otherwise the pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingItemId != -1) {
                        this.requestStoragePermission(this.pendingPermissionRequest, this.pendingItemId);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingItemId = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicators. Play, pause and stop go to the service as
     * intents; previous and next go to the service only when this list is active, otherwise they
     * move this list's own index and redraw the rows, and with no playlist they show an error
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            String message;
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play first hands this list to the service, then starts at its current
                        // index, or at 0 when there is no list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int startAt = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", startAt);
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (this.isPlaylistActive()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlaylistActive()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                    // getPlaylistMode resolves, so a stored preference counts.
                    Playlist.ShuffleMode currentMode = this.getPlaylistMode();
                    Playlist.ShuffleMode newMode;
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        message = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistOrder(newMode, message);
                    } else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistOrder(newMode, message);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
                    // list's mode or OFF when unknown. Example: ONE_TRACK becomes ALL_TRACKS with
                    // the repeating-all toast.
                    Playlist.RepeatMode currentRepeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    Playlist.RepeatMode newRepeat;
                    switch (currentRepeat) {
                        case OFF:
                            newRepeat = Playlist.RepeatMode.ONE_TRACK;
                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(newRepeat, message);
                            break;
                        case ONE_TRACK:
                            newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(newRepeat, message);
                            break;
                        case ALL_TRACKS:
                            newRepeat = Playlist.RepeatMode.OFF;
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(newRepeat, message);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The item id carries the row position; -1 and unknown groups go to the superclass. Groups 1
     * to 3 pass through the write-settings step when needed, then the storage step, before the
     * sound is set.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            String name;
            AudioItem audioItem;
            boolean refreshNeeded;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        intent = null;
                        int errorStringId;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // Share text comes from buildNowPlayingText; when that is empty
                                // the station name is shared instead.
                                String text = this.buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorStringId = R.string.error_no_playlist;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Storing the item before showDialog(3) lets onPrepareDialog start the
                            // matching info task.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play, only for downloadable items that are not live streams. A
                // PendingIntent that starts AudioService at this row is built with this list's id,
                // the manager's action prefix, the title, and a second PendingIntent that reloads
                // the saved playlist file; it goes to the cache download.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent takes a fresh RequestCodes.next() code, so
                            // getService does not return an existing PendingIntent that matches on
                            // request code and intent but carries other extras.
                            int serviceRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            name = audioItem.title;
                            Intent serviceIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            serviceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77113_PlaylistManager.getActionPrefix());
                            if (name != null && !name.isEmpty()) {
                                serviceIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", name);
                            }

                            intent = Radio77113_PlaylistManager.buildLoadIntent(this, "Radio77113_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                            serviceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent playIntent = PendingIntent.getService(this, serviceRequestCode, serviceIntent, 0);
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(intent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: queued on the bound service, or sent as a DOWNLOAD intent with
                // AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause here, and stop in group 17, act only when the row is the current track of
                // the list the service holds.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        refreshNeeded = this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        refreshNeeded = this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Resets the stored progress of the row's URI to 0, stopping playback first if the
                // row is the one playing. Without a cache service and not current, nothing changes
                // and the rows are not redrawn.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        refreshNeeded = this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons and the list, restores saved
     * state, reads the launch extras, and either builds the playlist from resources at once or
     * asks the playlist manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio77113_activity_title);

        // The control bar is a ViewStub filled with R.layout.radio_controls; if inflation yields
        // nothing the stub is hidden.
        ViewStub buttonsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (buttonsStub != null) {
            buttonsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the ids from its own XML.
            buttonsStub.setInflatedId(View.NO_ID);
            if (buttonsStub.inflate() == null) {
                buttonsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the station as unset; the default comes from StationNames.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Only a recreated activity has saved state; a first launch keeps the field defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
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
                // Restores the title text before the service connects, so the bar is not blank in
                // the meantime.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play index is honoured only on a fresh create, not when the activity is
            // recreated with the same intent.
            this.autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreation or a launch from the notification must not start playback.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable list is loaded from its saved
        // file and any other list is built straight from the resource arrays.
        if (!Radio77113_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77113_track_types, R.array.Radio77113_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean restoreExpandedList = !this.showingTrackInfo && !gettingTrackInfo;
                // A max age of 86400000 ms is 24 hours; 0 is passed when a track-info dialog or
                // fetch was in progress.
                this.loadPlaylist(restoreExpandedList ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio77113/radio_playlist_15";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio77113_track_files,
                        R.array.Radio77113_track_titles,
                        R.array.Radio77113_track_descriptions,
                        R.array.Radio77113_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                // Built synchronously, so refreshTrackList can show it at once.
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // While the manager is busy, restored flags are kept and only a fresh create computes
            // them again. A spinner is shown if an expansion is under way.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio77113_track_types, R.array.Radio77113_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }

            if (Radio77113_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the primary colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info in an inflated layout kept in trackInfoView,
     * 3 is the indeterminate progress dialog shown while info loads. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so a recreated
                                // activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dlg.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so it is
                        // created afresh next time; with no task running, the cancel leaves the
                        // fields as they are.
                        if (currentLoadTask != null) {
                            currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share, when enabled, is forced into the toolbar (SHOW_AS_ACTION_ALWAYS). Refresh exists
     * only for expandable lists, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is needed; showRefreshProgress and
        // hideRefreshProgress test it for null.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info task, then drops the pending item and the service reference.
        if (this.currentLoadTask != null) {
            this.currentLoadTask.cancel(true);
            this.currentLoadTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Share prefers the service's now-playing text, skipping the
     * no_track placeholder and adding the URI of a remote item; without a service track it uses
     * the current playlist item, and as a last resort the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshTrackList can
                // restore it afterwards.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The service text is wrapped here directly; the no_track placeholder is not
                    // shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its text in R.string.listening_to.
                    message = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position on every pause lets restoreListPosition return to it.
        this.saveListPosition();
        this.configRetained = false;
    }

    /**
     * For dialog 2, fills the layout from the trackInfo fields; for dialog 3, starts the info
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the flag is off or the layout was never inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text;
                    // An empty title shows R.string.track_has_no_title instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(text);
                }

                // Each section has a heading, a divider line and a text; all three are shown
                // together when the field has text and set GONE together otherwise, so empty
                // sections take no space. Artist, album, year, Shoutcast and description follow
                // the same pattern.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog has laid out its content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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

                return;
            }
        } else if (id == 3) {
            final AudioItem pending = this.pendingTrackItem;
            if (pending != null) {
                // Live streams fetch Shoutcast metadata unless this URI already failed, in which
                // case the dialog opens at once with empty metadata.
                if (pending.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(pending.uri)) {
                        this.pendingTrackItem = pending;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // A null result records the URI, so asking for info on the same
                                // stream again skips the fetch.
                                if (metadata == null) {
                                    lastBadHtml = pending.uri;
                                }
                                showTrackInfo(pending, metadata);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.currentLoadTask = task;
                        task.execute(new String[]{pending.uri});
                        return;
                    }

                    this.showTrackInfo(pending, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackItem = pending;
                // Fills the fields from the fetched tag info on the handler's thread, falling back
                // to the item title when the info has none, then swaps the progress dialog for
                // dialog 2.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        currentLoadTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : pending.title;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pending.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled tracks are read through an asset file descriptor; every other non-stream
                // item is passed to StreamInfoTask by URI.
                if (pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.currentLoadTask = task;

                    try {
                        String fileName = pending.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // "music" and URI "a.mp3" open "music/a.mp3"; with no folder "a.mp3" is
                        // opened as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentLoadTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pending, TrackMetadata.empty());
                                }
                            });
                        }
                    }

                    return;
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                this.currentLoadTask = task;
                task.execute(new String[]{pending.uri});
                return;
            }

            // With no item to load, the progress dialog is removed on the next handler turn
            // instead of staying up.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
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
     * Finishes the storage step. Only a granted first result sets the sound, mapping codes 1, 2, 3
     * to types 1, 2, 4; the pending pair is cleared for grants and denials alike.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingItemId = -1;
    }

    /**
     * Returning from the background re-syncs an expandable list by the manager's stored status:
     * EXPANDED expands again from resources, SAVED reloads the file with a 24-hour max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (this.playlistExpandable) {
            AdManager.refresh();
            status = Radio77113_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info state and the refresh flags that onCreate reads back.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService once per start, registers the three local receivers that are not yet
     * registered, and refreshes the controls. Until the binding completes syncPlaybackState may do
     * nothing here; onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The bind uses the START action with the player type extra; BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process. Each
        // receiver is created once per start and removed in onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved when the screen stops, unless the manager is already saving.
        if (this.playlistExpandable && !Radio77113_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending bind is unbound too. Both bind flags are reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // The progress poll may be queued on either view, so both are cleared.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }

        // Cached views are dropped, so the next start looks them up again and syncPlaybackState
        // sets the title afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {
        // -1 means no swatch, and the control bar keeps its background. The title colour is then
        // used as the tint.
        if (swatchRgb != -1) {
            this.toolbarSwatchColor = swatchRgb;
            LinearLayout mediaLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mediaLayout != null) {
                mediaLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache records of this list in line with the files on disk
     * and with the service's playback. It returns whether any record changed, and onPostExecute
     * then redraws the rows. Without a service only the file check runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77113 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] lists) {
            boolean changesMade = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both network checks are read once for the whole pass; storageAvailable holds the
                // NetworkState.isWifi() result.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                int i;
                int count;
                String url;
                boolean isCurrent;
                if (this.activity.audioService != null) {
                    boolean activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Rows count as current only when this list is active; the state update
                    // further down also requires activePlaylist.
                    AudioItem currentItem = activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            url = trackItem.uri;
                            isCurrent = trackItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isRegistered(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A flagged record loses its flag when the Wi-Fi check fails or
                                // its file is gone. An unflagged DOWNLOADED record is flagged when
                                // the file is there and reset to NONE when it is not.
                                if (cacheItem.flagged) {
                                    if (!storageAvailable || !this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlagged(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are queued again only when downloading is allowed
                                // and the item is a downloadable non-stream. A record still marked
                                // PLAYING or STREAMING that is not the active current track
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The current track of the active list gets STREAMING or PLAYING from
                            // the service, or PAUSED; a stopped service leaves its record as it
                            // is.
                            if (activePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, newState);
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // Same file reconciliation as above; a flagged record whose file is present is
                    // the one case left unchanged.
                    count = this.activity.playlist.size();
                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            url = trackItem.uri;
                            if (this.activity.audioCacheService.isRegistered(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlagged(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }

            return changesMade;
        }

        @Override
        protected final void onPostExecute(Object changesMade) {
            Boolean bChangesMade = (Boolean) changesMade;
            // The rows are redrawn only after a pass that changed something.
            if (!this.isCancelled() && bChangesMade && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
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
     * Applies playlist manager results. LOADED and EXPANDED swap in the new list, force repeat
     * OFF, reapply the stored shuffle mode, move the service over and redraw; NOT_LOADED falls
     * back to expanding from resources; an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean syncService = true;
            Playlist.RepeatMode repeating;
            Playlist.ShuffleMode shuffle;
            Playlist loadedPlaylist;
            if (loaded) {
                // Checked before this.playlist is replaced: the service is updated at the end only
                // if it has no list or was holding the list this screen showed. Example: a
                // different list in the service sets syncService to false.
                if (Radio77113.this.audioService == null
                        || Radio77113.this.audioService.getPlaylist() != null && !Radio77113.this.audioService.getPlaylist().isSameAs(Radio77113.this.playlist)) {
                    syncService = false;
                }

                repeating = Playlist.RepeatMode.OFF;
                shuffle = Radio77113.this.getPlaylistMode();
                loadedPlaylist = Radio77113_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio77113.this.playlist = loadedPlaylist;
                    Radio77113.this.playlist.repeatMode = repeating;
                    Radio77113.this.playlist.shuffleMode = shuffle;
                    Radio77113.this.syncServicePlaylist(Radio77113.this.playlist);
                    Radio77113.this.refreshTrackList();
                    // A freshly loaded list is saved back at once; the EXPANDED branch skips this
                    // because the expand request asked the manager to save.
                    Radio77113.this.savePlaylist();
                    if (syncService) {
                        Radio77113.this.audioService.setPlaylist(Radio77113.this.playlist);
                        Radio77113.this.audioService.playerType = 3;
                    }

                    Radio77113.this.syncPlaybackState();
                    // A paused session on this list resumes blinking, as in onServiceConnected.
                    if (Radio77113.this.audioService != null && Radio77113.this.isPlaylistActive()
                            && Radio77113.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio77113.this.startBlinking();
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio77113.this.expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio77113.this.audioService == null
                        || Radio77113.this.audioService.getPlaylist() != null && !Radio77113.this.audioService.getPlaylist().isSameAs(Radio77113.this.playlist)) {
                    syncService = false;
                }

                repeating = Playlist.RepeatMode.OFF;
                shuffle = Radio77113.this.getPlaylistMode();
                loadedPlaylist = Radio77113_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio77113.this.playlist = loadedPlaylist;
                    Radio77113.this.playlist.repeatMode = repeating;
                    Radio77113.this.playlist.shuffleMode = shuffle;
                    Radio77113.this.syncServicePlaylist(Radio77113.this.playlist);
                    Radio77113.this.refreshTrackList();
                    if (syncService) {
                        Radio77113.this.audioService.setPlaylist(Radio77113.this.playlist);
                        Radio77113.this.audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no expanded list was delivered.
                Radio77113.this.hideRefreshProgress();
            } else if (!"com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardario.Music70s.radio.Radio77113.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            Radio77113.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless this
     * screen's list is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio77113.this.isPlaylistActive()) {
                if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                    intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other name or for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing already shows pause and resets the position, so the bar reacts
                        // before audio starts.
                        case Preparing:
                            if (Radio77113.this.audioService != null) {
                                Radio77113.this.setTrackTitle(Radio77113.this.audioService.getNowPlayingText());
                            }

                            Radio77113.this.updateControlButtons(true);
                            Radio77113.this.stopBlinking();
                            if (Radio77113.this.seekBar != null) {
                                Radio77113.this.seekBar.setProgress(0);
                            }

                            Radio77113.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio77113.this.resetProgress();
                            Radio77113.this.updateControlButtons(false);
                            Radio77113.this.stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (Radio77113.this.statusText != null && !Radio77113.this.statusText.equals(Radio77113.this.getString(R.string.no_track))) {
                                Radio77113.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // syncPlaybackState also restarts the one-second progress poll.
                            Radio77113.this.syncPlaybackState();
                            Radio77113.this.updateControlButtons(true);
                            Radio77113.this.stopBlinking();
                            break;
                        case Paused:
                            Radio77113.this.updateControlButtons(false);
                            Radio77113.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state broadcast.
                    RecyclerView.Adapter adapter = Radio77113.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (Radio77113.this.seekBar != null) {
                        position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                        Radio77113.this.seekBar.setProgress(position);
                        Radio77113.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                        Radio77113.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text arriving while
                    // the service is stopped is blanked, unless the title already shows the
                    // placeholder.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio77113.this.audioService != null && Radio77113.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio77113.this.statusText != null
                                && !Radio77113.this.statusText.equals(Radio77113.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio77113.this.getString(R.string.no_track);
                    }

                    Radio77113.this.setTrackTitle(nowPlayingText);
                } else if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast shows its message as the title; TRACK_CHANGED and any
                    // other action change nothing.
                    String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio77113.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
}
