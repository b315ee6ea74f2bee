/*
 * Shows a fixed radio playlist, drives a bound playback service through it, and offers per-track
 * actions: play, share, set as ringtone, cache, and track info. onCreate either builds the
 * playlist from resource arrays at once or asks a playlist manager service to load a saved JSON
 * copy. That service answers by local broadcast, and PlaylistManagerReceiver adopts the result.
 * onStart binds the playback service and registers three receivers; onStop saves, unbinds and
 * unregisters them again. playbackConnection, the receivers and updatePlaylistView reconcile the
 * local playlist with the service's playlist, start any requested auto-play once, and keep the
 * buttons, time text and rows in step with the service state. The ringtone path goes through a
 * write-settings check, then a storage permission, then SetRingtoneService. Track info is fetched
 * by background tasks between a progress dialog and an info dialog.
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

/**
 * Control buttons, row clicks and row context menus all call back into this activity, so every
 * user action funnels through onClick, onItemClick, onCreateItemContextMenu or
 * onContextItemSelected.
 */
public class Radio77142 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static and shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored across recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it
	 * with the no_track string.
	 */
	private String statusText;
    private int swatchColor;
    /**
     * Set only by cacheConnection once the cache service connects. While it is null, the cache
     * actions fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Filled when playbackConnection connects and cleared in onDestroy; most playback methods
     * check it for null before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheInfoTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list this screen shows and edits. It is replaced wholesale when the playlist manager
     * reports a load or an expansion, and can be swapped for the service's own instance in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    // Manager objects:
    protected LinearLayoutManager layoutManager;
    /**
     * Its adapter is a PlaylistAdapter created in updatePlaylistView; several methods cast
     * getAdapter() to that type.
     */
    protected RecyclerView recyclerView;
    /**
     * Group ids checked in onContextItemSelected alongside the group ids declared at the end of
     * the class; the menu item id carries the row index.
     */
    private static final int CONTEXT_MENU_PLAY_AFTER_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_UNDO_STOP_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    /**
     * Lower-cased into the event name "radio_event" by getAnalyticsEventName and returned as the
     * activity type.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    /**
     * Remembers a refresh-spinner request made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is known, and it is saved in the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from expandable resources, which routes loading through the
     * manager service and makes onStop and onRestart save or reload the file.
     */
    private boolean playlistExpandable;
    /**
     * A one-shot request to start track 0 after launch. It is true only on a fresh creation not
     * opened from a notification, and it is cleared by whichever of onServiceConnected or
     * updatePlaylistView runs the auto-play check.
     */
    private boolean startPlaybackPending;
    /**
     * Stays -1 until onCreate picks the default; the share fallbacks use it to look up a station
     * name.
     */
    int stationIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
    /*
    * For requesting permissions:
    */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True while the track info dialog is up. It is saved across recreation so onPrepareDialog can
     * refill the dialog, and onCreate forces a fresh playlist load when it is set.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Created once by showMessage and reused, so a new message replaces the text of the toast
     * shown before.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Placeholder colours until applyToolbarColor assigns the theme-derived values.
     */
    private int themeColor = -536870913;
    private int textColor = -536870913;
    /**
     * serviceStarting is set as soon as bindService is called, before any connection. onStart uses
     * both flags to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the matching context menu entries and actions; with the values here only
     * Share is offered.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private TextView timeCurrentView;
    /**
     * Toggled on each blinker tick so the time text flashes while playback is paused.
     */
    private boolean timeBlinkVisible = false;
	private TextView trackTitleView;
    private SeekBar seekBar;
    static private boolean enabled = true;
    /**
     * Created on the thread that constructs the activity; used to defer dialog changes out of the
     * dialog callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra, read only on a fresh creation. While it is 0 or more
     * it takes precedence over startPlaybackPending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding yields the playback service through ServiceBinder. On connect the UI is synced
     * first; then the local and service playlists are reconciled, and only after that can a
     * requested auto-play run, since playTrack hands the reconciled playlist to the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio77142.this.audioService = (AudioService) binder.serviceRef.get();
            Radio77142.this.serviceBound = true;

            // Restarts the paused-time blinker only when the service is paused on this screen's
            // own playlist.
            Radio77142.this.syncPlaybackUi();
            if (audioService != null && Radio77142.this.isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three outcomes: the service holds the same non-empty list, so we adopt its instance
            // and its list mode; the service holds a different non-empty list, so neither side
            // changes; the service list is null or empty, so ours is copied in.
            if (playlist != null && audioService != null) {
                Playlist playlistService = audioService.getPlaylist();
                if (playlistService != null && playlistService.size() != 0) {
                    if (playlist.isSameAs(playlistService)) {
                        // Keep the service's playlist since it may have changed list mode:
                        playlist = playlistService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistService);
                        }
                    }
                } else {
                    // Service's playlist is empty -- copy local Playlist to the service:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over the default start at track 0. As in
                // updatePlaylistView, either starts only if the service is stopped, or paused on a
                // different playlist. Both flags are cleared so playback starts only once.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(playlistService));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else {
                    if (startPlaybackPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        startPlaybackPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Radio77142.this.serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and queues a merge of this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio77142.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Radio77142.this.cacheBound = true;

            Radio77142.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio77142.this.audioCacheService.queueMerge("Radio77142_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77142.this.cacheBound = false;
            Radio77142.this.cacheInfoTask = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. Callers stop it and force the
     * view visible whenever playback leaves the Paused state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio77142.this.timeCurrentView != null) {
                Radio77142.this.timeCurrentView.setVisibility(
                    Radio77142.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio77142.this.timeBlinkVisible = !Radio77142.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position and posts itself again one
     * second later only while the service is playing. The loop therefore ends by itself on pause
     * or stop, and onStop removes any pending run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio77142.this.audioService != null) {
                if (Radio77142.this.seekBar != null) {
                    int seekPosition = Radio77142.this.audioService.getPosition();
                    // The service reports -1 when it has no position; the time then reads "0:00".
                    if (seekPosition != -1) {
                        Radio77142.this.seekBar.setProgress(seekPosition);
                        Radio77142.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio77142.this.seekBar.setProgress(seekPosition);
                        Radio77142.this.setTimeText("0:00");
                    }
                    if (Radio77142.this.audioService.isPlaying()) {
                        Radio77142.this.seekBar.postDelayed(Radio77142.this.progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = Radio77142.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio77142.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio77142.this.setTimeText("0:00");
                    }
                    if (Radio77142.this.audioService.isPlaying()) {
                        Radio77142.this.timeCurrentView.postDelayed(Radio77142.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event" from the activity type.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", album "LP", no artist, year "1977" gives "Song (LP, 1977)", followed
     * by a space and the URI for web items. Without a title the URI is used, then an empty string.
     * A non-empty result goes through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String track;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // present; a bare title stays as it is.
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
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get their URI, so a shared text carries the stream link.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                track = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                } else {
                    track = "";
                }
            }
        } else {
            track = "";
        }
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Stores the type and row first so that the rationale dialog and onRequestPermissionsResult
     * can finish the action later. The group id doubles as the permission request code, which is
     * how onRequestPermissionsResult maps the answer back to a ringtone, notification or alarm
     * type.
     */
    private void handleRingtonePermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(Radio77142.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio77142.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to the file system and ask again:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, the same value the
                                // direct request below uses.
                                ActivityCompat.requestPermissions(Radio77142.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio77142.this.pendingPermissionType = -1;
                                Radio77142.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77142.this.pendingPermissionType = -1;
                        Radio77142.this.pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {
                // No explanation needed; request it:
                ActivityCompat.requestPermissions(Radio77142.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        } else {
            // Permission already held: act at once and clear the pending pair. A type outside the
            // three groups does nothing but still clears it.
            switch (type) {
                case RINGTONE_GROUP_ID:
                    setTrackAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    setTrackAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_GROUP_ID:
                    setTrackAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * The manager service accepts a saved file no older than maxAgeMillis and answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Passing 0 forces the fallback path;
     * callers pass 86400000, one day, for normal reloads.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77142.PlaylistManager.action.LOAD", null, this,
                Radio77142_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77142_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * onReceive ignores every intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both branches are left empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here:
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a load or expansion replaces the local playlist, a
     * failed load triggers an expansion from resources, and an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced: the service follows the new list only if it
                // held none or held the old local list, so it is not pulled off another station's
                // playlist.
                boolean matched = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    matched = true;
                }
                // A loaded list always starts with repeat off and takes its shuffle mode from the
                // stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listItems = Radio77142_PlaylistManager.getLoadedPlaylist();
                if (listItems != null) {
                    playlist = listItems;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync must come before the view update so the current index already
                    // matches the service's track when rows are drawn. The save then writes the
                    // adopted list back to the file.
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylistFile();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && Radio77142.this.isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist couldn't be loaded, so expand the playlist file and save it:
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, minus the file save, which the manager does
                // itself after expanding, and minus the UI sync.
                boolean matched = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    matched = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listItems = Radio77142_PlaylistManager.getLoadedPlaylist();
                if (listItems != null) {
                    playlist = listItems;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    if (matched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if no expanded list was handed over.
                hideRefreshAction();
            } else if ("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Reacts to playback service broadcasts, but only while the service plays this screen's
	 * playlist; broadcasts about another playlist are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// We only care about tracks from our own playlist:
			if (!Radio77142.this.isCurrentPlaylist()) {
				return;
			}
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant for valueOf.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							// A new track is loading: show its text, show the pause button, and
							// reset the position to zero until POSITION_CHANGED arrives.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Default position to zero:
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// The seek bar reference is nulled in onStop, so it is looked up again
						// here.
						if (Radio77142.this.seekBar == null) {
							Radio77142.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio77142.this.seekBar != null) {
							Radio77142.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Blanks a track title left over from playback, but keeps a shown no_track
						// message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// syncPlaybackUi restarts the one-second progress loop for the new playing
						// state.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Notify adapter that the status may have changed:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which shows "0:00".
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track message. Non-empty text is blanked when the
				// service is stopped and the title already shows some track text, so a stale name
				// does not return after stop.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Blank the now-playing text when the service is stopped and a track status is shown:
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title text; a missing message leaves it unchanged.
                String errorText = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * False whenever the service or the local playlist is null.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller says playing and the
     * service is on this playlist; in every other case play shows. Both buttons are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pipIsPlaying = (isPlaying && isCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pipIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pipIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Records statusText before touching the view, so the text survives even when the layout has
     * no title view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * lastBadHtml holds the URI of the last live stream whose metadata lookup came back empty. A
     * matching URI returns false, which makes the track info path skip a second lookup for that
     * stream.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Written on the main thread in showTrackInfo and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info the progress dialog is fetching. It is saved as a parcelable, and on
     * restore it also forces a fresh playlist load.
     */
    AudioItem pendingItem;
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * A device with no TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
    }

    /**
     * Checks run in order and each failure ends in a toast: storage not mounted, no playlist,
     * invalid row, live stream, or a ringtone on a device without phone support. Notification and
     * alarm sounds skip the phone check. On success, SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setTrackAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system write-settings screen for this package under request code 50.
     * onActivityResult matches that code and re-enters handleRingtonePermission with the stored
     * pending pair. Declining or cancelling the explanation dialog clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M the permission does not exist, so it counts as granted.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showMessage(String text) {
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
	 * -1 asks for the primary colour of the toolbar theme; if that theme attribute resolves to 0,
	 * themeColor keeps its previous value. Any other colour is used directly. Play, pause and stop
	 * icons are tinted and title and time text are coloured with themeColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		// textColor starts as themeColor and is replaced by the accent colour when a toolbar theme
		// exists.
		textColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks the time view up lazily because onCreate, receivers and the progress loop may call
	 * this before or after views are cached.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The track comes from the adapter, so without an adapter nothing is sent to the service. The
	 * service gets this playlist plus a play intent with the row index. When the service is not
	 * yet bound, this binds it and returns, and onServiceConnected performs the UI sync instead.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(index);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, Radio77142.this, audioService.getClass());
			serviceIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Dropping the cached title view makes syncPlaybackUi reload the title from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(serviceIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

    /**
     * Does nothing unless the service is playing this playlist. The title is refreshed only when
     * trackTitleView is null, which playTrack and onStop arrange on purpose. The one-second
     * progress loop starts only while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // set title, position etc. here
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands a newly loaded list to the service. When the service's list is one the old local list
     * does not match but the new one is the same as, the current index is carried over. If the
     * service holds an unrelated list, the method returns and the service is not touched.
     */
    private void syncWithServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(loaded)) {
                        return;
                    }
                    // The service index is kept only if its item is the track actually playing.
                    // Otherwise the track is searched for in the loaded list, first as an item and
                    // then by URI. Example: service index 4 but the playing track sits at 7 in the
                    // new list, so 7 is used; if neither search finds it, -1 fails isValidIndex
                    // and the index stays unchanged.
                    int index = svcList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(svcList.getItem(index),
                            audioService.getCurrentItem())) {
                        // Try to get the track index from the actual current
                        // track (to make sure they are in sync):
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = loaded.indexOf(currentTrack);
                            if (index == -1) {
                                // Not found, try to match by URI:
                                index = loaded.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so rows drawn from the new list show the right
                // status.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value; back or
     * outside-touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Puts a list built from the expander settings, without adding the resource tracks here, into
     * the manager's static slot. It then asks the manager service to expand from the four track
     * arrays and save the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.gardario.Music70s.radio.Radio77142.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio77142_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77142/radio_playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio77142_PlaylistManager.setLoadedPlaylist(
            expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio77142_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio77142_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio77142_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio77142_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
            "Radio77142_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and swaps its playlist later, then restores the saved
     * scroll position. The auto-play check here mirrors the one in onServiceConnected, so playback
     * starts from whichever of playlist-ready and service-connected happens last, and only once.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio77142.this,
                    Radio77142.this, Radio77142.this, playlist, R.layout.audio_list_row_radio77142));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            // Start playback if configuration requests it:
            if (playlist != null && audioService != null) {
                boolean matched = false;
                if (autoPlayTrackIndex >= 0) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        matched = true;
                    }
                    if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else {
                    if (startPlaybackPending) {
                        // Playlist loaded after service connected:
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            matched = true;
                        }
                        if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                            playTrack(0);
                        }
                        startPlaybackPending = false;
                    }
                }
            }
        }
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE preference, then the local playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Sets the mode on both the local and the service playlist, since they may be different
     * objects, then persists it so getShuffleMode returns it after a reload.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = shuffleMode;
        }

        // Store shuffle mode in shared preferences:
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // getShuffleMode call.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The service applies the mode through its own setter, and the local list gets the field
     * directly; the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store repeat mode in shared preferences:
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from this activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        String settingsName = "com.gardario.Music70s.radio.AudioActivity";
        return getSharedPreferences(settingsName, MODE_PRIVATE);
    }

    /**
     * Defaults to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        // Restore the scroll position from the saved listIndex:
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) mapped to 0, together
     * with the playlist's state name and current index. Called on pause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // Save current list index (position):
                    ed.putInt("listIndex", listIndex);

                    // Save the playlist state:
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has built the menu, the request is only remembered in
     * startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from showing the spinner again.
        startProgressWhenReady = false;
    }

    private MenuItem refreshMenuItem;

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * action starts the service.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.gardario.Music70s.radio.Radio77142.PlaylistManager.action.SAVE",
            null, this, Radio77142_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
            "Radio77142_playlist.json");
        Radio77142_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the row index and the group id picks the action, which is how
     * onContextItemSelected decodes a choice. Track info is offered only when the row has an item,
     * and Ringtone also needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int id) {
        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    String title = track.title;
                    menu.setHeaderTitle(title);
                    menu.add(TRACK_INFO_GROUP_ID, id, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone && isPhoneCapable()) {
                    menu.add(RINGTONE_GROUP_ID, id, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(NOTIFICATION_SOUND_GROUP_ID, id, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(ALARM_SOUND_GROUP_ID, id, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(SHARE_GROUP_ID, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Play, pause and stop go to the service only when it is bound. Previous and next go to the
     * service when it plays this playlist; otherwise they move the local current index and redraw
     * the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no local playlist the service is asked for index 0.
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist index of the row, set in onCreateItemContextMenu. An
     * id of -1 and unknown groups go to super. Every handled group returns true even if its action
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Shared by the share, pause, stop and delete cases; share starts it only if one was
        // built.
        Intent intent = null;

        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Track info:
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Fetch the track info, then show it:
                            pendingItem = audioItem;
                            // showDialog leads to onPrepareDialog, which starts the info task for
                            // pendingItem.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Set ringtone:
                case RINGTONE_GROUP_ID:
                    if (allowRingtone) {
                        // Write-settings access is checked first; the storage permission step
                        // follows in handleRingtonePermission, directly or after the settings
                        // screen returns.
                        if (canWriteSystemSettings()) {
                            handleRingtonePermission(RINGTONE_GROUP_ID, id);
                        } else {
                            // Request permission to write system settings and wait for
                            // callback before continuing:
                            requestWriteSettingsPermission(RINGTONE_GROUP_ID, id);
                        }
                    }
                    break;

                // Set notification sound:
                case NOTIFICATION_SOUND_GROUP_ID:
                    if (allowNotificationSound) {
                        if (canWriteSystemSettings()) {
                            handleRingtonePermission(NOTIFICATION_SOUND_GROUP_ID, id);
                        } else {
                            // Request permission to write system settings and wait for
                            // callback before continuing:
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_GROUP_ID, id);
                        }
                    }
                    break;

                // Set alarm sound:
                case ALARM_SOUND_GROUP_ID:
                    if (allowAlarmSound) {
                        if (canWriteSystemSettings()) {
                            handleRingtonePermission(ALARM_SOUND_GROUP_ID, id);
                        } else {
                            // Request permission to write system settings and wait for
                            // callback before continuing:
                            requestWriteSettingsPermission(ALARM_SOUND_GROUP_ID, id);
                        }
                    }
                    break;

                case SHARE_GROUP_ID:
                    // Share a track:
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    // Falls back to the station name when the item yields no text.
                                    String station = StationNames.getName(this, stationIndex);
                                    text = getString(R.string.listening_to, station);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Download the track, then play it:
                case CONTEXT_MENU_PLAY_AFTER_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable tracks that are not live streams:
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. Extras do not count
                            // when Android matches PendingIntents, so a repeated code could hand
                            // back an earlier download's play intent.
                            int notificationId = RequestCodes.next();
                            Playlist pList = playlist;
                            String name = audioItem.title;
                            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null,
                                Radio77142.this, AudioService.class);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                            if (pList != null) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", pList.id);
                            }
                            playIntent.putExtra(
                                "com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77142_PlaylistManager.getPackagePrefix());
                            if (name != null && !name.isEmpty()) {
                                playIntent.putExtra(
                                    "com.gardario.Music70s.radio.extra.TITLE",
                                    name);
                            }
                            Intent loadIntent = Radio77142_PlaylistManager.createLoadIntent(
                                Radio77142.this, "Radio77142_playlist.json");
                            // The play intent carries a pending playlist load, so it can rebuild
                            // this playlist when it fires.
                            playIntent.putExtra(
                                "com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    Radio77142.this, RequestCodes.next(),
                                    loadIntent, 0));
                            PendingIntent pendingCacheIntent = PendingIntent.getService(
                                Radio77142.this, notificationId, playIntent, 0);
                            if (pendingCacheIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the same
                                // auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        audioItem.uri,
                                        false, true, pendingCacheIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(
                                        "com.gardario.Music70s.radio.extra.FROM_URI",
                                        audioItem.uri);
                                    serviceIntent.putExtra(
                                        "com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                        "com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                        pendingCacheIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queue track for download:
                case CONTEXT_MENU_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable tracks that are not live streams:
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.gardario.Music70s.radio.extra.FROM_URI",
                                    audioItem.uri);
                                serviceIntent.putExtra(
                                    "com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancel download:
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play track:
                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_RESUME_TRACK:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause track (if it is the current track):
                case CONTEXT_MENU_PAUSE_TRACK:
                    // Declared inside the switch, so the stop and undo-stop cases below reuse this
                    // variable after assigning it.
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isCurrentTrack = true;
                        }
                    }
                    // Pausing acts only on the track the service is currently playing from this
                    // playlist.
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                            Radio77142.this, audioService.getClass());
                        startService(intent);

                    }
                    break;

                // Stop track (if it is the current track):
                case CONTEXT_MENU_STOP_TRACK:
                    isCurrentTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                            Radio77142.this, audioService.getClass());
                        startService(intent);

                    }
                    break;

                // Undo stop track (resets the track's progress):
                case CONTEXT_MENU_UNDO_STOP_TRACK:
                    // For the current track, playback stops first; in all cases the cached
                    // progress for the row's URI is reset to 0 when the cache service is bound.
                    // Rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        if ((isCurrentTrack ||
                            audioCacheService != null)) {
                            // Notify adapter that the status may have changed:
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file, directly through the bound cache service or
                // through a DELETE intent.
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.gardario.Music70s.radio.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups not handled here go to super; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Supplies the layout the base activity inflates.
     */
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: views and the list are set up before state is restored, the auto-play intent
	 * is read, and the playlist is loaded or built. Building it in place calls updatePlaylistView,
	 * which needs recyclerView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77142_activity_title);
		// The stub is replaced by the radio controls layout; if inflation returns nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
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

		// Set up RecyclerView:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean showingDetail = false;
		// Restores the dialog fields so onPrepareDialog can refill the track info dialog, along
		// with the refresh and expandable flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingDetail = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, never after recreation; opening
            // from a notification also suppresses the default start at track 0.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = (savedInstanceState == null && !fromNotification);

		// When the manager is not already loading, an expandable playlist is loaded from the saved
		// file and any other playlist is built from resources at once. When it is loading, its
		// broadcasts will deliver the list, and only the spinner state is set up here.
		if (!Radio77142_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio77142_track_types,
				R.array.Radio77142_track_files);
			if (playlistExpandable) {
				// Load the saved playlist in the background; force a reload while track info is shown:
				needRefreshAction = true;
				// 0 forces a reload while track info was showing or being fetched; otherwise a
				// saved file up to one day old is accepted.
				loadPlaylist((showingTrackInfo || showingDetail) ? 0L : 86400000L);
			} else {
				// Build the playlist from resources now:
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio77142/radio_playlist_43";
				expander = expander.addTracks(this,
					R.array.Radio77142_track_files,
					R.array.Radio77142_track_titles,
					R.array.Radio77142_track_descriptions,
					R.array.Radio77142_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
                updatePlaylistView();
			}
		} else {
			// Check if we should start the expanding status icon:
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77142_track_types,
					R.array.Radio77142_track_files);
				// Computed only on a fresh creation; after recreation the restored value is kept.
				needRefreshAction = playlistExpandable;
			}
			if (Radio77142_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

        // Set volume to adjust on the MUSIC stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad:
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the screen rotation at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor resolve colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Share is forced into the toolbar with its icon, or removed. Refresh is kept only when
	 * needRefreshAction is set, and a spinner request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			// Force show action in toolbar and set icon:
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Items that set handled return true; shuffle items and unmatched ids also pass through to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						Radio77142.this, audioService.getClass());
					startService(intent);
				}
                handled = true;
				break;
            case R.id.share:
                // Share the current track:
                String text = "";
                // Uses the service's now-playing text unless it is the no_track message, plus the
                // URI for remote items. Without a service track it describes the local current
                // item, and with no text at all it falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String station = StationNames.getName(this, stationIndex);
                    text = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
			case R.id.goto_current_track:
				handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			// The scroll position is saved before expanding so updatePlaylistView restores it
			// after the new list arrives.
			case R.id.refresh:
                saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If access is now granted,
		// the ringtone flow continues to the storage permission step; otherwise the pending pair
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					handleRingtonePermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the group ids passed by handleRingtonePermission. The action runs only
	 * when the first result is granted, and the pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Saving here keeps the scroll position when the activity is left or recreated.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the playback service unless a bind is already live or under way, then registers the
	 * three receivers. Null checks prevent double registration; onStop unregisters them and nulls
	 * the fields.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service:
		if (!serviceBound && !serviceStarting) {
		    // Set before bindService so onStop unbinds even if the connection has not come up yet.
		    serviceStarting = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                Radio77142.this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update UI (initially) and add listeners if playing:
		syncPlaybackUi();
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
	 * sync, unbinds, unregisters the receivers, stops the blinker and the progress loop, drops
	 * cached views and hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Save playlist (if needed):
		if (playlistExpandable && !Radio77142_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		// Cancel the cache sync task:
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbind from the playback service if possible:
		if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
		}

		// Unregister the AudioService receiver:
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        // Unregister the SetRingtoneService receiver:
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

		// Unregister the Radio77142_PlaylistManager receiver:
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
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
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(progressUpdater);
		}
		// The nulled views are looked up again later, and the null title view makes syncPlaybackUi
		// reload the title from the service.
		trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}
	
	/**
	 * For an expandable playlist, checks what the manager last did: EXPANDED expands again, and
	 * SAVED reloads a file up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status = Radio77142_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist file (the PlaylistManager saves it afterwards):
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is not too old:
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Cancels any running track info fetch so its listener does not act after destruction.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys match the reads in onCreate. The dialog's scroll offset is captured only while the
	 * track info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		if (pendingItem != null) {
			saved.putParcelable("GettingTrackInfo", pendingItem);
		}
		saved.putString("LastBad7Html", lastBadHtml);
		saved.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					saved.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		saved.putString("TrackInfoTitle", trackInfoTitle);
		saved.putString("TrackInfoAlbum", trackInfoAlbum);
        saved.putString("TrackInfoArtist", trackInfoArtist);
        saved.putString("TrackInfoYear", trackInfoYear);
        saved.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saved.putString("TrackInfoDescription", trackInfoDescription);
		saved.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saved.putBoolean("NeedRefreshAction", needRefreshAction);
		saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saved.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle saved) {
		super.onRestoreInstanceState(saved);

	}

	/**
	 * -1 leaves the controls background unchanged; the foreground colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int foreColor) {
		if (color != -1) {
			swatchColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(foreColor);
	}

	/**
	 * Track info: the title falls back to track_has_no_title, and each of artist, album, year,
	 * stream status and description hides its heading, rule and text when its field is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText;
					View heading;
                    View mediaLine;
					TextView infoText;

					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					mediaLine = trackInfoView.findViewById(R.id.artist_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (mediaLine != null) {
							mediaLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (mediaLine != null) {
							mediaLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					mediaLine = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (mediaLine != null) {
							mediaLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (mediaLine != null) {
							mediaLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    mediaLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (mediaLine != null) {
                            mediaLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (mediaLine != null) {
                            mediaLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    mediaLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (mediaLine != null) {
                            mediaLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (mediaLine != null) {
                            mediaLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

					heading = trackInfoView.findViewById(R.id.description_heading);
					mediaLine = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (mediaLine != null) {
							mediaLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the new text is laid out,
							// returning to the offset saved before recreation.
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public final void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (mediaLine != null) {
							mediaLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

				}
				break;

			case DIALOG_GET_TRACK_INFO:
				// Chooses the metadata source by track type: live streams use ShoutcastInfoTask,
				// assets use AssetInfoTask, and anything else uses StreamInfoTask. Each reports
				// through showTrackInfo.
				final AudioItem trackItem = pendingItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// Query the stream's metadata unless it failed before:
						if (differsFromLastHtml(trackItem.uri)) {
							// Live stream with no recorded failure: fetch its metadata in the
							// background.
							pendingItem = trackItem;
							TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									showTrackInfo(trackItem, metadata);
								}
							};
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{trackItem.uri});
							return;
						}
						// This stream already failed once, so the dialog opens at once with empty
						// metadata.
						showTrackInfo(trackItem, TrackMetadata.empty());
						return;
					}
					pendingItem = trackItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(trackItem, metadata);
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; without
							// a folder the URI is the asset path.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										fillTrackInfo(trackItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							return;
						}
					}
					StreamInfoTask tagTask = new StreamInfoTask(listener);
					trackInfoTask = tagTask;
					tagTask.execute(new String[]{trackItem.uri});
					return;
				}
				// With no item to fetch, the progress dialog is removed on the next handler turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				break;
		}
	}
    /**
     * Context menu groups share the int space with the download group ids above; the dialog ids
     * are separate values passed to showDialog.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * The info dialog inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read;
	 * OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the
	 * running info task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                };
				ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

    /**
     * With metadata that is not the empty instance, the title gets the song title after a blank
     * line, and a five-line status block lists online or offline state, listeners, peak, maximum
     * and bitrate. Example: status 0 yields the offline line. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + sep + sep + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task state at once, then opens the info dialog on the handler's thread. A live
     * stream that produced no metadata has its URI recorded in lastBadHtml so the next request
     * skips the lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        fillTrackInfo(item, metadata);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                                && differsFromLastHtml(item.uri)) {
                            lastBadHtml = item.uri;
                        }
                    }
                }
            );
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
	 * Filled by fillTrackInfo, saved in onSaveInstanceState and read back by onPrepareDialog.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77142_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE ;
	}

	/**
	 * Parent class names come from a resource array.
	 */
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    // Brings the cache states of the playlist's tracks in line with the files and the player:
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Radio77142 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            final boolean wifiEnabled;
            final boolean playlistOk;
            boolean result = false;
            // Without a cache service nothing is checked and the result stays false. With a
            // playback service the task also updates play states; without one it only reconciles
            // flags and downloads.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // playlistOk holds the Wi-Fi state and wifiEnabled holds whether downloads are
                // allowed; both gate the checks below.
                playlistOk = NetworkState.isWifi();
                wifiEnabled = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playlistsMatch = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist no row counts as current, because
                    // the empty item is compared instead.
                    AudioItem currentItem = playlistsMatch ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    result = false;
                    for (int i = 0; i < count; i++) {
                        // Quit if thread was cancelled:
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                if (radio.audioCacheService.isRegistered(uri)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                    // A flagged item loses its flag when not on Wi-Fi or when its
                                    // cached file is missing. A DOWNLOADED item gains the flag
                                    // when its file exists and is reset to NONE otherwise, and
                                    // that file is only checked on Wi-Fi.
                                    if (cacheItem.flagged) {
                                        if (!playlistOk ||
                                            !(radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists()
                                        )) {
                                            radio.audioCacheService.setFlagged(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Playlist track with DOWNLOADED status -- verify that file actually exists:
                                        boolean fileOk = false;
                                        if (playlistOk &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                fileOk = true;
                                            }
                                        }
                                        if (fileOk) {
                                            radio.audioCacheService.setFlagged(uri, true);
                                        } else {
                                            // File doesn't exist -- clear the cache state:
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    CacheItem.CacheState status = cacheItem.state;
                                    // Queued items are re-queued when downloads are allowed. A
                                    // PLAYING or STREAMING item that is not the current track
                                    // becomes STOPPED.
                                    if (wifiEnabled &&
                                        status == CacheItem.CacheState.QUEUED) {
                                        // Start downloading if it isn't a live stream:
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            radio.audioCacheService.queueDownload(item.uri);
                                        }
                                    } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playlistsMatch || !isCurrentItem)) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                                // The current track's status follows the service: streaming,
                                // playing or paused. When it is none of these the loop moves on
                                // without marking a change.
                                if (playlistsMatch && isCurrentItem) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and DOWNLOADED checks run;
                    // unchanged items skip the change mark through continue.
                    int count = radio.playlist.size();
                    result = false;
                    for (int i = 0; i < count; i++) {
                        // Quit if thread was cancelled:
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = radio.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (radio.audioCacheService.isRegistered(uri)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                    if (cacheItem.flagged) {
                                        if (!playlistOk ||
                                            !(radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
                                            // No usable cache file -- clear the downloaded flag:
                                            radio.audioCacheService.setFlagged(uri, false);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        // Playlist track with DOWNLOADED status -- verify that file actually exists:
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean fileOk = false;
                                            if (playlistOk &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    fileOk = true;
                                                }
                                            }
                                            if (fileOk) {
                                                radio.audioCacheService.setFlagged(uri, true);
                                            } else {
                                                // File doesn't exist -- clear the cache state:
                                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;

            }
            return result;
        }


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result from doInBackground is a Boolean; true means some cache state changed, so
            // the rows are redrawn.
            Boolean sExists = (Boolean) result;
            if (!isCancelled() && sExists && radio.recyclerView != null) {
                // Reset list content:
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

	/**
	 * A non-null receiver is registered; onStop unregisters it and sets the field to null so
	 * onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;


}
