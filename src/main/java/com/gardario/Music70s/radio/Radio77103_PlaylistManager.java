/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static helpers such as readStatus and isLoading can answer
 * from any context without a service instance. The playlist in use sits in a static field that a
 * successful load or expand replaces (or setCurrentPlaylist sets), and that expand and save read,
 * so those two actions need a playlist to have been set first. Cancellation arrives through
 * onStartCommand on the main thread, which flags the service, loader and expander; onHandleIntent
 * checks those flags after each long step.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77103_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77103.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
	 * use these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns the age check off; an intent without it gets a one-day limit
	 * in onHandleIntent.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Shared preferences file that keeps the last status under STATUS_KEY, as the enum constant's
	 * name.
	 */
	private static final String STATUS_FILE_NAME =
			"com.gardario.Music70s.radio.Radio77103.PlaylistManager";

	/*
	 * NB: These are volatile to ensure values reflect those set on other threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy, running on the main thread, can mark
	 * the job in progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio77103_PlaylistManager() {
		super("Radio77103_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent =
				new Intent(Radio77103_PlaylistManager.ACTION_LOAD, null, context,
						Radio77103_PlaylistManager.class);
		intent.putExtra(Radio77103_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the staleness test, so loads started from here
		// accept a playlist of any age.
		intent.putExtra(Radio77103_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; only the stale and
	 * exception paths change the status, so a cancelled or failed load leaves whatever status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist result = null;
		try {
			// The time is taken before reading, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			long playlistAge = now - loader.timestamp;
			// Example: with a limit of 86400000 and a playlist saved 90000000 ms earlier, the age
			// exceeds the limit and the result is STALE; a timestamp in the future gives a
			// negative age and is also stale.
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent makes the playlist current and broadcasts
			// it.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			result = null;
		}
		return result;
	}

	/**
	 * Answers UNKNOWN when nothing has been stored; a stored string that names no constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				wrapper.getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result =
					PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Rejects a missing playlist or file name with ERROR_SAVING and an error broadcast,
		// writing nothing.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the in-memory and persisted status in step; commit writes synchronously, so readStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs =
				getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which failure or cancellation produced this error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well, so callers waiting on a load also wait out an
		// expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this being set; onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write can finish; other loader work is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Checked before the loader's own state, and an expander already cancelled also
				// aborts this load.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if ((loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				if (playlist == null) {
					// Error loading playlist
					Intent playListNotLoadedIntent = new Intent();
					playListNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playListNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playListNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playListNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(playListNotLoadedIntent);
					return;
				}
				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only when a load succeeds.
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				/*
				 * Expand the current playlist from the string-array resources named in the
				 * intent, make the result the current playlist, broadcast it and, if asked
				 * to, save it.
				 */
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				/*
				 * retrieve resource ids
				 */
				playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name is null, not "", so the flag can still be true; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(fileName)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						/*
						 * NB: the expander field is volatile; onStartCommand may cancel it
						 * from another thread.
						 */
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// Resource ids that are absent default to 0, which getStringArray
							// rejects with Resources.NotFoundException, so callers must supply all
							// four.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander is built from only the id and name, so the remaining
							// metadata is copied across by hand.
							expander.description = playlist.description;
							expander.genre = playlist.genre;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist =
									expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expansion because onStartCommand may cancel the expander while
				// expand is running.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the source playlist object; currentPlaylist still points to it
					// until the broadcast step below.
					AudioService.onPlaylistExpanded(playlist);
				} else {
					// Error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					Intent expandPlaylistIntent = new Intent();
					expandPlaylistIntent.setAction(Radio77103_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					expandPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandPlaylistIntent.putExtra(Radio77103_PlaylistManager.EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandPlaylistIntent);
				}
				// Saving runs after the expanded broadcast, moving the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// Status is set before the file name is checked; savePlaylist overwrites it with
				// the outcome.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
