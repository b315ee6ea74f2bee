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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. The
 * status is kept in a field and copied to shared prefs, so other components can read it through
 * readStatus without binding. Cancel is handled in onStartCommand, which runs on the main thread,
 * so it can reach work already in progress.
 */
public class Radio252478_PlaylistManager extends IntentService {

	// action prefix
	private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio252478.PlaylistManager.";

	// actions
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	// broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras
	public static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

	// shared preferences
	private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio252478.PlaylistManager";
	/**
	 * Key under PREFS_NAME. Only setStatus writes it.
	 */
	private static final String STATUS = "STATUS";

	// data
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a CANCEL intent in onStartCommand. The worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	// local broadcasting
	private LocalBroadcastManager broadcastManager;

	public Radio252478_PlaylistManager() {
		super("Radio252478_PlaylistManager");
	}

	// Creates an intent for the LOAD action of this IntentService.
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio252478_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns off the age check in loadPlaylist, so loads started here accept a
		// file of any age. The one-day default in onHandleIntent applies only when the extra is
		// absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	// load the playlist from file
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		// Stays null when the file is stale, missing, cancelled or unreadable. The caller then
		// broadcasts NOT_LOADED.
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it CANCELLED during
		// load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {

			try {

				// The time is taken before reading, so the age is measured from the start of the
				// load.
				final long currentTimeMillis = System.currentTimeMillis();

				playlistStore.load(this, fileName);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					final long playlistAgeMillis = currentTimeMillis - playlistStore.timestamp;
					// A non-positive max age accepts any file. With a limit, a negative age
					// (timestamp after now) counts as stale. Example: timestamp 3600000 ms old
					// with the one-day limit 86400000 is FRESH.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {

						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// set the playlist in the audio service
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}   
					// If the store is cancelled or reports an error, the status stays LOADING
					// here. onHandleIntent checks cancellation next.
					setStatus(PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException e) {
				// This catch must stay before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}  
		}
		return playlist;
	}

	// read the playlist manager status from shared prefs
	static PlaylistStatus readStatus(ContextWrapper context) {
		// status not known yet
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// try to read the status from shared prefs
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// Without the key, the result is UNKNOWN.
		if (prefs != null && prefs.contains(STATUS)) {
			// The value is only ever written as name(), so valueOf receives a constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// check if we are expanding the playlist 
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// are we loading or expanding the playlist ?
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	// are we saving or expanding the playlist ?
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it is shared by every caller in the process. LOAD and EXPAND set it; EXPAND and
	 * SAVE read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// configure a broadcast manager
		broadcastManager = (LocalBroadcastManager.getInstance(this));
	}

	@Override
	public void onDestroy() {

		// force the store and expander to cancel rather than waiting for them
		// (the store is left alone while the playlist is being saved)
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			// The store is marked cancelled so loadPlaylist and onHandleIntent see isCancelled()
			// afterwards.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {		

		if (intent != null) {

			// get the intent's action
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// an action to load the playlist from app data local storage 

				// set the playlist manager status
				setStatus(PlaylistStatus.LOADING);

				// get the file name from the intent data
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// get the max age of the playlist in milliseconds (one day by default)
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// check we have a valid filename
				if (filename == null || "".equals(filename)) {
					// A null or empty filename fails before any file access. A null name is left
					// out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// do the loading
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// get out here if cancelled 
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// This runs before the result check, so a load cancelled from the main thread
					// reports CANCELLED_LOADING and not LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 

				// broadcasts and load statuses
				if (playlist != null) {
					// we loaded the playlist - broadcast the fact
					if (playlist != null) {
						// create the intent
						Intent broadcastIntent = new Intent();

						// set up the intent
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcasts the Intent 
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {

					// we didn't load the playlist - broadcast the fact
					// create the intent
					Intent broadcastIntent = new Intent();

					// set up the intent
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The reason here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
					// store was cancelled or failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcasts the Intent 
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				// an action to expand the current playlist

				// set the playlist manager status
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once so later changes don't affect this expansion.
				Playlist playlist = currentPlaylist;

				// no playlist to expand
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// get the details of how to expand the playlist
				final String playlistId = playlist.id;
				// Callers must pass all four array IDs. The default 0 is never a valid resource
				// ID.
				final int trackFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescriptionResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still reads the flag, since !"".equals(null) is true.
				// savePlaylist then rejects the null with ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = !"".equals(filenameToSaveAs) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// do the playlist expansion
					Resources resources = getResources();
					if (resources != null) {

						// do the expansion
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							// get the resources for expanding the playlist
							final String[] trackFiles = resources.getStringArray(trackFilesResID);
							final String[] trackTitles = resources.getStringArray(trackTitlesResID);
							final String[] trackDescriptions = resources.getStringArray(trackDescriptionResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							// set the key values
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.genre = playlist.genre;
							playlistExpander.category = playlist.category;
							// expand the playlist
							expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}

				// get out here if we have cancelled the expansion
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// This is checked before the null result so a cancel is reported as
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// continue with play list expansion and do broadcasts
				if (expandedPlaylist == null) {
					// update the status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast the problem
					broadcastError(null, playlistId);
				} else {
					// still here after trying to expand the playlist - update the status
					setStatus(PlaylistStatus.EXPANDED);

					// pass the playlist to the audio service
					AudioService.onPlaylistExpanded(playlist);

					// broadcast
					if (expandedPlaylist != null) {
						// create the intent
						Intent broadcastIntent = new Intent();

						// set up the intent
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						// Broadcasts the Intent 
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// after all that, save the playlist?
					if (savePlaylistAfterExpanding) {
						// yes please
						savePlaylist(expandedPlaylist, filenameToSaveAs);
					}
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// an action to save the playlist to app data local storage

				// set up the status
				setStatus(PlaylistStatus.SAVING);

				// get the required parameters
				final Playlist playlist = currentPlaylist;
				// savePlaylist rejects a null or empty name.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// save it
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {

				// cancelling is handled in onStartCommand

			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is busy. The CANCEL intent is still queued and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			// get the intent's action
			final String action = intent.getAction();

			if (ACTION_CANCEL_PLAYLIST.equals(action)) {

				// an action to cancel the loading or expansion of the playlist
				cancelled = true;

				// force the store and expander to cancel rather than waiting for them
				if (playlistStore != null) { 
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stop this service from running
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// save the playlist
	private void savePlaylist(Playlist playlist, String saveToFileName) {

		// Each rejection gives ERROR_SAVING plus an error broadcast.
		if (playlist == null || saveToFileName == null || "".equals(saveToFileName)) {
			// no valid playlist passed to add to, 
			// or can't work out the file name to save it as
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFileName, null);
			return;
		}

		// set status
		setStatus(PlaylistStatus.SAVING);

		// create the playlist store to write the playlist to file with
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			// no valid playlist store to save it to
			return;
		}

		try {
			// save the playlist to the app file storage
			playlistStore.save(this, saveToFileName); 

			// still here after trying to save the playlist - update the status
			setStatus(PlaylistStatus.SAVED);

			// broadcast playlist saved
			broadcastPlaylistSaved(saveToFileName);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		// there was a problem with saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast error
		broadcastError(saveToFileName, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		// create the intent
		Intent broadcastIntent = new Intent();
		// set up the intent
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent 
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field serves this instance. The prefs copy serves readStatus callers elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new value is stored
				// before the next step runs.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		// create the intent
		Intent broadcastIntent = new Intent();

		// set up the intent
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the current status field, so callers set the status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		// Broadcasts the Intent 
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
