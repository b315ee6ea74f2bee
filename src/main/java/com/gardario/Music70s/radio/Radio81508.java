/*
 * Drives a radio-style playlist screen: it shows a list of tracks built from resource arrays, plus
 * play, pause and stop controls that mostly act by sending action intents to a bound audio
 * service. onStart binds that service and registers local broadcast receivers for playback,
 * ringtone and playlist-manager events, and onStop unbinds and unregisters them, so the service
 * and receivers are only live between those two calls. The playlist either comes from a separate
 * playlist manager service, which loads a saved JSON file or expands the track arrays and answers
 * by broadcast, or is built in place when it cannot be expanded. Each new or loaded playlist is
 * handed to the audio service, and isPlaylistActive compares the two to decide whether service
 * events apply to this screen. A per-row context menu offers a track info dialog, sharing, and
 * setting a track as ringtone, notification or alarm sound once the needed permissions are
 * granted.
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's row-click
 * and context-menu listener, so row taps arrive in onItemClick and row context menus are built in
 * onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Radio81508 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one helper is shared by every instance of this screen; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();
	private static boolean enabled = true;

    // Current (preferred) player type.
    private PlayerType preferredPlayerType = PlayerType.STREAM;

	// Themes.
    int stationIndex = -1;
    /**
     * Set from a palette swatch in onToolbarSwatchReady, which also paints it as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * This start value lasts only until applyToolbarTheme replaces it from the toolbar theme or a
     * swatch; it is also the starting value for toolbarIconColor.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;

    // Broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so repeated starts never register the same kind twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; every receiver here registers on this in-process manager, so only
	 * broadcasts sent through it reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

    // AudioService.
    private AudioService audioService;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected or onStop. audioService
	 * itself is only nulled in onDestroy, which is why code checks audioService for null on its
	 * own.
	 */
	private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. With serviceBound it keeps onStart from binding a
     * second time and tells onStop that unbindService must be called even if the connection has
     * not arrived yet.
     */
    private boolean serviceBindPending = false;

	// AudioCacheService.
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
    /**
     * Background cache pass; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cacheSession;

	// Controls.
	private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText. The blinker toggles its visibility while playback is
     * paused, and every path that stops the blinker sets it back to VISIBLE.
     */
    private TextView timeCurrentView;
	/**
	 * May stay null when the layout has no seek bar; progress code then updates only the time
	 * text. onStop nulls it, and the Stopped case looks it up again before resetting it.
	 */
	private SeekBar seekBar;
	/**
	 * The three buttons are found in onCreate; play and pause are looked up again lazily in
	 * updatePlayPauseButtons, which always shows one of the two and hides the other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Timer handlers.
	private final Handler handler = new Handler();

	// Track doing pending set as ringtone operation.
	private int pendingSoundType = -1;
	/**
	 * pendingSoundType and pendingItemId remember a set-as-sound request across a permission
	 * prompt or the write-settings screen. A value of -1 in either means nothing is pending; the
	 * cancel, negative and result handlers reset both to -1.
	 */
	private int pendingItemId = -1;

	// Context menu needs to know whether to show various set as item menus.
	private boolean ringtoneEnabled = false;
	/**
	 * With these flags false, onCreateItemContextMenu adds no ringtone, notification or alarm
	 * entries, and the matching cases in onContextItemSelected do nothing.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	// Context menu options.
	private boolean shareEnabled = true;

	// Options menu options.
	private boolean showShareAction = true, needRefreshAction;
	/**
	 * Refresh menu item captured in onCreateOptionsMenu; null before the menu exists and when the
	 * refresh action is removed, in which case the refresh animation calls only update
	 * startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before refreshItem existed; onCreateOptionsMenu starts
	 * it once the item is found. It is saved and restored so the request survives recreation.
	 */
	private boolean startProgressWhenReady;

	// Track info dialog support.
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for showDialog: TRACK_INFO_DIALOG shows the gathered info, and this progress
	 * dialog's preparation in onPrepareDialog is what starts the fetch.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Holds the uri of the last live stream whose info was shown with empty metadata; isNewHtml
	 * compares against it so the same stream is not fetched again. It is saved with the instance
	 * state.
	 */
	volatile String lastHtml;
	/**
	 * Item whose info is being fetched. A non-null value is saved in onSaveInstanceState, and
	 * onCreate treats it as pending track info, which changes the maximum playlist age used when
	 * loading.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the info dialog is up; its OK button and cancel listener clear it, and
	 * showTrackInfo sets it just before showing the dialog.
	 */
	boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description; read from the live view in
     * onSaveInstanceState and reapplied by a posted scroll when the dialog is prepared.
     * showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the stop handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

	// Playlist.
	private Playlist playlist;
	/**
	 * True when the track arrays can be expanded by the playlist manager. It chooses between
	 * loading through the manager and building in place, and it gates the refresh action, the
	 * reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
    /**
     * Set only on a fresh start not launched from the notification; the first chance to auto-play
     * track 0, in onServiceConnected or updateTrackList, consumes it whether or not playback
     * starts.
     */
    private boolean autoPlayOnStart;
    /**
     * Row index from the AutoPlayTrack launch extra, -1 when none. It takes priority over
     * autoPlayOnStart and is reset to -1 after the first attempt.
     */
    private int autoPlayIndex = -1;

	// Asynchronous tasks.
    TrackInfoTask trackInfoTask;

	// Configuration change tracking.
    private int lastRotationValue = -1;
	/**
	 * Set when the base class retains a non-configuration instance, and cleared again in onPause.
	 */
	private boolean configChanging;

    // List.
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the first fully visible row across
     * visits.
     */
    protected LinearLayoutManager layoutManager;

	// Constants for saved state.
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreate; renaming one
	 * side only would silently lose that value after recreation.
	 */
	private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Runs once the audio service is bound: it refreshes the controls, reconciles the playlist
	 * with the service's copy, and then performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference whose get() may yield null, so each later step tests
			// audioService again before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            // If the service is paused on this playlist, restart the blinking time readout; onStop
            // stopped the blinker when the screen went away.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our copy, so the list
                // and the service share one object and row state follows the service. A different
                // non-empty playlist in the service is left untouched.
                if (temp != null && temp.size() != 0) {
                    if (playlist.isSameAs(temp)) {
                        playlist = temp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes ours without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play is allowed when the service is stopped, or when it is paused on a
                // different playlist. Example: paused on this same playlist gives false, so a
                // track the user paused is not restarted.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlistLoaded;
                // autoPlayIndex wins over autoPlayOnStart. Both flags are consumed even when
                // auto-play is not allowed, so each launch tries auto-play at most once.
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

        // Only the bound flag changes; the service reference is kept until onDestroy.
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
	};

	/**
	 * On connect, points the cache service at its shared data file and queues a merge of this
	 * screen's own cache file. Disconnecting also drops the cache session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio81508_cache.dat");
		}

		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Flipped on each blinker tick, so the time readout alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Blinker calls this repeatedly while playback is paused. Callers set the view VISIBLE after
	 * stop() so it is not left hidden by the last tick.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so it stops by
	 * itself after pause or stop. onStop removes pending runs from both views it may be posted on.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means none is known yet; the seek bar still receives -1 while
				// the readout shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
                // Without a seek bar only the readout is updated, and the next run is posted on
                // the time view instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
		}
	};

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Every broadcast is ignored unless
     * the service is currently playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            RecyclerView.Adapter adapter;

			if (!isPlaylistActive()) {
				return;
			}
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState newState;
                String stateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or is not a PlaybackState name,
                // so the service must always send a valid name.
                newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                // Preparing: show the new track's text, switch to the pause button, stop blinking
                // and reset the position to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    // Playing: updatePlaybackState reads the current position and starts
                    // progressUpdater, then blinking stops with the readout visible.
                    updatePlaybackState();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused: show the play button and blink the time readout until playback resumes
                // or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // Blank the title unless it already shows no_track, so a stopped player keeps
                    // no stale track name.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

				// Redraw every row after any state change so the list matches the new playback
				// state.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else { // No seek bar; just update time current display
                    position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track, matching the Stopped
                // case above.
                String trackTitle = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState newState = audioService.getState();
                        if (newState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; the playback state is left
                // alone.
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's two result actions; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
			    // Set ringtone service error.
				if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: loaded and expanded adopt the manager's current
	 * playlist, not-loaded falls back to expanding, and expand errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
            // This local shadows the playlist field; the field is always reached as
            // Radio81508.this.playlist in this method.
            Playlist playlist;
			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Playlist has been loaded
				// pause is true when the service has no playlist or holds one that isSameAs ours.
				// It stays false when the service is unknown, so the later setPlaylist call never
				// runs on a null service.
				boolean pause = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

				if (audioService != null) {
					Playlist temp = audioService.getPlaylist();
					pause = temp == null || temp.isSameAs(Radio81508.this.playlist);
				}
                // Repeat is reset to OFF and shuffle taken from the stored preference, replacing
                // whatever the loaded playlist held.
                repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				// The playlist is read from the manager's current-playlist slot, not from the
				// broadcast intent.
				playlist = Radio81508_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Set new playlist.
					Radio81508.this.playlist = playlist;
                    Radio81508.this.playlist.repeatMode = repeatMode;
					Radio81508.this.playlist.shuffleMode = shuffleMode;

					// Track list may have changed; take care to preserve old state.
					mergePlaylist(Radio81508.this.playlist);
					updateTrackList();

					// Save playlist so we don't have to reload from asset.
                    savePlaylist();

                    // Push the merged playlist to the service again only when it held none or the
                    // same one, so a different playlist the service is using stays in place here.
                    if (pause) {
						audioService.setPlaylist(Radio81508.this.playlist);
						audioService.playerType = 3;
					}

                    updatePlaybackState();

                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
				}
            } else if ("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Saved playlist couldn't be loaded, so try expanding.
				expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED but without saving, since expandPlaylist
				// already asks the manager to save after expanding. The refresh animation stops
				// whether or not a playlist arrived.
				boolean pause = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

				if (audioService != null) {
					Playlist temp = audioService.getPlaylist();
					pause = temp == null || temp.isSameAs(Radio81508.this.playlist);
				}

                repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getShuffleMode();

				playlist = Radio81508_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Set new playlist.
					Radio81508.this.playlist = playlist;
                    Radio81508.this.playlist.repeatMode = repeatMode;
					Radio81508.this.playlist.shuffleMode = shuffleMode;

					// Track list may have changed; take care to preserve old state.
					mergePlaylist(Radio81508.this.playlist);
                    updateTrackList();

                    if (pause) {
						audioService.setPlaylist(Radio81508.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
            } else if ("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				// A missing status extra is ignored, while an unknown status name makes valueOf
				// throw. Only ERROR_EXPANDING has an effect.
				String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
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
     * Background pass over the playlist that reconciles each cached entry's flag and state with
     * the files on disk and with what the audio service is playing. It returns true when any entry
     * changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads all screen state through it.
         */
        Radio81508 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist or a cache service there is nothing to check, and the pass
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return updated;
            }

            // Cached files are on the device, so the file checks below do not depend on wifi.
            boolean networkReady = true;
            // Read once so every track in this pass sees the same download decision.
            final boolean allowDownloads = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                final boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is active an empty item is used, so no track in this list
                // counts as the playing one.
                final AudioItem itemPlaying = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int nTracks = activity.playlist.size();

                for (int i = 0; i < nTracks && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String fileName = item.uri;
                        boolean isPlayingItem = item.isSameAs(itemPlaying);
                        final boolean isActive = playlistActive && isPlayingItem;

                        if (activity.audioCacheService.isRegistered(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // A flagged entry stays flagged only while its file exists at the
                            // cache service's path; a null or blank fileName counts as no data and
                            // unflags it.
                            if (cacheItem.flagged) {
                                boolean dataExists = false;

                                if (networkReady) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                dataExists = true;
                                            }
                                        }
                                    }
                                }

                                // If no data exists, unflag item.
                                if (!dataExists) {
                                    activity.audioCacheService.setFlagged(fileName, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean dataVerified = false;

                                if (networkReady) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                dataVerified = true;
                                            }
                                        }
                                    }
                                }

                                // If data exists, set as flagged; otherwise reset its status.
                                if (dataVerified) {
                                    activity.audioCacheService.setFlagged(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName,
                                                                         CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Queued entries start downloading only when downloads are allowed and
                            // the track is downloadable and not a live stream. PLAYING or
                            // STREAMING entries that are not the active item drop to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistActive || !isActive) {
                                    activity.audioCacheService.setStatus(fileName,
                                                                         CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The active item gets STREAMING or PLAYING while the service plays it and
                        // PAUSED while paused; a stopped service leaves its state alone. This runs
                        // even when the item is not registered with the cache.
                        if (isActive) {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setStatus(fileName, newState);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileName,
                                                                     CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {

                // Without an audio service only the file checks run; no downloads are queued and
                // no playing states are set.
                final int nTracks = activity.playlist.size();

                for (int i = 0; i < nTracks && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String fileName = item.uri;

                        if (activity.audioCacheService.isRegistered(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if (cacheItem.flagged) {
                                boolean dataExists = false;

                                if (networkReady) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                dataExists = true;
                                            }
                                        }
                                    }
                                }
                                // If no data exists, unflag item.
                                if (!dataExists) {
                                    activity.audioCacheService.setFlagged(fileName, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean dataVerified = false;

                                if (networkReady) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(
                                                cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                dataVerified = true;
                                            }
                                        }
                                    }
                                }

                                // If data exists, set as flagged; otherwise reset its status.
                                if (dataVerified) {
                                    activity.audioCacheService.setFlagged(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName,
                                                                         CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            // doInBackground always returns a boxed boolean, so this cast holds; a cancelled or
            // unchanged pass skips the redraw.
            Boolean updated = (Boolean)result;

            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio81508_activity_title);

		// The controls stub is replaced by the radio controls layout. NO_ID keeps the inflated
		// layout's own root id instead of overriding it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button may be absent from the layout and is wired to this click listener only when
		// found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        // The layout must contain the recycler: later methods use recyclerView without a null
        // check. Fixed size lets it skip re-measuring when rows change.
        recyclerView =  (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// stationIndex -1 means unset. It is replaced by the default station index, which the share
		// text uses to pick a station name.
		if (stationIndex == -1) {
			// The default station index is resolved here so the share text can name the station.
			stationIndex = StationNames.getDefaultIndex(this);
		}

        // Restore state.
        boolean trackInfoPending = false;
        // A saved trackInfoItem means the progress dialog was up when the screen was recreated,
        // which counts as pending track info just like a showing info dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play only on a fresh start that didn't come from the notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so recreation never replays it.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation (saved state present) or a notification launch gives false; a plain
        // launch with no saved state gives true.
        autoPlayOnStart = !(savedInstanceState != null || fromNotification);

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is built or requested here.
        if (!Radio81508_PlaylistManager.isLoadingOrExpanding(this)) {
			// No in-memory playlist; load or build it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81508_track_types,
                R.array.Radio81508_track_files);
			// Expandable: the refresh action is offered and the saved playlist is loaded if no
			// older than 86400000 ms (24 hours); with track info showing or pending, 0 is passed
			// as the maximum age instead.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load our saved playlist if it exists.
		        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
                // Not expandable: the playlist is built at once from the resource arrays, using
                // the stored shuffle mode and repeat OFF, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio81508/radio_playlist_55";
                // Fill the playlist from our embedded resources.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(Radio81508.this,
                    R.array.Radio81508_track_files,
                    R.array.Radio81508_track_titles,
                    R.array.Radio81508_track_descriptions,
                    R.array.Radio81508_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = Radio81508.this.getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
        } else { // Playlist manager has an in-memory playlist
			// Only a fresh start recomputes expandability; after recreation the restored flags are
			// kept.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81508_track_types,
					R.array.Radio81508_track_files);
				needRefreshAction = playlistExpandable;
            }
			// Resume the refresh animation for an expansion still in progress; it is deferred
			// until the menu exists.
			if (Radio81508_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// Configure and load ad.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get default screen rotation.
        final Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is remembered when a display is available; otherwise it stays -1.
        if (disp != null) {
        	lastRotationValue = disp.getRotation();
        }

		// -1 means no swatch yet, so colours come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Always returns radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Negative positions are ignored; any other tapped row is played. The analytics calls compute
     * values only.
     */
    @Override
	public void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);

        // Send analytics.
        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Managed dialogs are created once per id and refilled in onPrepareDialog each time they are
	 * shown; removeDialog forces a fresh creation next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(Radio81508.this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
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
        case GETTING_TRACK_INFO_DIALOG:
            // Cancelling the progress dialog cancels the running fetch, clears trackInfoItem so it
            // is not saved for a restart, and removes the dialog so the next request builds a new
            // one.
            ProgressDialog dialog = new ProgressDialog(this);

            result = dialog;
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG: {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// The title section is always shown, falling back to track_has_no_title
						// when the title is empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist.
					View separator = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Album.
					separator = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

	                // Year.
					separator = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

                    // Shoutcast.
					separator = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

                    // Description.
					separator = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the restored
							// offset can apply to measured content.
							final ScrollView scrollView = (ScrollView)trackInfoView.
			                    findViewById(R.id.scrollview);
		                    if (scrollView != null) {
		                    	scrollView.post(new Runnable() {
				        			public void run() {
		                                scrollView.scrollTo(0, trackInfoScrollY);
				        			}
		                    	});
		                    }
						}
					} else {
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
		case GETTING_TRACK_INFO_DIALOG: {
			AudioItem item = trackInfoItem; // Have to use a copy because it might change
			if (item != null) {
                final AudioItem itemCopy = item;
				// A live stream is fetched only when its uri differs from lastHtml; otherwise its
				// info is shown at once with empty metadata.
				if (item.type.isLiveStream()) {
					// Streaming.
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, TrackMetadata.empty());
					} else {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(itemCopy, metadata);
							}
						};
						// The listener hands the result to showTrackInfo, which posts the UI work
						// through the handler.
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{itemCopy.uri});
					}
				} else { // Local media or on-demand.
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(itemCopy, metadata);
						}
					};
					// Depending on whether on-demand, extract metadata from asset or stream.
					if (item.isAsset()) {
						// Asset tracks are opened from the app's assets, under the playlist folder
						// when one is set; for example folder "tracks" and uri "a.mp3" give
						// "tracks/a.mp3".
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// On failure the task and item are dropped, and the dialog removal is
							// posted so it runs after this prepare call returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						// Other on-demand tracks have their metadata read from their uri.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} // Not streaming
				} // On-demand or local
			} else {
				// No item to fetch: remove the progress dialog once this prepare call has
				// returned.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
	    }
	    default:
	        break;
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so restoreListPosition can return to it.
		saveListPosition();
		configChanging = false;
	}

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here: a manager status of EXPANDED expands
		// again, and SAVED reloads the file when it is older than 86400000 ms.
		if (playlistExpandable) {
	        AdManager.refresh();
	        PlaylistStatus status = Radio81508_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) { // Playlist saved
				loadPlaylist(86400000L); // Rebuild playlist if too old
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel any running info fetch and drop the item and service references before the
		// activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
        super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		if (v == null) {
			return;
		}
		int id = v.getId();
        if (id == R.id.play) {
			if (audioService != null) {
				// Play hands our playlist to the service first, then starts at the playlist's
				// current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);

				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

            	// Send analytics.
            	getEventName();
            	getActivityTitleForAnalytics();
			}
            return;
        } else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
            return;
        } else if (id == R.id.prev) {
            // While our playlist is active the service moves to the previous track; otherwise only
            // the local index moves and the rows are redrawn. Without a playlist a toast reports
            // it.
            if (isPlaylistActive()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            return;
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            return;
        } else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored preference,
			// and confirms with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
            return;
        } else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// mode counts as OFF.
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
            return;
        }
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
				if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Ringtone.
                if (ringtoneEnabled && hasPhoneRadio()) {
                    // Ringtone needs both the flag and a phone radio.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

				// Notification sound.
				if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				// Alarm.
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				// Share.
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 goes to the base class. Otherwise the item id is the row position and
		// the group id picks the action; groups 11 to 19 cover download, cache and playback
		// actions.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
        int itemId = item.getGroupId();
		switch (itemId) {
		case 1:
            // Each set-as-sound group goes straight to setItemAsSound when system settings are
            // writable, and asks for write-settings access first otherwise.
            if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setItemAsSound(1, id);
				} else {
					requestWriteSettingsThenSet(1, id);
				}
            }
			break;
        case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setItemAsSound(2, id);
				} else {
					requestWriteSettingsThenSet(2, id);
				}
			}
			break;
        case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setItemAsSound(3, id);
				} else {
					requestWriteSettingsThenSet(3, id);
				}
			}
			break;
        case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem current = playlist.getItem(id);
					if (current != null) {
						// An empty text, meaning no title and no uri, falls back to listening_to
						// with the station name.
						String trackTitle = formatNowPlaying(current);
						if (trackTitle.length() == 0) {
							trackTitle = getString(R.string.listening_to,
									StationNames.getName(this, stationIndex));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: {
			// Showing the progress dialog triggers the fetch in onPrepareDialog for this track.
			if (playlist != null) {
                AudioItem track = playlist.getItem(id);

                if (track != null) {
                    trackInfoItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
			}
			}
			break;
        // Download and play: builds a play intent for this row carrying the playlist id, manager
        // prefix, title and a pending intent that loads the saved playlist, then asks the cache
        // service, directly or through a DOWNLOAD intent, to download with that play intent
        // attached.
        case 11:
			if (playlist != null) {
                AudioItem track = playlist.getItem(id);

                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next, so it
                    // is not treated as the same PendingIntent as an earlier one built from an
                    // equal intent.
                    int requestCode = RequestCodes.next();
                    Playlist playlistCopy = playlist;
                    String title = track.title;
                    Intent okIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
                        AudioService.class);
                    okIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", id);
                    okIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			        if (playlistCopy != null) {
			            okIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlistCopy.id);
			        }
			        okIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
			            Radio81508_PlaylistManager.getActionPrefix());
			        if (title != null && !title.isEmpty()) {
			            okIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
			        }
					// Intent used to load the saved playlist.
			        Intent loadIntent = Radio81508_PlaylistManager.createLoadIntent(this,
			            "Radio81508_playlist.json");
			        PendingIntent loadPendingIntent = PendingIntent.getService(this,
			            RequestCodes.next(), loadIntent, 0);
			        okIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent playIntent = PendingIntent.getService(this, requestCode,
			            okIntent, 0);
					if (playIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, playIntent);
						} else {
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							// Source data.
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);

							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playIntent);

							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
					}
				}
            }
			break;
        // Queue a download without auto-play, through the bound cache service or a DOWNLOAD intent
        // when it is not bound.
        case 12:
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);

                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
						// Source data.
						intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
						intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.queueDownload(track.uri);
                    }
				}
			}
			break;
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
			}
			break;
        // Both groups play the row.
        case 14:
		case 15:
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
			break;
        // Pause applies only when this row is the current index of the playlist the service is
        // playing.
        case 16:
			if (audioService != null && playlist != null) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				if (isPlaylistActive) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
        case 17:
			if (audioService != null && playlist != null) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				if (isPlaylistActive) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
        // Resets the row's saved progress to 0, stopping playback first when it is the row being
        // played, and redraws when anything changed.
        case 18: {
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				if (isPlaylistActive) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
					}
					refresh = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						refresh = true;
					}
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
            }
			break;
		}
        // Delete the cached file, through the bound service or a DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
						// Source data.
						intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCached(track.uri);
                    }
                }
			}
			break;
        default:
            return super.onContextItemSelected(item);
		}

        // Every handled group consumes the event, even when its guard did nothing.
        return true;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
   		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // skipSuper marks items fully handled here. The shuffle items still reach the base class
        // after changing the mode, and repeat items do so when there is no playlist.
        boolean skipSuper = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

        switch (aItem.getItemId()) {
		// Options menu.
        case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			skipSuper = true;
			break;
        case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				skipSuper = true;
			}
			break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				skipSuper = true;
			}
			break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				skipSuper = true;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.refresh: {
            // Save the scroll first; the expanded playlist replaces the adapter's data and
            // updateTrackList restores the saved position.
            saveListPosition();
            expandPlaylist();

            // Send analytics.
            getEventName();
            getActivityTitleForAnalytics();
			skipSuper = true;
			break;
		}
		case R.id.goto_current_track: {
            Toast.makeText(Radio81508.this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
			skipSuper = true;
			break;
		}
		case R.id.share: {
			// Share text prefers the service's now-playing text plus a remote uri, then the local
			// current item, then the station name.
			String theText = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					theText = getString(R.string.listening_to, title);
				}

				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (theText.length() > 0) {
						theText += " ";
					}
					theText += current.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem current = playlist.getCurrentItem();
					theText = formatNowPlaying(current);
				}
			}
			if (theText.length() == 0) {
				theText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, theText);

			startActivity(shareIntent);
			skipSuper = true;
			break;
		}
		default:
			break;
        }
        if (skipSuper) {
        	return true;
        } else {
        	return super.onOptionsItemSelected(aItem);
        }
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81508_activity_title);
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public void onStart() {
        // Binds the service at most once at a time, registers the three receivers, then refreshes
        // the controls from any service already known.
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected completes the
            // setup.
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
				"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
        }

        if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio81508.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
        }

        updatePlaybackState();
	}

	@Override
	public void onStop() {
        super.onStop();

		// Save current playlist if we don't yet have a saved playlist.
		if (playlistExpandable && !Radio81508_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService is also called while the bind is still pending, pairing with the earlier
		// bindService call.
		if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
		    serviceBound = false;
            serviceBindPending = false;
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
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// Remove pending progress runs from both views, since either may hold them.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// These views are looked up again lazily on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_ITEM, trackInfoItem);
		}

		savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();

					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch colour, so only the text colour path runs.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controls;
			controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}

	/**
	 * True when the service is known and holds a playlist that isSameAs ours; most updates driven
	 * by the service depend on this.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track position
	 * when the service is already playing a matching playlist.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist temp = audioService.getPlaylist();
			if (temp != null) {
				// When the service playlist matches ours, nothing is repositioned. When it differs
				// and is not the same as the new one, the service keeps its playlist and nothing
				// is set. Otherwise the new playlist's index follows the track being played.
				Playlist.prepare();
				if (!temp.matches(playlist)) {
					if (!temp.isSameAs(newPlaylist)) {
						return;
					}
					// Try to maintain position in track list.
					int newIndex = temp.getCurrentIndex();
					// The service's index is kept when it still holds the playing item; otherwise
					// the playing item is looked up in the new list, first as an item, then by
					// uri. Example: index 2 no longer holds playing item X, X sits at 5 in the new
					// list, so the index becomes 5.
					if (newIndex == -1 || !AudioItem.areSame(temp.getItem(newIndex),
															audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							newIndex = newPlaylist.indexOf(nowPlaying);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new playlist carries the service's playback state before the service takes
				// it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void expandPlaylist() {

        // Puts a freshly built playlist in the manager's current slot, then asks the manager to
        // expand the track arrays, passed as resource ids, and save the result to the JSON file.
        // The reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio81508.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio81508_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio81508/radio_playlist_55";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = Radio81508.this.getClass().getName();
        Radio81508_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81508_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81508_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81508_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81508_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81508_playlist.json");

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMS) {
		// Asks the manager to load the saved JSON file, passing maxAgeMS; the receiver handles the
		// LOADED and NOT_LOADED replies.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81508.PlaylistManager.action.LOAD",
			null, this, Radio81508_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81508_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist reaches the manager through its current slot, so the slot is set before the
		// SAVE request is started.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81508.PlaylistManager.action.SAVE",
			null, this, Radio81508_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81508_playlist.json");
		Radio81508_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the scroll position, then
	 * runs any pending auto-play once the service is known.
	 */
	private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio81508.this,
					this, Radio81508.this, playlist, R.layout.audio_list_row_radio81508));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        restoreListPosition();
		// Nothing runs until both playlist and service exist; until then the auto-play flags wait
		// for onServiceConnected.
		if (playlist != null && audioService != null) {

            if (autoPlayIndex >= 0) {
                boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded) {
                    playTrack(autoPlayIndex);
                }
            	// Both auto-play branches fall through to clear autoPlayOnStart; the else branch
            	// returns early and leaves it as is.
            	autoPlayIndex = -1;
            } else if (autoPlayOnStart) {
                boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
		}
	}

	/**
	 * Acts only when our playlist is active. The title is loaded only when the title view was not
	 * found yet; time and buttons are refreshed, and progressUpdater starts while playing.
	 */
	private void updatePlaybackState() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and our playlist is active; in every other case
		// play shows.
		boolean isPlaylistActive = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// The text is stored even when the view is missing, so it can be saved and restored.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}


	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the playlist to pos, then, when the adapter has an item there and the service is
	 * known, gives the service the playlist and sends a play intent for pos. When not yet bound,
	 * the same intent is used to bind so onServiceConnected refreshes the controls.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem current = adapter != null ? adapter.getItem(pos) : null;
		if (current != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", pos);
				startService(intent);
                // Clearing the view makes updatePlaybackState reload the title from the service.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
			}
		}
	}

	/**
	 * Builds "Title (Album, Artist, Year)", leaving out missing parts, e.g. "Song (Artist, Year)"
	 * when there is no album. A shareable uri is appended after a space. With no title, the uri
	 * alone is used. A non-empty result is wrapped in the listening_to text; an empty one is
	 * returned as is.
	 */
	private String formatNowPlaying(AudioItem track) {
		String trackTitle = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean haveAlbum, haveArtist, haveYear;

				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle = title + " (";
					if (haveAlbum) {
						trackTitle += album;
						if (haveArtist) {
							trackTitle += ", " + artist;
						}
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveArtist) {
						trackTitle += artist;
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				} else {
					trackTitle = title;
				}

				if (track.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += track.uri;
				}
			} else { // No title
				String sourcePath = track.uri;

				if (sourcePath != null && sourcePath.length() > 0) {
					trackTitle = track.uri;
				}
			}
		}

		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	private boolean isNewHtml(String html) {
		// Null is never new; any other uri is new unless it equals lastHtml.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Clears the task and item, then posts the UI work to the handler: remove the progress dialog,
	 * fill the trackInfo fields from the item and metadata, and show the info dialog.
	 */
	void showTrackInfo(AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			final AudioItem itemCopy = item;
			handler.post(new Runnable() {
				public void run() {
					// Cancel progress dialog.
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String newline = System.getProperty("line.separator");
					// Null or empty metadata keeps only the item's title and description; all
					// other sections are blanked.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						trackInfoTitle = itemCopy.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = itemCopy.description;
					} else {
						TrackMetadata data = trackMetadata;
						if (data.getSongTitle().length() > 0) {
							// A song title from the metadata is placed under the item title after
							// a blank line.
							trackInfoTitle = itemCopy.title + newline + newline;
							trackInfoTitle += data.getSongTitle();
						} else {
							trackInfoTitle = itemCopy.title;
						}
						trackInfoShoutcast = "";
						// A status of 0 reads as offline and any other value as online.
						int statusId = data.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline;
						trackInfoShoutcast += getString(statusId) + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							data.currentListeners, data.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, data.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, data.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, data.bitrate);
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = itemCopy.description;
					}
        			trackInfoScrollY = 0;
        			showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// Remembering the uri only after empty live-stream metadata makes the next
					// request for the same stream skip the fetch.
					if (itemCopy.type.isLiveStream() && (trackMetadata == null || trackMetadata == TrackMetadata.empty())) {
						lastHtml = itemCopy.uri;
					}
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

    private SharedPreferences getAudioPreferences() {
        // Private preferences shared by getShuffleMode, setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; with none stored, the mode falls back to our playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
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

	/**
	 * Applies the mode to our playlist and the service's, stores it synchronously with commit, and
	 * shows a toast only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
		}
		Playlist temp = audioService != null ? audioService.getPlaylist() : null;
		if (temp != null) {
			temp.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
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
	 * Sets the mode on the service and our playlist, and stores it under REPEAT_MODE with commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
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

	/**
     * Save off the current list position.
     */
    private void saveListPosition() {
	    if (layoutManager == null) {
	    	return;
	    } else {
	        // A result of -1, meaning no fully visible row, is stored as 0. Player state and
	        // current index are stored as well when a playlist exists.
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1) {
	        	listIndex = 0;
	        }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	/**
     * Restore the currently selected list position.
     */
    private void restoreListPosition() {
        // Without a stored position the list scrolls to row 0.
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	listIndex = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
        }
    }

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the shown one instead of
			// queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio; only PHONE_TYPE_NONE returns
		// false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 there is no runtime write-settings check, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettingsThenSet(final int soundType, final int itemId) {
		// Remembers the request, then offers the system write-settings screen for this package;
		// its result comes back to onActivityResult under request code 50. Negative or cancel
		// drops the pending request.
		pendingSoundType = soundType;
		pendingItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.
						ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingItemId = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingItemId = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 50 is handled here: granted access resumes the remembered set-as-sound
		// request, otherwise the request is dropped.
		switch (requestCode) {
		case 50: // Write settings
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingItemId != -1) {
					setItemAsSound(pendingSoundType, pendingItemId);
				}
			} else {
				pendingSoundType = -1;
				pendingItemId = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startRefreshAnimation() {
        // Before the menu exists, the request is stored in startProgressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
        // Clears any deferred request, so a later menu creation does not restart the animation.
        startProgressWhenReady = false;
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes equal the sound types 1 to 3 passed by setItemAsSound, so each grant maps
        // to its ringtone type. The pending request is cleared for every code, granted or not.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.
                PERMISSION_GRANTED) {
                startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
			break;
        case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.
				PERMISSION_GRANTED) {
				startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.
				PERMISSION_GRANTED) {
				startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }

        pendingSoundType = -1;
        pendingItemId = -1;
    }

	private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Radio81508.this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private static boolean isExternalStorageMounted() {
		// The string matches the state Environment reports for mounted external storage.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void startSetRingtone(int itemId, int ringtoneType) {
		// Checks external storage, a valid row, a non-live item and, for ringtones only, a phone
		// radio, in that order, showing a toast for the first failure. Otherwise it hands the item
		// and playlist folder to the ringtone service.
		if (!isExternalStorageMounted()) {
			Toast.makeText(Radio81508.this, getString(
				R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

        AudioItem current = null;

        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                current = playlist.getItem(itemId);
            }

            if (current != null) {
                if (!current.type.isLiveStream()) {
					if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// Launch a service to set ringtone.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", current);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
                        Toast.makeText(Radio81508.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
					}
                } else {
                    Toast.makeText(Radio81508.this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
            } else {
                Toast.makeText(Radio81508.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio81508.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
	}

	private void setItemAsSound(final int soundType, final int itemId) {
		// Needs external-storage write permission. Without it, it shows a rationale dialog or
		// requests directly, using the sound type as request code; with it, it maps types 1, 2 and
		// 3 to ringtone, notification and alarm at once and clears the pending request.
		pendingSoundType = soundType;
		pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(Radio81508.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio81508.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingSoundType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemId = -1;
					}
				});
			} else { // Directly request permissions.
                ActivityCompat.requestPermissions(Radio81508.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        } else {
			// Map the menu's sound type to the ringtone type.
			switch (soundType) {
			case 1:
				startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingSoundType = -1;
			pendingItemId = -1;
        }
	}

	private String getSoundTypeName(int type) {
		int resId;
		// Throws for any type other than the three RingtoneManager types used here.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

    private void applyToolbarTheme(int swatchTextColor) {
		// -1 takes the text colour from the toolbar theme's primary colour, and the icon colour
		// follows the theme accent. Play, pause, stop, the title and the time readout all use the
		// text colour.
		if (swatchTextColor == -1) {
			int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
				toolbarTextColor = swatchTextColor;
			}
		} else {
			toolbarTextColor = swatchTextColor;
		}

		// Assume icons are the same color as text.
        toolbarIconColor = toolbarTextColor;
		int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId),
                toolbarTextColor);
		}

		// Apply theme to controls.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
    }
}
