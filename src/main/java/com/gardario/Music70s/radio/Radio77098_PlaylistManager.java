/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in two
 * places: the volatile field and the private shared preferences. This lets the static helpers read
 * progress from any Context without binding to the service. The most recent loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE work on it, so LOAD or setLastPlaylist
 * has to supply it first. Cancel requests skip the queue: onStartCommand flags the running loader
 * or expander on the calling thread while the worker keeps going.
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

public class Radio77098_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces the previous loader.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/*
	 * The playlist last loaded or expanded.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Shared prefix of the action and broadcast names; broadcasts go through
	 * LocalBroadcastManager, so receivers must register there, inside this process.
	 */
	public static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77098.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * The prefix without its trailing dot, e.g. "...Radio77098.PlaylistManager." becomes
	 * "...Radio77098.PlaylistManager"; the writer and readers of STATUS must use this same file
	 * name.
	 */
	public static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX
			.substring(0, ACTION_PREFIX.length() - 1);
	public static final String STATUS = "STATUS";

	public Radio77098_PlaylistManager() {
		super("Radio77098_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent built without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context,String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Radio77098_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * young enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND,
	 * ERROR_LOADING, or LOADING unchanged when the loader reports cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs) {
		PlaylistStatus newStatus = null;
		fileLoader = new Playlist.PlaylistLoader();
		Playlist loaded = null;
		if (fileLoader != null) {
			try {
				long currentMillisecs = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled()
						&& !fileLoader.hasFailed()) {
					long playlistAgeMillisecs = currentMillisecs
					- fileLoader.timestamp;
					// Age is measured from the time taken before the load started. With the
					// default 86,400,000 ms, a file stamped 25 hours earlier is 90,000,000 ms old
					// and marked STALE. A stamp in the future gives a negative age and is also
					// STALE, while a maxAgeMillisecs of 0 or less skips the check.
					if ((maxAgeMillisecs > 0L) && ((playlistAgeMillisecs < 0L)
							|| (playlistAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);	// Send playlist to Audio service
					}
				}
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				// Unable to load playlist: Stream could not be read or bad data
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return loaded;
	}

	/**
	 * Reads the status persisted by setStatus, so callers outside the service can see progress;
	 * with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				// Enum.valueOf throws IllegalArgumentException if the stored text is not a
				// constant name, so this key must only be written by putStatus.
				newStatus = PlaylistStatus.valueOf(sharedPreferences.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return newStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-null, non-empty filename; otherwise it builds an
	 * exception only as a marker and ends in ERROR_SAVING with an error broadcast. Success sets
	 * SAVED and broadcasts the filename; an IOException is printed and also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		Exception caughtException = null;
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			} else {
				try {
					fileLoader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					caughtException = e;
				}
				if (caughtException != null) {
					caughtException.printStackTrace();
				}
			}
		} else {
			// Should not happen
			caughtException = new IllegalStateException("filename is null:"
					+ (filename == null));
		}
		// setStatus must come before broadcastError, because the broadcast copies the current
		// status into EXTRA_STATUS.
		if (caughtException != null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the in-memory field, read by onDestroy and the broadcasts, and the persisted
	 * copy read by the static helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = null;
		if (sharedPreferences != null) {
			sharedPreferencesEditor = sharedPreferences.edit();
		}
		if (sharedPreferencesEditor != null) {
			sharedPreferencesEditor.putString(key, newStatus.name());
			// commit writes synchronously, so a readStatus call after setStatus returns already
			// sees the new value.
			sharedPreferencesEditor.commit();
		}
	}

	/**
	 * Either identifier may be null and is then left out of the intent; receivers tell the kind of
	 * failure from EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, so a caller waiting for a playlist also waits while it is
	 * being expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while status is SAVING; otherwise a loader that is loading or
		// saving is marked CANCELLED through its state field.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isLoading() || fileLoader.isSaving()) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Each branch first records a working status, then sets a final status and broadcasts
			// the result.
			if (ACTION_LOAD.equals(action)) {

				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit (24 × 3,600,000 = 86,400,000 ms).
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600000L);
				if ((filename == null)
						|| "".equals(filename)) {
					// Set status and send error message
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation takes priority over the load result: even a playlist that
					// loaded is dropped here and reported as CANCELLED_LOADING.
					if (cancelled
							|| ((fileLoader != null) && fileLoader
									.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Tell listeners that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						// Covers STALE, NOT_FOUND and ERROR_LOADING, as well as a loader that
						// failed without throwing; EXTRA_STATUS says which one.
						broadcastIntent
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						/*
						 * playlist has now been loaded, so remember it
						 * and tell listeners about it
						 */
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getLastPlaylist gets this playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Expand the last playlist, filling in its tracks from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once into a local so a setLastPlaylist call from another thread cannot
				// swap the playlist midway; its id is kept for error broadcasts.
				final Playlist playlist = lastPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				int filesResId		= intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResId		= intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the boolean extra; a missing filename is null, which passes this
				// test and then ends in ERROR_SAVING inside savePlaylist.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id,playlist.name);
							if (expander != null) {
								String[] files = resources
								.getStringArray(filesResId);
								String[] titles = resources
								.getStringArray(titlesResId);
								String[] descriptions = resources
								.getStringArray(descriptionsResId);
								String[] trackTypes = resources
								.getStringArray(trackTypesResId);
								// Copies the metadata from the loaded playlist, since the expander
								// is built from only its id and name.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}

				// A cancel that arrives while expand runs shows up here through the expander's own
				// flag rather than the cancelled field.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);	// Send playlist to Audio service
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
						.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later EXPAND or SAVE
						// works on it.
						lastPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers get the expanded broadcast
					// and then a saved or error broadcast for the same request.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist,filename);
					}
				} else {
					// Set status and send error message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Save a playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever was last loaded or expanded; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				savePlaylist(playlist,filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand()
			}
		} // if (intent != null)
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	

		if (intent != null) {

			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches the loader and expander while the worker thread is still busy with an
			// earlier request.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader or expander
				// again if they are still active.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, but the CANCEL branch in onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
