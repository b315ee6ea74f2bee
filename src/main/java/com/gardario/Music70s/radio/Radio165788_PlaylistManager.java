/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a cached playlist file through
 * PlaylistLoader, rejects it when older than a maximum age, and keeps the result in a static
 * field. An expand builds a new playlist from that kept playlist plus four string-array resources
 * via PlaylistExpander, and can save it afterwards; a save writes the kept playlist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, which the static
 * query helpers read back. Cancel intents act at once in onStartCommand by flagging the running
 * loader and expander, which the worker checks after each step.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.gardario.Music70s.radio.Playlist.PlaylistExpander;
import com.gardario.Music70s.radio.Playlist.PlaylistLoader;
import com.gardario.Music70s.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread.
 * Cancel requests are handled in onStartCommand().
 */
public class Radio165788_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onDestroy and onStartCommand on the
	 * main thread, hence volatile; every change is also persisted under KEY_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent. Once set it stays set for this service instance,
	 * so a later load or expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, either the one reading in loadPlaylist or the one writing
	 * in savePlaylist, so cancellation reaches the current operation.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	private static final String      PACKAGE   = "com.gardario.Music70s.radio.Radio165788";
	private static final String      SHARED_PREFERENCES_GROUP = PACKAGE + ".PlaylistManager";
	public  static final String      SHARED_PREFERENCES_GROUP_PREFIX = SHARED_PREFERENCES_GROUP + ".";

	private static final String      ACTION_LOAD   = PACKAGE + ".PlaylistManager.action.LOAD";
	private static final String      ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	private static final String      ACTION_SAVE   = PACKAGE + ".PlaylistManager.action.SAVE";
	private static final String      ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";

	private static final String      BROADCAST_ERROR            = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	private static final String      BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String      BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String       BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String       BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String      EXTRA_FILENAME            = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String      EXTRA_PLAYLIST_ID         = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public  static final String      EXTRA_FILES_RES_ID        = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	public  static final String      EXTRA_TITLES_RES_ID       = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public  static final String      EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String      EXTRA_TRACK_TYPES_RES_ID  = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String      EXTRA_MAX_AGE_MILLISECS   = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  static final String      EXTRA_SAVE_AFTER_EXPANDING   = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String      EXTRA_STATUS              = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process; it holds the result of the last successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Radio165788_PlaylistManager() {
		super("Radio165788_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness test in loadPlaylist, which only compares ages when
	 * maxAgeMillis is above zero, so any cached file is accepted.
	 */
	static Intent getLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio165788_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPreferencesPrefix() {
		return SHARED_PREFERENCES_GROUP_PREFIX;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing while the status is SAVING is left running so a save is not cut
		// off; loads, and saves reached without that status, are marked cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()) ) {
			loader.state = LoaderState.CANCELLED;
		}
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect immediately
	 * instead of waiting behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				// Interrupt loading and/or expanding
				if ( loader != null ) {
					loader.state = LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still running.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent, for example
				// 86,400,000 ms; intents from getLoadIntent carry 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// 24 hours default
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just as a cancel arrived is still reported as CANCELLED_LOADING and not kept.
				if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ( playlist != null ) {
					if ( playlist != null ) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so a receiver calling getPlaylist
						// sees the new playlist.
						Radio165788_PlaylistManager.setPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status holds the reason loadPlaylist() left: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if load() failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept by an earlier load or expand; without one
				// the request ends as ERROR_EXPANDING.
				final Playlist playlist = getPlaylist();
				if ( playlist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four array ids must be supplied; 0 is not a valid resource id, so
				// getStringArray below would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a missing (null) filename passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if ( playlist != null ) {
					final Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if ( expander != null ) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(typesResId);
							// The expander constructor takes only id and name, so the remaining
							// metadata is copied over before expanding.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.genre = playlist.genre;
							// The four arrays are passed together to expand, and build turns the
							// expander's result into the new playlist.
							newPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// As with loading, a cancelled expander wins over any result it produced.
				if ( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if ( newPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist that was expanded, before the kept
					// playlist is replaced by the new one below.
					AudioService.onPlaylistExpanded(playlist);
					if ( newPlaylist != null ) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio165788_PlaylistManager.setPlaylist(newPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast on the same worker thread, moving
					// the status on to SAVING and then SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Validates its inputs, wraps the playlist in a new PlaylistLoader, writes it, and ends in
	 * SAVED plus a saved broadcast, or ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets a cancel or onDestroy see this save in progress.
		loader = new PlaylistLoader(playlist);
		if ( loader == null ) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status queries read shared preferences, not the instance field, so components that hold
	 * no service instance see the last recorded status, and it survives the service being
	 * destroyed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_GROUP, MODE_PRIVATE);
		if ( prefs != null && prefs.contains(KEY_STATUS) ) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_GROUP, MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, status.name());
				// commit writes synchronously and returns only after the value is stored, so the
				// status is settled before the worker moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the loaded playlist, or null with the reason left in status; a cancelled or failed
	 * load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if ( loader != null ) {
			try {
				// Taken before load(), so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( !(loader.isCancelled() || loader.hasFailed()) ) {
					final long playlistAge = now - loader.timestamp;
					// Example with the 24-hour default: a file stamped 30 hours earlier has age
					// 108,000,000 ms, above 86,400,000, so it is STALE. A timestamp in the future
					// gives a negative age and is also stale.
					if ( maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis) ) {
						// Cached playlist is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The broadcast carries the status field as it is when called, so callers set the error status
	 * before calling; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
