/*
 * Runs playlist load, expand, save and cancel requests from Intents on the IntentService worker
 * thread, one at a time. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static
 * isLoading/isExpanding/isSaving helpers without binding. Results go out as local broadcasts
 * carrying the status, filename and playlist id. The loaded or expanded playlist is kept in a
 * static field shared across threads. Cancel requests are seen on the main thread in
 * onStartCommand, which flags the loader and expander while the worker is still busy.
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

public class Radio77122_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix; getActionPrefix exposes it to other
	 * packages.
	 */
	static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77122.PlaylistManager.";

	/**
	 * Holds the same key string as EXTRA_FILENAME, so a filename extra is read the same way on
	 * requests and on broadcasts.
	 */
	public static final String BROADCAST_EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The status is stored as the enum name under a single key in this private preferences file.
	 */
	static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77122.PlaylistManager";
	static final String STATUS_PREF = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance and is visible to getCurrentPlaylist callers. A
	 * successful load or expand broadcast replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
 	private volatile Playlist.PlaylistExpander expander;
 	private volatile boolean cancelled;
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio77122_PlaylistManager() {
		super("Radio77122_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String str = prefs.contains(STATUS_PREF) ? prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()) : null;
			status = str != null ? PlaylistStatus.valueOf(str) : PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only while it is loading or saving and the status is not
	 * SAVING, so a write already underway is allowed to finish.
	 */
	@Override
	public void onDestroy() {		
		// Stop any loader and expander that are still running
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
			// Mark the loader as cancelled
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches work still
	 * running on the worker thread; the intent is still passed to super, and onHandleIntent later
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Stop the loader and expander
				if (loader != null) {
					// Mark the loader as cancelled
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf with no start id stops the service even with intents still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}

		return super.onStartCommand(intent,  flags,  startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written before any work so pollers see LOADING at once.
			setStatus(PlaylistStatus.LOADING);
			
			// get the filename and max age of playlist
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24); // 24 hours
			// A null or empty filename ends the request with ERROR_LOADING, with no load
			// attempted.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Attempt to load the playlist
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// If the load was cancelled then notify cancellation; otherwise
			// notify load success or failure.
			if (cancelled || ((loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))) {
				// Cancellation is checked after the load returns because the flags are set
				// asynchronously; a cancel wins even if a playlist was read.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
					// broadcastPlaylistLoaded also makes this the currentPlaylist.
					broadcastPlaylistLoaded(playlist, filename);
			} else {
				// The status left by loadPlaylist, such as STALE or NOT_FOUND, travels in this
				// broadcast.
				broadcastPlaylistNotLoaded(filename);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// NB The currentPlaylist is a static member that may be set by another thread,
			// so reference it just once.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Keep playlist id for subsequent notifications
			String playlistId = playlist.id;

			// Get expansion info
			Resources res = null;
			// An id missing from the intent defaults to 0, which getStringArray cannot resolve, so
			// callers must supply all four array ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename still passes here and is
			// rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfter = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand the playlist
			Playlist expanded;
			// A cancel that arrived before expansion started stops the request here.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expanded = null;
				return;
			} else if ((res = getResources()) != null
					&& (expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
				// The new expander was stored in the volatile field by the condition above, so a
				// cancel can reach it while expand runs.
				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				final Playlist.PlaylistExpander playlistExpander = expander;
				// The source playlist's metadata is copied so the expanded playlist keeps its
				// creator, info, description and image.
				playlistExpander.creator = playlist.creator;
				playlistExpander.info = playlist.info;
				playlistExpander.description = playlist.description;
				playlistExpander.image = playlist.image;
				expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			} else {
				expanded = null;
			}

			// If the expand was cancelled then notify cancellation;
			// otherwise notify expand success or error.
			if ((expander != null && expander.isCancelled())) {
				// Checked after expand returns, so a cancel during expansion reports
				// CANCELLED_EXPANDING even if a playlist was built.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Pass the playlist that was expanded to AudioService
				AudioService.onPlaylistExpanded(playlist);
				
				// The broadcast makes the expanded playlist the currentPlaylist before the
				// optional save, which then moves the status through SAVING to SAVED or
				// ERROR_SAVING.
				broadcastPlaylistExpanded(expanded);
				if (saveAfter) {
					savePlaylist(expanded, filename);									
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Get the playlist to write and the filename to write it to
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Now write the playlist
			savePlaylist(playlist, filename);

		} else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Stores a new loader in the field so cancels can reach it, and returns a playlist only when
	 * the file is read and not expired; otherwise returns null with the status explaining why.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		if ((loader = new Playlist.PlaylistLoader()) == null)
			return null;

		try {
			// Taken before loading, so age is measured from when the load began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// If the load hasn't been cancelled and hasn't failed...
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// If the file hasn't expired, load the playlist
				final long age = now - loader.timestamp;

				// A max age of 0 or less accepts any age. With the 86,400,000 ms default, a file
				// stamped 90,000,000 ms before now gives age > max and becomes STALE; a timestamp
				// later than now gives a negative age and is STALE too.
				if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first to report
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 

		return playlist;
	}

	/**
	 * Writes through a loader wrapping the playlist; success gives SAVED plus a saved broadcast,
	 * and any rejected input or IOException gives ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Write the playlist to a file.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees this saving loader; it leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// Just output to log; we have no error recovery at the moment	
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds BROADCAST_EXTRA_STATUS in broadcasts; the preference feeds readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putPref(STATUS_PREF, newStatus);
	}

	private void putPref(String key, PlaylistStatus value) {
		// Set the preference
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// If possible, get an editor with which to write...
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				// If ok, set the preference and commit the entry
				prefsEdit.putString(key, value.name());
				// commit writes synchronously, so the new status is readable by readStatus once
				// setStatus returns.
				prefsEdit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio77122_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		// Every broadcast carries CATEGORY_DEFAULT, so receiver filters must list that category to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio77122_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio77122_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(Radio77122_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and id are added only when non-null; the status extra says which failure or
	 * cancellation occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio77122_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return Radio77122_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so a saved file loads however old
	 * it is.
	 */
	static Intent createLoadIntent (Context context, String name) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77122_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, name);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
