/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, announces each outcome with a local broadcast, and records a progress status in shared
 * preferences so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving helpers. A load reads a file with Playlist.PlaylistLoader, rejects it as stale when
 * it is older than a maximum age, and stores the result in the static loadedPlaylist. An expand
 * needs that stored playlist: it builds a new one from four string-array resources with
 * Playlist.PlaylistExpander, puts it in place of the stored one, and can then save it. A cancel
 * request is acted on in onStartCommand on the main thread, which sets flags that the worker
 * checks after each stage; this is why the shared fields are volatile.
 */
package com.gardario.Music70s.radio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages the loading, expanding, and saving of Playlists.
 */
public class Radio77142_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77142.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.gardario.Music70s.radio.Radio77142.PlaylistManager.broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/**
	 * ACTION_CANCEL does its work in onStartCommand; onHandleIntent does nothing with it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so only receivers registered with
	 * this process's local manager get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	/**
	 * The extra keys are private, so intents that carry them must be built inside this class, as
	 * createLoadIntent does.
	 */
	private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.extra.";
	/**
	 * Name of the shared preferences file that holds the status; getPackagePrefix also builds on
	 * it.
	 */
	private static final String PREFNAME = "com.gardario.Music70s.radio.Radio77142.PlaylistManager";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	public static String getPackagePrefix() {
		return PREFNAME + ".";
	}

	/**
	 * Static so it outlives any one service instance: a later expand or save intent reads the
	 * playlist that an earlier load stored here, as long as the process lives.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Key under which putStatus writes the status name and readStatus reads it back.
	 */
	private static String KEY_STATUS = "STATUS";

	// Volatile, since onStartCommand() runs on a different thread
	// than onHandleIntent().
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so once it is true, every later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can reach and cancel the task that is running.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast below depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio77142_PlaylistManager() {
		super("Radio77142_PlaylistManager");
	}

	/**
	 * Generates an intent to load a file of any age.
	 *
	 * @param context The context calling this method.
	 * @param filename The name of the file to load.
	 * @return An intent to load the file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio77142_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, whereas an intent
		// without this extra gets 24 hours in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null, and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long plMaxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			Playlist playlist = null;
			try {
				long plLoadStart = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel or failure no status is set here, so the status stays LOADING until
				// onHandleIntent checks the cancellation flags.
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) return playlist;
				// Example: the file timestamp is 10:00 and loading starts at 11:30, so the age is
				// 90 minutes; with a 24-hour limit the file is fresh, with a one-hour limit it is
				// STALE.
				long plAge = plLoadStart - playlistFile.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale whenever
				// a limit is set.
				if(plMaxAge > 0 && (plAge < 0 || plAge > plMaxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent stores it and
					// sends the broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	/**
	 * Reads the current status from the shared preferences.
	 *
	 * @return The current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Falls back to UNKNOWN when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			wrapper.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf succeeds because putStatus only ever stores enum names.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null filename is left out of the error broadcast; an empty one is included.
		if(pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is built around the given playlist, so save writes that playlist's contents.
		playlistFile = new Playlist.PlaylistLoader(pl);
		if(playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns true if currently expanding a playlist.
	 *
	 * @return true if currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the shared preference, not the instance field, so it works from any component
		// without a service instance.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status is LOADING or EXPANDING.
	 *
	 * @return true if the status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so callers waiting on either
		// one treat an expand in progress as busy.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if status == SAVING, or currently expanding.
	 *
	 * @return true if status == SAVING, or currently expanding.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt active tasks that can be cancelled safely.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (
			playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whether it is already running or still pending.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if(intent == null) return;
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24 hours; createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(Radio77142_PlaylistManager.EXTRA_MAX_AGE,
				24 * AlarmManager.INTERVAL_HOUR);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist fileLoaded = loadPlaylist(filename, maxAge);
			// Cancellation can come from the flag, the loader or the expander; any one of them
			// turns the result into CANCELLED_LOADING.
			if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(fileLoaded != null) {
				if(fileLoaded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast so that receivers calling
					// getLoadedPlaylist see it.
					setLoadedPlaylist(fileLoaded);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fileLoaded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading stopped: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING when the loader failed without an exception.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works only on a playlist that an earlier load or expand stored.
			final Playlist loadedPl = getLoadedPlaylist();
			if(loadedPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = loadedPl.id;
			// A missing extra gives id 0, which names no resource.
			final int resFiles =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resTitles =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resDescriptions =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resTrackTypes =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save follows only when the flag is set and the filename is not empty; a null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist fileExpanded = null;
			// A cancel that arrived before this point stops the work before any resources are
			// read.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPl.id);
				return;
			} else if(loadedPl != null) {
				Resources res = getResources();
				if(res != null) {
					// Do the actual expanding
					expander = new Playlist.PlaylistExpander(loadedPl.id,
						loadedPl.name);
					if(expander != null) {
						// The four arrays are passed to expand in this order.
						String[] files = res.getStringArray(resFiles);
						String[] titles = res.getStringArray(resTitles);
						String[] descriptions = res.getStringArray(resDescriptions);
						String[] trackTypes = res.getStringArray(resTrackTypes);
						// The expander is built with only the id and name, so the remaining
						// metadata is copied from the loaded playlist.
						expander.description = loadedPl.description;
						expander.author = loadedPl.author;
						expander.genre = loadedPl.genre;
						expander.category = loadedPl.category;
						fileExpanded = expander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// Checked again after expand, because a cancel can arrive while it runs.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			// Swap the new playlist with the old one
			if(fileExpanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the previously loaded playlist; after that, the stored
				// playlist is replaced with the expanded one.
				AudioService.onPlaylistExpanded(loadedPl);
				if(fileExpanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(fileExpanded);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fileExpanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if(saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast, so the status moves on to
					// SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(fileExpanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist loadedPl = getLoadedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null loaded playlist or an empty filename ends as ERROR_SAVING with an error
			// broadcast.
			savePlaylist(loadedPl, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker thread is busy with earlier intents.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// onDestroy then repeats the cancellation of whatever is still active; the cancel
			// intent is still queued by super, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extra in broadcasts; the preference serves readers outside
		// this instance.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Sends a BROADCAST_PLAYLIST_SAVED broadcast announcing
	 * that the Playlist was saved.
	 *
	 * @param filename The name of the file that was saved.
	 * @see Radio77142_PlaylistManager#BROADCAST_PLAYLIST_SAVED
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Writes the playlist status to a shared preference
	 * which can be used by all threads.
	 *
	 * @param key The key, such that only one value is stored to it.
	 * @param value The playlist status value to store to that key.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast.
	 *
	 * @param filename The filename being loaded.
	 * @param id The ID of the playlist being loaded.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name; the filename and id are added
		// only when they are not null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
