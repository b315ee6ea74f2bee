/*
 * Runs playlist requests on a single background worker: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each request arrives as
 * an intent whose action onHandleIntent dispatches on. Progress is kept both in a volatile field
 * and under one key in private shared preferences, and is reported through in-process local
 * broadcasts. The most recently loaded or expanded playlist lives in a static field, so expand and
 * save requests depend on an earlier load or expand having filled it. Cancel requests are acted on
 * in onStartCommand on the main thread, which flags the volatile loader, expander and cancelled
 * fields that the worker checks.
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

public class Radio77118_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a period; the action and broadcast names append to it, and the
	 * preferences file name strips that period.
	 */
	public static String getActionPrefix() { return "com.gardario.Music70s.radio.Radio77118.PlaylistManager."; }

	//
	// Intent Actions
	//

	// Load Playlist
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

	// Expand Playlist with tracks from resource arrays
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

	// Save Playlist
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	// Stop loading and/or expanding playlist
	private static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

	//
	// Intent Extras
	//

	public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	/**
	 * These keys are shared by request intents and by the broadcasts this service sends.
	 */
	public static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";


	//
	// Broadcast Messages
	//

	// Playlist has been loaded
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	// Playlist has not been loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Playlist has been expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Playlist has been saved
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Error processing request
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// One instance of the loaded playlist
	private static Playlist sharedPlaylist;
	/**
	 * Written only by onHandleIntent after a successful load or expansion; expand and save
	 * requests read it as their input.
	 */
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

	// Track status.
	// It can be accessed by other threads without synchronization.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request on the main thread and read by the worker thread; volatile so the
	 * worker sees the write.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy so
	 * in-flight work can be marked cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate, which the service lifecycle runs before any intent is handled, so every
	 * broadcast helper can rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Shared preferences used for persistent Android service controls.
	static final String PLAYLIST_MANAGER_SERVICE_PREFS_KEY = getActionPrefix().replaceFirst("\\.$", "");

	// Shared preferences keys used for persistent Android service controls.
	static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	//
	// Create intents
	//

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio77118_PlaylistManager.class);
		intent.putExtra(Radio77118_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whose test requires a
		// positive limit.
		intent.putExtra(Radio77118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	//
	// Playlist fetching and expanding methods
	//

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field rather than a local so a cancel request can mark this loader
		// CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();

		if (null == loader) {
			return result;
		}

		try {
			// The time is taken before loading, so the age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled load leaves the status unchanged here; onHandleIntent then records
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}

			// With a timestamp 2,000 ms before now and a 1,000 ms limit, age is 2,000 and the
			// result is STALE; a timestamp later than now gives a negative age and is also STALE.
			long age = now - loader.timestamp;
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Missing input is reported through BROADCAST_ERROR with ERROR_SAVING, with no file access
		// attempted.
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel request can reach it, although onDestroy leaves
		// it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}

		// Save the playlist to a file
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//
	// Status methods
	//

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref
				= context.getSharedPreferences(PLAYLIST_MANAGER_SERVICE_PREFS_KEY, Context.MODE_PRIVATE);
		if ((null == pref) || !pref.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			return result;
		}

		// Values are written by saveStatus using name(), so valueOf reads them back; a string that
		// is not a constant name would make valueOf throw IllegalArgumentException.
		result = PlaylistStatus.valueOf(pref.getString(PLAYLIST_MANAGER_STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * These static checks read the persisted status, so other components can query progress
	 * without a reference to the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pref
				= getSharedPreferences(PLAYLIST_MANAGER_SERVICE_PREFS_KEY, Context.MODE_PRIVATE);
		if (null == pref) {
			return;
		}

		SharedPreferences.Editor editor = pref.edit();
		if (null == editor) {
			return;
		}

		editor.putString(key, value.name());
		// commit writes synchronously on the worker thread, so the status is stored before the
		// next step runs.
		editor.commit();
	}

	private void setStatus(PlaylistStatus pStatus) {
		// broadcastError reads this in-memory field, so setStatus must run before broadcastError
		// for the broadcast to carry the new status.
		status = pStatus;
		saveStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
	}

	//
	// Broadcast messages
	//

	// Broadcast Playlist saved
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	//
	// Constructor
	//

	public Radio77118_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio77118_PlaylistManager");
	}

	//
	// Lifecycle
	//

	@Override public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Process the cancel request prior to queuing it up in the Android IntentService, so
		// that it can be processed more promptly, rather than after any request being processed.
		boolean cancellationRequested =
				((null != intent) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())));
		// This runs on the main thread while the worker may be busy, so it flags the current
		// loader and expander directly. stopSelf then leads to onDestroy, and the cancel intent is
		// still queued by super, where onHandleIntent ignores it.
		if (cancellationRequested) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy() {
		// Stop any unfinished load or expansion when the service is destroyed.
		if ((PlaylistStatus.SAVING != status) && (null != loader)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	//
	// Process Android IntentService requests
	//

	@Override protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent when the service is restarted, so there is nothing
		// to do.
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
			// createLoadIntent always sets 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60 * 60 * 1000);
			if ((null == filename) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked even when a playlist came back, so a cancelled request
			// reports CANCELLED_LOADING through BROADCAST_ERROR instead of a load result.
			boolean loaderCancelled = (null != loader) && loader.isCancelled();
			boolean expanderCancelled = (null != expander) && expander.isCancelled();
			if (cancelled || loaderCancelled || expanderCancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (null == playlist) {
				// The status extra (NOT_FOUND, STALE or ERROR_LOADING) tells receivers why nothing
				// was loaded.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (null != playlist) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Keep the playlist in a static field, where other components of this
				// application can pick it up.
				setSharedPlaylist(playlist);
				// The shared playlist is set before the broadcast is sent, so receivers can read
				// it as soon as they are notified.
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// A local snapshot keeps using the same source even if the static field is replaced
			// during expansion.
			final Playlist sourcePlaylist = sharedPlaylist;
			if (null == sourcePlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;

			boolean saveAfterExpanding;

			// An absent extra yields 0, which is not a valid resource id, so the matching
			// getStringArray call would throw Resources.NotFoundException.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename with the flag set still gives true, because "".equals(null) is
			// false; savePlaylist then rejects it with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Creates an expanded copy of the playlist.
			Playlist playlist = null;
			// A cancel that arrived before expansion starts ends the request with
			// CANCELLED_EXPANDING and the source playlist id.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				Resources r = getResources();
				if (null != r) {
					// Stored in the field before expanding so onStartCommand or onDestroy can
					// cancel it mid-expansion.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (null != expander) {
						String[] files = r.getStringArray(filesResourceId);
						String[] titles = r.getStringArray(titlesResourceId);
						String[] descriptions = r.getStringArray(descriptionsResourceId);
						String[] trackTypes = r.getStringArray(trackTypesResourceId);

						Playlist.PlaylistExpander currentExpander = expander;
						// Carry the source playlist's details over to the expander.
						currentExpander.creator = sourcePlaylist.creator;
						currentExpander.description = sourcePlaylist.description;
						currentExpander.info = sourcePlaylist.info;
						currentExpander.image = sourcePlaylist.image;
						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Wrap-up:  Conditionally save the playlist,
			// depending upon whether the expanding the playlist has been cancelled.

			if ((null != expander) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				// Let the audio service know the source playlist has been expanded.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the playlist in a static field, where other components of this
					// application can pick it up.
					setSharedPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving happens after the EXPANDED broadcast, so receivers may see EXPANDED
				// before SAVED, and the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Whatever the static field holds is saved; if nothing has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = sharedPlaylist;
			savePlaylist(playlist, filename);
		}

		else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Cancellation requests are handled in onStartCommand(Intent, int, int).
		}

	}

};
