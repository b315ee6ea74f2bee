/*
 * An IntentService that, on its worker thread, loads a stored playlist, expands the current
 * playlist from string-array resources, or saves it, and reports each outcome as a local
 * broadcast. The current playlist sits in a static field. Load and expand set it, and expand and
 * save read it, so expand needs a playlist already set by a load, an earlier expand or
 * setCurrentPlaylist. Every step records a PlaylistStatus both in a field and in shared
 * preferences, which the static helpers such as getStatus read. Cancel requests are caught in
 * onStartCommand on the main thread, which flags and cancels the active loader or expander that
 * the worker checks after its step.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, saves and broadcasts playlists.
 * 
 * As an {@link IntentService}, this runs in a separate thread.
 */
public class Radio77138_PlaylistManager extends IntentService 
{
	// Constants
	
	private static final String ACTION_LOAD_PLAYLIST = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.action.LOAD";
    /**
     * Actions dispatched by onHandleIntent; the cancel action is also intercepted in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.action.CANCEL";
    
    // Name of 'playlist loaded' broadcast action.
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    // Name of 'playlist expanded' broadcast action.
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    // Name of 'playlist saved' broadcast action.
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Sent when a load ends without a playlist and without being cancelled; its status extra then
     * names the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    // Name of 'error' broadcast action.
    static final String BROADCAST_ACTION_ERROR = "com.gardario.Music70s.radio.Radio77138.PlaylistManager.broadcast.ERROR";
    
    // Filename - published and/or used by this service
    private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    
    // Resource IDs of playlist files, titles, etc. - used by this service
    private static final String EXTRA_FILE_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These extras are read as ints and passed to Resources.getStringArray, and the four arrays go
     * to the expander in the order files, titles, descriptions, track types.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";  
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
    
    // Whether the expanded playlist is to be saved afterwards.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Stored playlist's maximum age in milliseconds.
    // A stored playlist older than this is treated as stale and not loaded.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries PlaylistStatus.name() of the status field at broadcast time.
     */
    private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    /**
     * Carries the id of the loaded or expanded playlist, or of the current playlist when an expand
     * fails.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Assigned in onCreate; every broadcast helper relies on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
	
    /**
     * Static, so it outlives one service instance and is reachable from the static accessors;
     * replaced on each successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * The shown code never sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created per expand and kept afterwards, so the cancel check after a later load also consults
     * it.
     */
    private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Mirrored into shared preferences by setStatus; broadcasts read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public static String getPrefsName()
    {
    	return "com.gardario.Music70s.radio.Radio77138.PlaylistManager.";
    }

    public Radio77138_PlaylistManager() 
    {
        // The name is used by IntentService for its worker thread.
        super("Radio77138_PlaylistManager");
    }
    
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent targets this service explicitly. A max age of 0 turns off the staleness check
        // in loadPlaylist, so the one-day default applies only to intents that lack this extra.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio77138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

	static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;	
	}
	
	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so an expand queued
	 * after a load sees the playlist that load set.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist playlist = null;
		Intent broadcastIntent;
		Resources resources;
		String action = null;
		
        if (intent != null) 
        {
            action = intent.getAction();
            
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Validate the filename
				if (filename == null || "".equals(filename)) 
				{
					// Null and empty names both fail here; broadcastError omits a null filename,
					// but an empty one is still sent as an extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after the load returns. Because builder is left over from any earlier
				// expand, a cancelled expander also makes this load report CANCELLED_LOADING.
				if (this.cancelled
					|| ((this.loader != null) && (this.loader.isCancelled()))
					|| ((this.builder != null) && (this.builder.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// No cancel, so loadPlaylist has already set the status that this broadcast
					// carries.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio77138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				else if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio77138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers that call getCurrentPlaylist see the
					// new playlist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;
				
				// Missing extras default to 0 and are still passed to getStringArray.
				final int fileResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename does not, because
				// "".equals(null) is false, so savePlaylist then rejects it and broadcasts an
				// error.
				final boolean save = ("".equals(filename)
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Only the service-wide flag is checked before building; a cancel arriving during
				// expand is caught by builder.isCancelled below.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else {
					resources = this.getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (builder != null) {
							// Carry the loaded playlist's properties over to the expanded one.
							builder.creator = loadedPlaylist.creator;
							builder.description = loadedPlaylist.description;
							builder.info = loadedPlaylist.info;
							builder.image = loadedPlaylist.image;
							playlist = builder.expand(
							  resources.getStringArray(fileResId)    // files
							, resources.getStringArray(titlesResId)  // titles
							, resources.getStringArray(descriptionsResId) // descriptions
							, resources.getStringArray(trackTypesResId))  // track types
							    .build();  // Build the playlist.
						}
					}
				}				
				
				// Cancellation takes precedence over a null result, so a cancelled expand always
				// reports CANCELLED_EXPANDING.
				if (builder != null && builder.isCancelled()) {
					// Expanding was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist == null) {
					// Expanding failed for some other reason.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else { // playlist != null; expanding succeeded.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the playlist as it was before expansion, not the
					// expanded result.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio77138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on the expanded playlist is current, so a later save action
						// writes the expanded version.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs only after the expanded broadcast, so receivers hear of the
					// expansion before any saved or error broadcast.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// May be null; savePlaylist then sets ERROR_SAVING and broadcasts an error.
				playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) 
			{	
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and its timestamp
	 * is within maxAgeMillisecs; otherwise returns null with the reason left in status. A loader
	 * cancelled without failing sets no status here, and the caller detects it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		PlaylistStatus errStatus = null;
		long loadTimeMillisecs = 0;
		long age = 0;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				this.loader.load(Radio77138_PlaylistManager.this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					loadTimeMillisecs = this.loader.timestamp;
					age = now - loadTimeMillisecs;
					// With max 86400000 and a timestamp 90000000 ms before now, age is 90000000 >
					// max, giving STALE. A negative age means the timestamp is later than now and
					// is stale too. A max of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = this.loader.createPlaylist(Radio77138_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (this.loader.hasFailed()) {
					errStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e) {
				errStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errStatus != null) {
				setStatus(errStatus);
			}
		}
		return result;
	}
	
	/**
	 * Replaces loader with one wrapping the playlist. A null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
					try {
						this.loader.save(Radio77138_PlaylistManager.this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						// Returns early so the error tail below runs only on failure.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads from preferences, so callers in other components get the last recorded status even
	 * when this service is not running. valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.gardario.Music70s.radio.Radio77138.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The field feeds broadcasts and the preference feeds getStatus; both are updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}
	
	/**
	 * Saves (putting into shared prefs) a string representation of a {@link PlaylistStatus}.
	 * @param name Name of the pref.
	 * @param status The status converted to a string using {@link PlaylistStatus#name()} before being saved. 
	 */
	private void putStatusPref(String name, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.gardario.Music70s.radio.Radio77138.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio77138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}  
	
	/**
	 * A null filename or id is omitted rather than sent as a null extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio77138_PlaylistManager.BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio77138_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading, and in isSaving it counts as saving, because an expand
		// may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; otherwise an active load or save is
		// marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job already
        // running on the worker. The cancel intent is still queued by the super call and is a
        // no-op in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();

            if (Radio77138_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {
    			this.cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (this.builder != null) {
    				this.builder.cancel();
    			}
    			stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}
}
