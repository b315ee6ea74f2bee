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

/**
 * A service to manage the loading, "expansion" and saving of the track list. The expansion
 * builds the list from the file, title, description and track type arrays specified in the
 * resources. Results are sent as local broadcasts.
 */
public class Radio77123_PlaylistManager extends IntentService {
	/* Fields -------------------------------------------------------------------------------- */

	/** The playlist loader. */
	private volatile Playlist.PlaylistLoader playlistStore;

	/** The playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Whether we've been asked to cancel the current action or not. */
	private volatile boolean cancelled;

	/** Local broadcaster. */
	private LocalBroadcastManager broadcaster;

	/** The status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The current playlist. */
	private static Playlist currentPlaylist;


	/* Public class methods ------------------------------------------------------------------ */

	/**
	 * Retrieves the string action prefix used on intents and broadcasts by this class.
	 *
	 * @return A prefix string, in the form of "<code>com.gardario.Music70s.radio.
	 * 					Radio77123.PlaylistManager.</code>".
	 */
	public static String getActionPrefix() {
		// Action and broadcast names in this class start with this prefix. The extra keys do not:
		// they use "com.gardario.Music70s.radio.PlaylistManager.extra." instead.
		return "com.gardario.Music70s.radio.Radio77123.PlaylistManager.";
	}

	/**
	 * @return Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so it outlives each service instance. onHandleIntent replaces it
		// after a successful load or expand.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param list the playlist to use as the current list
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * Returns the persisted {@link PlaylistStatus} of this service.
	 *
	 * @param context the context wrapper
	 *
	 * @return The enumerated status of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;

		// This preference file name and the "STATUS" key must match what writeStatus uses, or
		// reads fall back to UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
			"com.gardario.Music70s.radio.Radio77123.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not an enum name.
			// Renaming a PlaylistStatus constant therefore breaks reading a value persisted under
			// the old name.
			state = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return state;
	}

	/**
	 * Convenience method to report on whether the playlist is expanding.
	 *
	 * @param context the context wrapper
	 *
	 * @return true if the state is <code>EXPANDING</code>, false if it's not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, so it reports the last setStatus even after the service
		// has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to report on whether the playlist is loading, or expanding.
	 *
	 * @param context the context wrapper
	 *
	 * @return true if the state is <code>LOADING</code> or <code>EXPANDING</code>, false if it's
	 * 			not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);

		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method to report on whether the playlist is saving, or expanding.
	 *
	 * @param context the context wrapper
	 *
	 * @return true if the state is <code>SAVING</code> or <code>EXPANDING</code>, false if it's
	 * 			not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);

		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates a new intent for loading a playlist.
	 *
	 * @param context  the context wrapper
	 * @param fileName the name of the file containing the playlist to retrieve
	 *
	 * @return the intent with the given file name, for intent receipt by
	 * 			<code>onHandleIntent</code>
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Construct an intent that will execute the load action

		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.LOAD",
			null, context, Radio77123_PlaylistManager.class);

		// The extra key uses the shorter "...radio.PlaylistManager.extra." prefix that
		// onHandleIntent reads.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 skips the age check

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}


	/* Constructor --------------------------------------------------------------------------- */

	public Radio77123_PlaylistManager() {
		// Set the service instance name for debugging purposes

		super("Radio77123_PlaylistManager");
	}


