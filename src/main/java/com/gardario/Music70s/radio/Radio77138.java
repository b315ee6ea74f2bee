/*
 * Activity that lists a set of radio tracks taken from resource arrays and drives a bound
 * AudioService to play them. onCreate either builds the playlist directly or, when it is
 * expandable, asks Radio77138_PlaylistManager to load or expand it. The manager answers through
 * local broadcasts handled by PlaylistManagerReceiver, which installs the list, syncs it into the
 * service and refreshes the RecyclerView. The service is bound in onStart and unbound in onStop,
 * with the three receivers registered and unregistered in the same pair, so UI updates arrive only
 * while the activity is started. Track info for a row is fetched by a background task started when
 * dialog 3 is prepared, and showTrackInfo fills the trackInfo fields that onPrepareDialog then
 * renders into dialog 2.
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

import com.gardario.Music70s.radio.AudioService.PlaybackState;
import com.gardario.Music70s.radio.CacheItem.CacheState;
import com.gardario.Music70s.radio.Playlist.AdvanceReason;
import com.gardario.Music70s.radio.Playlist.RepeatMode;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio77138 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys in the activity's private preferences, written by saveListState; within this class only
	 * PREFS_LAST_INDEX is read back, by restoreScrollPosition.
	 */
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_LAST_INDEX = "listIndex";

	/*
	 * Dialog ids
	 */
	private static final int TRACK_INFO = 2;
	/**
	 * Dialog 3 is an indeterminate progress dialog whose preparation starts the lookup task. Its
	 * outcome leads through showTrackInfo to dialog 2, which is rendered from the trackInfo
	 * fields.
	 */
	private static final int GETTING_TRACK_INFO = 3;

	/*
	 * Request codes
	 */
	private static final int REQUEST_SET_AS_RINGTONE_TYPE = 1;
	/**
	 * The three set-as codes serve as permission request codes, as values of pendingRequestCode
	 * and as the switch keys that map a request to a RingtoneManager type.
	 */
	private static final int REQUEST_SET_AS_NOTIFICATION_SOUND_TYPE = 2;
	private static final int REQUEST_SET_AS_ALARM_SOUND_TYPE = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen; onActivityResult
	 * then re-checks the permission itself.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Player type written to audioService.playerType and to EXTRA_PLAYER_TYPE whenever this
	 * activity hands the service its playlist or starts it.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;

	/**
	 * File name that the playlist manager is told to load, save and expand into for this activity.
	 */
	private static final String PLAYLIST_FILENAME = "Radio77138_playlist.json";

	/*
	 * Audio service actions and extras
	 */
	private static final String ACTION_START = "com.gardario.Music70s.radio.audio.action.START";
	/**
	 * ACTION_PLAY and the playlist id, manager prefix, title and load-intent extras are used only
	 * by the deferred play intent built for download-and-play in menu group 11. Ordinary playback
	 * asks the bound service for its own action strings instead.
	 */
	private static final String ACTION_PLAY = "com.gardario.Music70s.radio.audio.action.PLAY";
	private static final String EXTRA_TRACK_INDEX = "com.gardario.Music70s.radio.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.gardario.Music70s.radio.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.gardario.Music70s.radio.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.gardario.Music70s.radio.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.gardario.Music70s.radio.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.gardario.Music70s.radio.extra.ERROR_MESSAGE";

	/**
	 * Broadcasts from AudioService handled by AudioServiceReceiver. They arrive through
	 * LocalBroadcastManager, and only while that receiver is registered between onStart and
	 * onStop.
	 */
	private static final String ACTION_STATE_CHANGED = "com.gardario.Music70s.radio.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.gardario.Music70s.radio.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.gardario.Music70s.radio.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.gardario.Music70s.radio.broadcast.ERROR";

	/*
	 * Audio cache actions and extras
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD";
	/**
	 * Used to start AudioCacheService by intent when audioCacheService is still null; with a bound
	 * service the same work is done by direct calls.
	 */
	private static final String ACTION_CACHE_DELETE = "com.gardario.Music70s.radio.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.gardario.Music70s.radio.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.gardario.Music70s.radio.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT";

	/*
	 * Ringtone service actions and extras
	 */
	private static final String ACTION_RINGTONE_SET = "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET";
	/**
	 * The SetRingtoneService extras carry the item, the playlist folder and the RingtoneManager
	 * type; the two result actions are what SetRingtoneReceiver listens for.
	 */
	private static final String ACTION_RINGTONE_ERROR = "com.gardario.Music70s.radio.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE";

	/*
	 * Playlist manager actions and extras
	 */
	private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.action.LOAD";
	/**
	 * The *_RES_ID extras pass resource array ids for the files, titles, descriptions and track
	 * types, not the arrays themselves.
	 */
	private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

	/**
	 * Replies from the playlist manager, handled by PlaylistManagerReceiver; LOADED and EXPANDED
	 * both swap in the manager's current playlist.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.ERROR";

	private static boolean enabled = true;
	/**
	 * Static helper shared by all instances of the activity, consulted only by isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	
	private int toolbarColor;
	
	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and reapplied in
	 * onCreate, and AudioServiceReceiver compares it with no_track when deciding whether to clear
	 * the title.
	 */
	private String statusText;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set and cleared by cacheServiceConnection; while audioCacheService is null, menu groups 11,
	 * 12 and 19 start AudioCacheService by intent instead.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and kept here. onPrepareDialog looks
	 * its children up on each showing, and onSaveInstanceState reads the scroll offset from it.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the dialog's ScrollView. It is saved across recreation and applied with a
	 * post in onPrepareDialog, and showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * Package-private strings that showTrackInfo writes and onPrepareDialog reads. onPrepareDialog
	 * hides the section of each one that is null or empty, and all six are saved in
	 * onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched. It is set before showDialog(GETTING_TRACK_INFO) and
	 * cleared by showTrackInfo, by cancelling the progress dialog, by a failed asset open and by
	 * onDestroy; while non-null it is parcelled into the saved state.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup task, cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Last live-stream uri that produced no metadata or a status-page error. isNewBadHtml uses it
	 * to skip a repeat network lookup for that uri, and being volatile, a write from another
	 * thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource track list must go through the playlist manager. In that case the
	 * list arrives asynchronously, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. Whichever of refreshList and
	 * onServiceConnected first sees both a playlist and a service may start track 0, and then
	 * clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh item whose expanded action view serves as the progress indicator; it stays null
	 * until onCreateOptionsMenu runs, and stays null when no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Keeps a showRefreshAction request made before the menu existed; onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the menu. It is set only when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/*
	 * Preference keys
	 */
	private static final String PREFERENCES_FILE = "com.gardario.Music70s.radio.AudioActivity";
	/**
	 * Keys in the shared AudioActivity preferences file. PLAYLIST_MODE holds a ShuffleMode name
	 * that getPlaylistMode reads back, and REPEAT_MODE holds a RepeatMode name that this class
	 * writes but does not read.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE   = "REPEAT_MODE"; 
		
	/**
	 * -1 means unset; onCreate replaces it with the StationNames default index, whose name is used
	 * in share text when nothing better is available.
	 */
	int stationId = -1;
	/**
	 * -1 means no request is pending. The pair carries a set-as request across the permission
	 * prompt or the write-settings screen, and is reset to -1 once that resolves either way.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	
	/**
	 * Cache file that the cache service switches to on connect, before this activity's own
	 * Radio77138_cache.dat is queued for merging.
	 */
	private static final String CACHE_MANAGER_FILENAME = "audio_cache.dat";
	
	/**
	 * True while dialog 2 should show data. It is cleared by the dialog's OK and cancel listeners,
	 * saved across recreation and checked by onPrepareDialog before it fills the view.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheRequest pendingInfoTask;
	
	/**
	 * serviceBinding marks a bindService call in flight, so onStart does not bind twice; onStop
	 * unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so each message replaces the text of the same Toast.
	 */
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * These initial values survive only if applyThemeColors receives -1 and finds no toolbar theme
	 * attribute; otherwise they are overwritten.
	 */
	private int themeColor = -536870913;
	private int themeAccent = -536870913;
	
	/**
	 * Feature switches for the context menu and the share action. They are private and assigned
	 * only here, so the ringtone, notification and alarm entries (groups 1 to 3) are never added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flipped on each blinker tick so the time view alternates between visible and invisible.
	 */
	private boolean textBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. refreshList or onServiceConnected consumes it, whichever can act first.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes from the binder's serviceRef; the later steps still test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			// A service already paused on this playlist gets the blinking time display straight
			// away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}
			/*
			 * Compare playlists used by AudioService with current playlist. If they differ, update
			 * the playlist then refresh the list.
			 */
			if (playlist != null && audioService != null) {
				Playlist playlistService = audioService.getPlaylist();
				
				// A service without tracks simply receives this playlist; auto-play stays off
				// because isCachingEnabled returns false.
				if (playlistService == null || playlistService.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(isCachingEnabled());
				} else if (playlist.isSameAs(playlistService)) {
					playlist = playlistService;

					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(isCachingEnabled());
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistService);
					}
				}

				// An explicit track from the launching intent wins over the default start at track
				// 0. Both flags are cleared so a later reconnect does not start playback again. As in
				// refreshList, a track already playing is not cut off.
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: a service paused on another playlist gives true, while one paused on
				// this playlist gives false, so a paused track here is left for the user to
				// resume.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
				if(autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays in place until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			/*
			 * Load this audio activity's audio cache.
			 */
			audioCacheService.setCurrentFile(CACHE_MANAGER_FILENAME);
			audioCacheService.queueMerge("Radio77138_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The pending cache request is forgotten along with the connection.
			pendingInfoTask = null;
		}
	};
	
	/**
	 * Each tick flips the time view once, so two ticks make one visible-then-hidden cycle; the
	 * Blinker is started on pause and stopped on play, stop and onStop.
	 */
	private Blinker blinkRunner = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second, but only keeps rescheduling itself while the
	 * service is playing. A position of -1 means none and shows 0:00; the runnable posts itself on
	 * the seek bar if there is one, otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					// Reschedule only while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					// Reschedule only while playing
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Fixed at false, so auto-play on the service is switched off every time this activity hands
	 * it a playlist.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * With title "T", album "A", artist "B" and year "Y" the text is "T (A, B, Y)"; with only an
	 * artist it is "T (B)". A station url is appended after a space. With no title the uri alone
	 * is used, or an empty string. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Separators appear only between the parts that are present; for example, album
				// "A" and year "Y" with no artist give "T (A, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					String track = title + " (";
					if (hasAlbum) {
						track += album;
						if (hasArtist) {
							track += ", " + artist;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasArtist) {
						track += artist;
						if (hasYear) {
							track += ", " + year;
						}
					} else if (hasYear) {
						track += year;
					}
					track += ")";
					title  = track;
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

			} else {
				// Without a title, the uri is used whether or not the item is remote.
				title = item.uri;
				if (title != null && title.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
			
			result = title;
		}
		
		String message = result.length() == 0 ? "" : getString(R.string.listening_to, result);
		
		return message;
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so the result stays true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		// get the current system api version
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		/*
		 * If the current version is >= Marshmallow (API 23), then check if
		 * this app has permission to write system settings.
		 */
		if (currentapiVersion >= android.os.Build.VERSION_CODES.M){
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
	 * treated as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		boolean telephony;
		
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			telephony = false;
		} else {
			telephony = true;
		}

		return telephony;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Needs the bound cache service to turn a cache file name into a path; a null or empty name,
	 * or no service, counts as missing.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Stores the request first so that the rationale dialog and the permission callback can finish
	 * it later. With storage permission already granted, it performs the set-as at once and clears
	 * the pending pair; otherwise the outcome arrives in onRequestPermissionsResult under the same
	 * request code.
	 */
	private void requestSetAs(int requestCode, int requestValue) {
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code is used as the permission request code, so
									// onRequestPermissionsResult can tell which sound type was
									// asked for.
									ActivityCompat.requestPermissions(Radio77138.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode
											);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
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
						}
						);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
						);
			}
		} else {
			// A code outside 1 to 3 does nothing but still clears the pending pair.
			switch (requestCode) {
			case REQUEST_SET_AS_RINGTONE_TYPE:
				setAsRingtoneOrSound(requestValue, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_AS_NOTIFICATION_SOUND_TYPE:
				setAsRingtoneOrSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_AS_ALARM_SOUND_TYPE:
				setAsRingtoneOrSound(requestValue, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Asks first, then opens the system write-settings screen for this package. That screen gives
	 * no grant callback, so onActivityResult re-checks canWriteSettings and replays the stored
	 * request.
	 */
	private void requestWriteSettings(int requestCode, int requestValue) {
		pendingRequestCode = requestCode;
		pendingRequestValue = requestValue;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri packageUri = Uri.parse("package:com.gardario.Music70s.radio");
							intent.setData(packageUri);
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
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
				}
				);
	}

	/**
	 * The playlist itself goes through a static setter on the manager, set just before
	 * startService; the intent only names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE, null, this, Radio77138_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        Radio77138_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
    }

	/**
	 * maxAge is in milliseconds. onCreate passes 86400000 (24 hours) or 0, and onRestart passes
	 * 24*60*60*1000, the same 24 hours.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(ACTION_LOAD, null, this, Radio77138_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		startService(intent);
	}

	/**
	 * One listener serves both OK and Cancel, so callers switch on the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog work to uiHandler so that
	 * dismissing dialog 3 and showing dialog 2 happen on the UI thread, whichever thread delivered
	 * the metadata.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
		pendingTask = null;
		pendingTrack = null;

		if (uiHandler != null) {
        	uiHandler.post(new Runnable () {
        		public void run() {
        			removeDialog(GETTING_TRACK_INFO);

        			String title = track.title;
        			String shoutcast = "";
        			
        			// The != test against TrackMetadata.empty() is an identity check, so only null
        			// or that exact instance skips the Shoutcast block.
        			if (metadata != null && metadata != TrackMetadata.empty()) {
        				String newline = System.getProperty("line.separator");
        				// With a song title the text becomes the item title, a blank line, then
        				// the song, for example "Station", then an empty line, then "Song".
        				if (metadata.getSongTitle().length() > 0) {
        					title += newline + newline + metadata.getSongTitle();
        				}

        				// A status of 0 reads as offline, and any other value as online.
        				String status = getString(metadata.status != 0 ?
        						R.string.metadata_status_online : R.string.metadata_status_offline);

           				// Five lines: status, current and unique listeners, peak listeners,
           				// maximum listeners and bitrate, each taken from a format string resource.
           				shoutcast =
        					status + newline
        					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
        					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
        					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
        					+ getString(R.string.metadata_bitrate, metadata.bitrate);
        			}
        			trackInfoTitle = title;
        			trackInfoShoutcast = shoutcast;
        			trackInfoArtist = "";
        			trackInfoAlbum = "";
        			trackInfoYear = "";
        			trackInfoDescription = track.description;
        			// New info always starts the dialog scrolled to the top.
        			trackInfoScrollY = 0;
        			
        			showingTrackInfo = true;
        			showDialog(TRACK_INFO);
        			
        			// A live stream that yielded no metadata has its uri remembered. On the next
        			// request onPrepareDialog sees isNewBadHtml return false and shows the
        			// title-only dialog at once, without a network lookup.
        			if (track.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(track.uri)) {
        				lastBadHtml = track.uri;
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

	/**
	 * A null uri never counts as new.
	 */
	private boolean isNewBadHtml(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}
	
	private boolean isPlayingThisPlaylist() {
		boolean samePlaylist =
			audioService != null &&
			this.playlist != null &&
			this.playlist.isSameAs(audioService.getPlaylist());
		
		return samePlaylist;
	}

	/**
	 * Falls back to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null) {
			int lastIndex = prefs.getInt(PREFS_LAST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	/**
	 * Does nothing until onCreate has created the layout manager.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			/*
			 * Upon returning to the activity, try to scroll to the position
			 * last seen.
			 */
			int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// No row is completely visible
			if (lastIndex == -1) {
				lastIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				
				if (edit != null) {
					edit.putInt(PREFS_LAST_INDEX, lastIndex);
							
					if (playlist != null) {
						edit.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
						edit.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously on the calling thread and returns whether it
					// succeeded.
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * If the menu is not built yet, the request is parked in startProgressWhenReady and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		
		startProgressWhenReady = startWhenReady;
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * The mode is set on the activity's playlist and on the service's playlist, which may be
	 * different objects, then persisted; getPlaylistMode prefers the saved name over either.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist serviceManager = audioService != null ? audioService.getPlaylist() : null;
		if (serviceManager != null) {
			serviceManager.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The repeat mode is persisted, but onCreate and the playlist broadcasts still start every
	 * list with RepeatMode.OFF.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/*
	 * Hands the loaded playlist to the audio service. If the service plays another version
	 * of the same list, its current track stays selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();

				// When serviceList.matches(playlist) holds, the index search below is skipped and
				// only the playback state is copied.
				if (!serviceList.matches(playlist)) {
					// A service holding an unrelated list keeps it; returning here also skips the
					// setPlaylist call below.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}

					int trackIndexPlayer = serviceList.getCurrentIndex();
					// The service's index is trusted only if its item is still the current item.
					// Otherwise the current item is looked up in the new list, first as an item
					// and then by uri: if indexOf gives -1 but the uri sits at 4, index 4 is
					// selected.
					if (trackIndexPlayer == -1	|| !AudioItem.areSame(serviceList.getItem(trackIndexPlayer), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndexPlayer = newPlaylist.indexOf(current);
							if (trackIndexPlayer == -1) {
								trackIndexPlayer = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndexPlayer = -1;
						}
					}
					// An unmatched -1 leaves the new list's own current index unchanged.
					if (newPlaylist.isValidIndex(trackIndexPlayer)) {
						newPlaylist.setCurrentIndex(trackIndexPlayer);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			// Restore to audio service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}
	
	/**
	 * Acts only while the service plays this playlist; otherwise the buttons and time keep their
	 * last state.
	 */
	private void updatePlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is fetched only while the view reference is null; playTrack and onStop
				// set it to null to force this refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				
				// Starts the one-second polling, which then keeps rescheduling itself while
				// playback continues.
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
	 * The two buttons are mutually exclusive: playing this playlist shows pause, and any other
	 * case shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}
	
	private void setTrackTitle(String title) {
        statusText = title;  // Save in case of screen rotation
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the index on the local playlist, then asks the service to play that index with this
	 * playlist. The adapter row serves only as a presence check: with no row or no service,
	 * nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(position);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_STREAM;
			audioService.setAutoPlay(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,  audioService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(serviceIntent);

			trackTitleView = null;  // To force update
			
			// If the activity is not yet bound, it binds with the same play intent, and
			// onServiceConnected refreshes the UI when the connection arrives.
			if (!serviceBound) {
		        serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				/*
				 * If binding was previously in effect, update our time and play/pause button.
				 */
				updatePlayerUi();
			}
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
	
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Lookup order: the saved preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode result = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null;
		if (modeName != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
			// constant.
			result = ShuffleMode.valueOf(modeName);
		}
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * "Radio" lowercased plus "_event" always gives "radio_event".
	 */
	private static String getEventName() {
		String title = "Radio";
		String name = title.toLowerCase() + "_event";
		
		return name;
	}

	/**
	 * -1 means use the primary color of the toolbar theme, and any other value is used as given.
	 * The accent is derived from that color, and the play, pause and stop icons and the title and
	 * time text are tinted with themeColor.
	 */
	private void applyThemeColors(int theme) {
		if (theme == -1) {
			int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			themeColor = theme;
		}
		
		themeAccent = themeColor;
		
		int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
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
	
	/**
	 * Checks run in this order: mounted storage, a playlist, an item at the position, not a live
	 * stream, and telephony for ringtones. Each failure shows a long toast and stops; success
	 * hands the item and the playlist folder to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					/*
					 * Live streams cannot be used as a sound.
					 */
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					
					/*
					 * On devices without the telephony capability, do not allow setting the
					 * ringtone.
					 */
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
						
					Intent intent = new Intent(Radio77138.this, SetRingtoneService.class);
					intent.putExtra(EXTRA_AUDIO_ITEM, item);
					intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
					intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
					
					startService(intent);
				} else {					
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {					
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundType);

			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int res = 0;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;

			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;

			break;
		
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;

			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(res);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	// Return a unique name for this activity
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77138_activity_title);
	}
	
	/**
	 * Seeds the manager with a playlist built from the expander's settings alone (name, modes and
	 * owner, with no addTracks call), then asks it to fill that playlist from the four resource
	 * arrays and save afterwards. The reply arrives as ACTION_PLAYLIST_EXPANDED or as an error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio77138_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77138/radio_playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio77138_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio77138_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio77138_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio77138_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio77138_track_types);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		
		startService(intent);
		
		// The spinner is hidden again by the EXPANDED broadcast, by an ERROR_EXPANDING status and
		// in onStop.
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
	 * scroll position. Auto-play follows the same rules as onServiceConnected and happens only
	 * once a service is available.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
				new PlaylistAdapter (
					this,
					this, this, this.playlist, R.layout.audio_list_row_radio77138
				)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();

		if (playlist != null) {
			/*
			 * The audio service may not be bound yet.
			 */
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
						playTrack(autoPlayTrack);
					}
					// Cleared whether or not playback started; autoPlayPending is then cleared as
					// well, below.
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void setContentView() {
        setContentView(R.layout.audio_main);	
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			/*
			 * The WRITE_SETTINGS permission is granted manually in the system settings
			 * and there is no callback, so test whether we now have it.
			 */
			if (canWriteSettings()) {
				// The stored request replays through requestSetAs, which may still prompt for
				// storage permission.
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					requestSetAs(pendingRequestCode, pendingRequestValue);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) { 

				if (audioService != null) {
					/*
					 * Always hand the audio service the current playlist.
					 */
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// With no playlist the service is asked to play index 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra(EXTRA_TRACK_INDEX, index);
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
					startService(serviceIntent);

					String action = getEventName();
					String name = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {

				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {

				// Previous and next go to the service only while it plays this list; otherwise
				// only the local current index moves, and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, so it follows the preference even when the
				// playlist holds a different one.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// playlist or mode counts as OFF.
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;

				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu puts the list position in the item id and picks the action with
		// the group id. It adds groups 1, 2, 3, 4 and 6.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info: the item is stored and the progress dialog shown, and preparing that dialog
		// starts the lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					pendingTrack = track;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		// Set for the actions that count as a user action for analytics
		boolean tracked = false;

		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Without write-settings permission, the request first goes through the system
				// settings screen and resumes in onActivityResult.
				if (canWriteSettings()) {
					requestSetAs(REQUEST_SET_AS_RINGTONE_TYPE, position);
				} else {
					requestWriteSettings(REQUEST_SET_AS_RINGTONE_TYPE, position);
				}
			}
			break;

		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestSetAs(REQUEST_SET_AS_NOTIFICATION_SOUND_TYPE, position);
				} else {
					requestWriteSettings(REQUEST_SET_AS_NOTIFICATION_SOUND_TYPE, position);
				}
			}
			break;

		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestSetAs(REQUEST_SET_AS_ALARM_SOUND_TYPE, position);
				} else {
					requestWriteSettings(REQUEST_SET_AS_ALARM_SOUND_TYPE, position);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						String text = describeItem(track);
						// A track that describes to nothing falls back to the station name.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, StationNames.getName(this, stationId));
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

		case 11:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, since
					// PendingIntents that differ only in their extras are otherwise treated as the
					// same one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = track.title;

					Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, position);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
					if (currentPlaylist != null) {
						playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					}
					playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio77138_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(EXTRA_TITLE, title);
					}
					// A nested PendingIntent to reload the playlist file travels inside the play
					// intent, and the play intent is handed to the cache download.
					Intent loadIntent = Radio77138_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
							startService(downloadIntent);
						}
						tracked = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Download only, without auto-play; live streams and non-downloadable items are skipped
		// silently.
		case 12:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
						downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
						startService(downloadIntent);
					} else {
						audioCacheService.queueDownload(track.uri);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; this case has no intent fallback.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;

		// Groups 14 and 15 both play the row, as a list click does.
		case 14:
		case 15:
			playTrack(position);
			tracked = true;
			break;

		// Pause, and stop in group 17, act only when the row is the service's current track in
		// this same playlist.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Resets the row's saved progress to 0, stopping playback first if it is the current
		// track; the rows are redrawn only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(EXTRA_FROM_URI, track.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCached(track.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		if (tracked) {
			String action = getEventName();
			String name = getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77138_activity_title);

		// The controls stub is swapped to radio_controls, and if inflation yields nothing the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// trackInfoPending is true if dialog 2 was showing or a lookup was in progress; below, it
		// only picks the maximum age for loading the playlist.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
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
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so a recreated activity
			// does not replay it.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// A fresh launch from anywhere but a notification auto-plays track 0 once both the list
		// and the service are ready.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, its broadcast will deliver the playlist. Otherwise
		// expandability decides between an asynchronous load and building the list here from the
		// resource arrays.
		if (!Radio77138_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77138_track_types,
					R.array.Radio77138_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While a track-info dialog is showing or pending, the load passes 0 instead of
				// 86400000 ms (24 hours).
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio77138/radio_playlist_39";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Radio77138_track_files,
						R.array.Radio77138_track_titles,
						R.array.Radio77138_track_descriptions,
						R.array.Radio77138_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On recreation the saved flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77138_track_types,
						R.array.Radio77138_track_files);
			}
			if (Radio77138_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 takes the toolbar theme's primary color until onToolbarSwatchReady supplies a real
		// one.
		applyThemeColors(-1);
	}
	
	/**************************************************************************
	 * Adapter context menu interface
	 **************************************************************************/
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The row position goes in the item id and the action in the group id, as
		// onContextItemSelected expects; the ringtone entry also requires telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**************************************************************************
	 * Adapter click interface
	 **************************************************************************/
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
	
		playTrack(position);

		String action = getEventName();
		String name = getActivityTitleForAnalytics();
	}

	/**************************************************************************
	 * Android override methods
	 **************************************************************************/

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO:
			// The view is kept in a field because onPrepareDialog fills it, not the dialog, each
			// time dialog 2 is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// OK and cancel both clear showingTrackInfo, so a recreated activity does
						// not restore the info.
						public void onClick(DialogInterface dialog, int whichButton) {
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

		case GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(Radio77138.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling tears down only while a task runs; removeDialog makes the next
					// request build a new progress dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);

						pendingTask = null;
						pendingTrack = null;
						
						removeDialog(GETTING_TRACK_INFO);
					}
				}
			});

			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case TRACK_INFO:
			// Filled only while showingTrackInfo is set. Artist, album, year, shoutcast and
			// description each show heading, line and text when non-empty, and hide all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						// An empty or null title shows the track_has_no_title text.
						text = getString(R.string.track_has_no_title);
					}
					
					textView.setText(text);
				}

				View divider = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The saved offset is applied only when a description exists; post defers
						// the scroll until after the pending layout.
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
					if (divider != null) {
						divider.setVisibility(View.GONE);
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
			break;

		case GETTING_TRACK_INFO:
			// Each preparation of dialog 3 starts a lookup chosen by the kind of item: live
			// streams use ShoutcastInfoTask unless the uri equals lastBadHtml, assets open a file
			// descriptor for AssetInfoTask, and every other item uses StreamInfoTask.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
	        		if (isNewBadHtml(track.uri)) {
	        			pendingTrack = track;
	        			
	        			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
	        		        @Override
	        		        public void onTrackInfo(TrackMetadata metadata) {
	        		        	showTrackInfo(track, metadata);
	        		        }
	        		    };
	        		    
	        			ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
	        			pendingTask = task;
	        			
	        			task.execute(new String[]{track.uri});
	        		} else {
						// A known bad live uri skips the network and shows the title-only info at
						// once.
						showTrackInfo(track, TrackMetadata.empty());
	        		}
	        		return;
				} else {
		        	pendingTrack = track;
	        		TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
	        		    @Override
	        		    public void onTrackInfo(TrackMetadata metadata) {
	        		    	showTrackInfo(track, metadata);
	        		    }
	        		};

		    		if (track.isAsset()) {
		    			AssetInfoTask task = new AssetInfoTask(listener);
		    			pendingTask = task;
		    			
		    			try {
		    				String file = track.uri;
		    				String folder = playlist != null ? playlist.folder : null;
		    				// Asset path example: folder "audio" and uri "a.mp3" give
		    				// "audio/a.mp3"; an empty or null folder leaves the uri as it is.
		    				if (folder != null && !"".equals(folder)) {
		    					file = folder + "/" + file;
		    				}
		    				
		    				AssetFileDescriptor afd = getAssets().openFd(file);
			    			task.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							e.printStackTrace();
				        	pendingTask = null;
				        	pendingTrack = null;
							if (uiHandler != null) {
			                	uiHandler.post(new Runnable () {
			                		public void run() {
			                			removeDialog(GETTING_TRACK_INFO);
			                		}
			                	});
							}
						}
		    		} else {
		    			StreamInfoTask task = new StreamInfoTask(listener);
		    			pendingTask = task;
		    			
		    			task.execute(new String[]{track.uri});
		    		}
		        	return;
		        }
			} 

			// With no pending track, dialog 3 is only dismissed; the removal is posted to run
			// after this prepare call returns.
			if (uiHandler != null) {
		    	uiHandler.post(new Runnable () {
		    		public void run() {
		    			removeDialog(GETTING_TRACK_INFO);
		    		}
		    	});
			}
		}
	}

	
	/**
	 * Only a grant at index 0 acts, with pendingRequestValue as the row; the pending pair is
	 * cleared in every case, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_AS_RINGTONE_TYPE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			} 
			
			break;

		case REQUEST_SET_AS_NOTIFICATION_SOUND_TYPE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			} 

			break;
		
		case REQUEST_SET_AS_ALARM_SOUND_TYPE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			} 
			
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		// The refresh item exists only for an expandable playlist, and a spinner requested before
		// the menu existed starts now.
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

	@Override	
	public void onDestroy() {
		// Cancels any running track-info lookup and drops the service and pending-track references
		// before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
			
		pendingTrack = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);

			break;
			
		// The repeat items act only with a playlist; without one they fall through to super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
	
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			handled = true;
			break;

		// Saves the scroll position first, then starts a fresh expansion with its spinner.
		case R.id.refresh:
			saveListState();
			
			expandPlaylist();

			String action = getEventName();
			String name = getActivityTitleForAnalytics();
			
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			
			handled = true;
			
			break;

		// Prefers the service's now-playing text plus the remote uri: text "Song" and uri "u" give
		// the listening_to string for "Song" followed by " u". Without a service track the
		// playlist's current item is described, and an empty result falls back to the station
		// name.
		case R.id.share:
			String trackTitle = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				
				// A title equal to no_track is not shared.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, title);
				}
				
				// Append the station URL
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					
					trackTitle += current.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackTitle = describeItem(playlist.getCurrentItem());
				}
			}

			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(intent);
			
			handled = true;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		saveListState();
		
		 configChanging = false;
	}

    @Override
    protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: an EXPANDED status expands again and a SAVED one
		// reloads with a 24-hour maximum age, while other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio77138_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
    	configChanging = true;
    	
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here must match those read in onCreate. The scroll offset is read from the live
	 * view only while the dialog shows; otherwise TrackInfoScrollY is not written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo",  showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); 
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;

			// Bind AudioService
			Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for broadcasts from AudioService
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlayerUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Radio77138_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (blinkRunner != null) {
			blinkRunner.stop();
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

		// Force getting of pointers during next start
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is collapsed and any parked request is dropped.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int colorToolbar, int colorText) {
		// -1 for the toolbar color leaves the controls background unchanged; the text color always
		// goes to applyThemeColors, where -1 again means the theme's primary color.
		if (colorToolbar != -1) {
			toolbarColor = colorToolbar;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorText);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
            if (ACTION_RINGTONE_SET.equals(action)) {
			} else if (ACTION_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF and apply
	 * the saved shuffle mode. updateService is computed before the swap, so it compares the
	 * service's list with the old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				boolean updateService = audioService != null && 
					(audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSameAs(playlist));
					
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlistLoaded = Radio77138_PlaylistManager.getCurrentPlaylist();
				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may already hand the new list to the service; the
					// setPlaylist call below repeats it when updateService was true.
					syncServicePlaylist(playlist);

				    refreshList();
			    	// A freshly loaded list is saved straight back through the manager.
			    	savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					
					updatePlayerUi();
					
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.start();
							}
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist could be loaded, so one is built by expansion.
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean updateService = audioService != null && 
					(audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSameAs(playlist));
					
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlistLoaded = Radio77138_PlaylistManager.getCurrentPlaylist();

				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

				    refreshList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}

				hideRefreshAction();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				String stateString = intent.getStringExtra(EXTRA_STATUS);

				if (stateString != null) {
					// Only ERROR_EXPANDING reacts, by hiding the spinner.
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					
					switch (state) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts that arrive while the service plays another playlist are ignored
			// entirely.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if (ACTION_STATE_CHANGED.equals(action)) {
				// Extract data included in the Intent
				String stateString = intent.getStringExtra(EXTRA_STATE);

				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
							
				PlaybackState state = PlaybackState.valueOf(stateString);

				switch (state) {
				// Paused shows the play button and starts blinking the time; Preparing and Playing
				// stop the blink and leave the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinkRunner != null) {
						blinkRunner.start();
					}
					break;
					
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					} 
					updatePlayPauseButtons(true);
					if (blinkRunner != null && timeCurrentView != null) {
						blinkRunner.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					
					break;
					
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					
					if (blinkRunner != null && timeCurrentView != null) {
						blinkRunner.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					break;
					
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					
					updatePlayPauseButtons(false);
					
					if (blinkRunner != null && timeCurrentView != null) {
						blinkRunner.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is cleared only if it currently shows something other than
					// no_track.
					if (statusText == null || 
						statusText.equals(getString(R.string.no_track))) {
					} else {
						setTrackTitle("");
					}

					break;
				}
				
				// The rows are redrawn after every state change so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				// Extract data included in the Intent
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Extract data included in the Intent
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text becomes no_track, while real text is replaced by "" when the service
				// is stopped and the title does not already show no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				
				setTrackTitle(text);
			} else if (ACTION_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_ERROR.equals(action)) {
				// Extract data included in the Intent
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background. A DOWNLOADED
	 * file found on Wi-Fi is flagged; a flag is dropped, or DOWNLOADED reset to NONE, when the
	 * file is missing or Wi-Fi is off; queued items are queued again when downloads are allowed;
	 * and PLAYING or STREAMING marks move to the service's current track. It reads everything
	 * through its activity field and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77138 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
			boolean modified = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiState = NetworkState.isWifi();
				boolean networkState = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist plays, AudioItem.empty() is compared instead, so no
					// row counts as current.
					AudioItem trackPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(trackPlaying);
						
						if (activity.audioCacheService.isRegistered(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						
							if (cacheItem.flagged) {
								// found also needs Wi-Fi, so off Wi-Fi every flagged item is
								// unflagged.
								boolean found = wifiState && activity.cacheFileExists(cacheItem.fileName);
								
								if (!found) {
									activity.audioCacheService.setFlagged(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean found = wifiState && activity.cacheFileExists(cacheItem.fileName);
								
								if (found) {
									activity.audioCacheService.setFlagged(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
								modified = true;
							} 
							
							CacheState cacheState = cacheItem.state;
					
							// With downloads allowed, queued items that are downloadable and not
							// live are queued again. In every other case, a PLAYING or STREAMING
							// mark on a row that is not the current one becomes STOPPED.
							if (networkState && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else switch (cacheState) {
							case PLAYING:
							case STREAMING:
								if (!playingThisPlaylist || !isCurrent) {
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									modified = true;
								}
								break;
							}
						}
						
						// The current row gets STREAMING, PLAYING or PAUSED from the live service;
						// when the service is stopped, continue skips the update.
						if (playingThisPlaylist && isCurrent) {
							CacheState cacheState;
							
							if (activity.audioService.isPlaying()) {
								cacheState = activity.audioService.isStreaming() ?
										CacheState.STREAMING : CacheState.PLAYING;
								
							} else if (activity.audioService.isPaused()) {
								cacheState = CacheState.PAUSED;
								
							} else {
								continue;
							}

							activity.audioCacheService.setStatus(uri, cacheState);
							modified = true;
						}
					} // for
				} else {
					// Without a service, only the file and flag checks run.
					int size = activity.playlist.size();
					
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.isRegistered(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						
							if (cacheItem.flagged) {
								boolean found = wifiState && activity.cacheFileExists(cacheItem.fileName);
								
								if (!found) {
									activity.audioCacheService.setFlagged(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean found = wifiState && activity.cacheFileExists(cacheItem.fileName);
								
								if (found) {
									activity.audioCacheService.setFlagged(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
								modified = true;
							} 
						}
					} // for
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return modified;
        }

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
		
			// A cancelled run or an unchanged result leaves the list as it is.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
