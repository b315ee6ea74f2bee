/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent picks a branch by action: LOAD reads a file through
 * PlaylistLoader, EXPAND rebuilds the current playlist from four string-array resources through
 * PlaylistExpander, and SAVE writes the current playlist to a file. Each step's PlaylistStatus is
 * kept in a field and also committed to private shared preferences, so the static helpers can read
 * it without a service instance. The current playlist sits in a static field shared across service
 * instances. Cancel requests are handled in onStartCommand on the main thread, so they can reach a
 * job already running on the worker.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252479_PlaylistManager extends IntentService {

	/* PUBLIC CONSTANTS */
	
	// The action requests
	public static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.action.SAVE";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.gardario.Music70s.radio.Radio252479.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The four resource-id extras name string arrays read by EXPAND. A missing extra defaults to
	 * 0, so callers must supply all four.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	
	// Data keys
	public static final String DATA_STATUS = "STATUS";
	
	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio252479.PlaylistManager";
	
	/**
	 * Returns the shared prefix of every ACTION_ and BROADCAST_ constant. The EXTRA_ keys lack the
	 * Radio252479 segment and do not share it.
	 */
	public static String actionPrefix() {
		return "com.gardario.Music70s.radio.Radio252479.PlaylistManager.";
	}

	/* PRIVATE FIELDS */
	private static Playlist currentPlaylist;
	
	// Loader and expander
	private volatile PlaylistLoader loader;
	/**
	 * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	
	// Status of playlist as reported to caller
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Gets set to true when a cancel request arrives
	private volatile boolean cancelled;
	
	// Broadcaster
	private LocalBroadcastManager broadcaster;

	/* PRIVATE METHODS */
	
	private void setStatus(PlaylistStatus status) {
		// The field supplies EXTRA_STATUS to later broadcasts, and the stored copy serves
		// readStatus.
		this.status = status;
		putStatus(DATA_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences data = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (data != null) {
			SharedPreferences.Editor editor = data.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call right after sees the new
				// name.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when loading succeeds and passes the age check; otherwise it
	 * returns null and leaves the reason in status. The time is taken before load and compared
	 * with the loader's timestamp. For example, with maxAge 86,400,000 and a timestamp 90,000,000
	 * ms older than now, the result is STALE. A negative difference also counts as stale. A maxAge
	 * of 0 or less skips the check. On cancellation no status is set, so LOADING remains.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMilliSecs) {
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load (this, path);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long timeSinceLoad = now - this.loader.timestamp;
					if (maxAgeMilliSecs > 0 && (timeSinceLoad < 0 || timeSinceLoad > maxAgeMilliSecs))
						newStatus = PlaylistStatus.STALE;
					else {
						playlist = this.loader.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);
					}
				}
				else if (!this.loader.isCancelled())
					newStatus = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass and would otherwise be unreachable.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		// newStatus stays null on success or cancel, so FRESH or LOADING is kept.
		if (newStatus != null)
			setStatus (newStatus);
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to the ERROR_SAVING tail. A
	 * successful save returns early so that tail is skipped. this.loader is replaced, so a cancel
	 * arriving now acts on the saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus (PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader (playlist);
			if (this.loader != null) {
				try {
					this.loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					broadcastPlaylistSaved (filename);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// setStatus must run before broadcastError, because the broadcast copies the status field
		// into EXTRA_STATUS.
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast (intent);
	}

	/**
	 * Sends the current status, plus the filename and playlist id only when they are non-null.
	 * Receivers must therefore tolerate missing extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent failure = new Intent();
		failure.setAction(BROADCAST_PLAYLIST_ERROR);
		failure.addCategory (Intent.CATEGORY_DEFAULT);
		failure.putExtra (EXTRA_STATUS, status.name());
		if (filename != null)
			failure.putExtra (EXTRA_FILENAME, filename);
		if (playlistId != null)
			failure.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast (failure);
	}

	/* PACKAGE STATIC METHODS */
	
	static Intent createLoadIntent (Context context, String filename) {
		// An explicit component intent. A max age of 0 disables the staleness check in
		// loadPlaylist, so a file loaded this way is never reported STALE.
		Intent intent = new Intent (ACTION_LOAD, null, context, Radio252479_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet, for example before the first request.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences data = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (data != null && data.contains(DATA_STATUS))
			ret = PlaylistStatus.valueOf (data.getString(DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read the persisted status, not the instance field, so any context can query
	 * them while the service is stopped or busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus (context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* MEMBER METHODS */
	
	public Radio252479_PlaylistManager() {
		super("Radio252479_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this LocalBroadcastManager and stays within the app
		// process.
		this.broadcaster = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A cancel request sets the flag and marks the loader and expander cancelled before the
		// intent is queued. The queued CANCEL intent is then ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals (intent.getAction ())) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	public void onDestroy () {
		// A save in progress is not cancelled while the status is SAVING. Any other active load or
		// save, and any pending or running expansion, is cancelled.
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		Playlist playlist;
		Intent success;
		Intent failure;
		String filename;
		// Default max age of 86,400,000 ms (24 hours), used when a LOAD intent lacks
		// EXTRA_MAX_AGE_MILLISECS.
		long maxAgeDefaultMilliSecs = 24 * 60 * 60 * 1000;
		long maxAgeMilliSecs;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals (action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus (PlaylistStatus.LOADING);
				filename = intent.getStringExtra (EXTRA_FILENAME);
				maxAgeMilliSecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, maxAgeDefaultMilliSecs);
				if (filename == null || "".equals(filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else {
					playlist = loadPlaylist (filename, maxAgeMilliSecs);
					// Cancellation through the flag, the loader or the expander takes precedence
					// over any playlist returned.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							success = new Intent();
							success.setAction(BROADCAST_PLAYLIST_LOADED);
							success.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load. Later EXPAND
							// and SAVE requests act on it.
							currentPlaylist = playlist;
							success.putExtra(EXTRA_FILENAME, filename);
							success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(success);
						}
					}
					else {
						// Reached for a null playlist without cancellation. EXTRA_STATUS then
						// holds STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						failure = new Intent();
						failure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failure.addCategory(Intent.CATEGORY_DEFAULT);
						failure.putExtra(EXTRA_STATUS, status.name());
						failure.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast (failure);
					}
				}
			}
			else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				playlist = null;
				// EXPAND needs a playlist from an earlier load or from setCurrentPlaylist; without
				// one it reports ERROR_EXPANDING with no id.
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					final String id = playlistToExpand.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test when
					// the extra is true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (this.cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and name, and the metadata fields are
							// copied over, so the expanded playlist keeps the original identity.
							this.expander = new PlaylistExpander (playlistToExpand.id, playlistToExpand.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlistToExpand.description;
								this.expander.author = playlistToExpand.author;
								this.expander.genre = playlistToExpand.genre;
								this.expander.category = playlistToExpand.category;
								// The four arrays are passed in files, titles, descriptions,
								// track-types order.
								playlist = this.expander.expand (files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during expand wins over any playlist it built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, id);
					}
					else if (playlist != null) {
						setStatus (PlaylistStatus.EXPANDED);
	    	    		// AudioService receives the playlist as it was before expansion.
	    	    		// currentPlaylist is replaced with the expanded one only below.
	    	    		AudioService.onPlaylistExpanded (playlistToExpand);
						if (playlist != null) {
							success = new Intent();
							success.setAction(BROADCAST_PLAYLIST_EXPANDED);
							success.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// EXPANDED is broadcast before any save, so listeners see it first and
							// then SAVED or ERROR. Meanwhile the status moves on to SAVING and
							// then to SAVED or ERROR_SAVING.
							broadcaster.sendBroadcast(success);
							if (saveAfterExpanding)
								savePlaylist (playlist, filenameToSave);
						}
					}
					else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals (action)) {
				// SAVING is stored even when the inputs turn out invalid, so onDestroy leaves the
				// loader alone for the duration of the request.
				setStatus (PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				filename = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (playlist, filename);
			}
			else if (ACTION_CANCEL.equals (action)) {
				// The cancelling is done in onStartCommand
			}
		}
	}

}