	/* IntentService overrides --------------------------------------------------------------- */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker thread. That is why
		// the fields touched here are volatile.
		if (intent != null) {
			// Intercept the cancel action here so it isn't queued behind the running work

			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing resets this flag. It stays true for the rest of this instance's life, so
				// later LOAD and EXPAND intents on it report cancellation.
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop the service

				stopSelf();
			}
		}

		// CANCEL is still passed on and queued. It reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Save must complete rather than get cancelled prematurely

		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isSaving() || playlistStore.isLoading())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled even if it has already finished building.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so a SAVE queued after an EXPAND
		// sees the list that EXPAND published.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get the extras for this action

				String fileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms, which is 24 hours.
				// createLoadIntent always passes 0 to skip the check.
				long maxAgeMilliseconds = intent.getLongExtra(
					"com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A file name is required

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null file name leaves the FILENAME extra out of the error broadcast.
					broadcastError(fileName, null);

					return;
				}

				// Load the playlist synchronously

				Playlist list = loadPlaylist(fileName, maxAgeMilliseconds);

				// Don't do anything if it's been cancelled

				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Cancellation is checked only after the synchronous load returns, so a
					// cancelled load still runs to completion first.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);

					return;
				}

				// On null, the broadcast's STATUS extra gives the reason. It is STALE, NOT_FOUND
				// or ERROR_LOADING.
				if (list != null) {
					// Proceed if the list is valid

					if (list != null) {
						// Send the broadcast

						Intent loadedIntent = new Intent();

						loadedIntent.setAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Write the extras

						currentPlaylist = list;
						loadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID",
							list.id);

						// Broadcast the loaded message locally

						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// Send a failure broadcast

					Intent notLoadedIntent = new Intent();

					notLoadedIntent.setAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if ("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.EXPAND".equals(action)) {
				String fileName;
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);

				// Construct a new list based off the items found in the input resource arrays

				Playlist input = currentPlaylist;
				Playlist list = null;
				String playlistId = null;

				if (input != null) {
					// All four resource ids are required. A missing extra gives 0, which is not a
					// valid resource id, and getStringArray throws for it.
					playlistId = input.id;

					// Get the extras from the intent

					int filesResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// A null file name passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					fileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");

					// Get whether we're supposed to save after expanding

					saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(
								"com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

					// This obviously can't be done if we've been cancelled

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);

						return;
					} else if (input != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while it builds.
							expander = new Playlist.PlaylistExpander(input.id, input.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy the settings from the input list

								expander.description = input.description;
								expander.author = input.author;
								expander.folder = input.folder;
								expander.genre = input.genre;

								// Expand the list - the expander does the heavy lifting

								list = expander.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Returning here leaves currentPlaylist holding the unexpanded input.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}
				} else {
					// With no current playlist, the list stays null and the error broadcast
					// carries only the status.
					fileName = null;
				}

				if (list != null) {
					// EXPANDED is persisted before the broadcast, so a receiver calling
					// isExpanding sees false. AudioService is passed the input list, not the
					// expanded one.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the audio service of the expansion

					AudioService.onPlaylistExpanded(input);

					if (list != null) {
						Intent expandedIntent = new Intent();

						expandedIntent.setAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Write the extras

						currentPlaylist = list;
						expandedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID",
							list.id);

						// Broadcast the expanded message locally

						broadcaster.sendBroadcast(expandedIntent);
					}

					// The save runs after the expanded broadcast, so receivers may then see the
					// status move to SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(list, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.SAVE".equals(action)) {
				// This saves whatever currentPlaylist holds when the intent is handled. If that is
				// null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String playlistFileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, playlistFileName);
			} else if ("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the track list from the file named in <code>fileName</code>.
	 *
	 * @param fileName      the name of the file to load
	 * @param maxAgeMillis  the maximum age of the loaded file, in milliseconds. Specify 0 to
	 *                      skip the age check
	 *
	 * @return A playlist, or null if no playlist could be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null when cancelled, failed, stale, not found, or on an I/O error.
		Playlist playlist = null;

		// Create the playlist loader instance (store)

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Example: maxAgeMillis is 86400000 and the timestamp is 90000000 ms before now. The
				// age of 90000000 exceeds the limit, so the result is STALE. A negative age also
				// counts as stale.
				long now = System.currentTimeMillis();

				// Perform a load from whatever source is configured

				playlistStore.load(this, fileName);

				// A cancelled load returns here with the status still at LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Verify the age of the file

				long playlistAge = now - playlistStore.timestamp;

				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);

					return playlist;
				}

				// Read the file into a playlist

				playlist = playlistStore.createPlaylist(this);
				// FRESH is set before AudioService receives the list.
				setStatus(PlaylistStatus.FRESH);

				// Make sure the audio service gets the new playlist too

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must precede IOException, because FileNotFoundException is a subclass
				// and reversing them will not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 *
	 * @param playlist the playlist to save
	 * @param fileName the name of the file to save the playlist in
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A failed precondition reports ERROR_SAVING without touching playlistStore.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader matters for onDestroy, which skips cancelling it while the status
		// is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore != null) {
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Save completed

				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();

				// Report the error

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Sets the status and persists it.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Set it locally and persist the new state in permanent storage

		status = newStatus;
		// The field serves this instance. The persisted copy serves the static readers.
		writeStatus("STATUS", newStatus);
	}

	/**
	 * Broadcasts that a save has finished (successfully).
	 *
	 * @param fileName the name of the file that was saved
	 */
	private void broadcastSaved(String fileName) {
		Intent saveComplete = new Intent();

		saveComplete.setAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
		saveComplete.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);

		// Broadcast the saved message locally

		broadcaster.sendBroadcast(saveComplete);
	}

	/**
	 * Broadcasts an error that occurred to the interested parties.
	 *
	 * @param fileName   (optional) the name of the file that was being operated on
	 * @param playlistId (optional) the ID of the playlist that was being operated on
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra takes the current field, so callers must call setStatus before this.
		errorIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			errorIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			errorIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		// Broadcast the error message locally

		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Persists the status locally.
	 *
	 * @param key   the key under which to write the string value
	 * @param state the new state to persist
	 */
	private void writeStatus(String key, PlaylistStatus state) {
		// Write the status where the static read methods here can read it back

		SharedPreferences prefs = getSharedPreferences(
			"com.gardario.Music70s.radio.Radio77123.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, state.name());
				// commit writes synchronously, so a readStatus issued after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}
}
