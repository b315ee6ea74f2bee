/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-process listeners through LocalBroadcastManager. Each job
 * records its progress through setStatus, which keeps the PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query helpers can read it from any Context. A
 * successful load or expand stores its result in the static currentPlaylist before broadcasting,
 * and later EXPAND and SAVE intents work on that shared playlist, so a load has to succeed first.
 * CANCEL intents are handled in onStartCommand on the main thread, which flags this instance and
 * cancels the active loader and expander that the worker thread checks.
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

public class Radio81501_PlaylistManager extends IntentService {
	/**
	 * Serves both as the SharedPreferences file name and as the prefix of every action and
	 * broadcast name below.
	 */
	private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio81501.PlaylistManager";
	private static final String ACTION_PREFIX = PREFS_NAME + ".";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; the broadcast helpers write it on the
	 * worker thread, and other components read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The worker thread replaces loader and expander, and the main thread reads or cancels them in
	 * onStartCommand and onDestroy, so these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so once it is set, every later LOAD on this
	 * instance reports CANCELLED_LOADING and every later EXPAND stops before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio81501_PlaylistManager() {
		super("Radio81501_PlaylistManager");
	}
	
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                              86400000L);
				// An empty or missing filename fails at once; the error broadcast carries the
				// ERROR_LOADING status and no filename extra when the filename is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load wins even when a
					// playlist was returned; by then loadPlaylist may already have set FRESH and
					// notified AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// playlist not loaded
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist that an earlier load or expand stored, not on
				// anything carried in the intent.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// A missing resource id extra defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException on the worker thread.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null filename still follows the extra;
				// in that case savePlaylist then records ERROR_SAVING and broadcasts an error.
				final boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist newPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					newPlaylist = null;
					return;
				} else {
					newPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
					                             descriptionsResId, typesResId);
				}
				// Only the expander's own cancel is checked here; the cancelled flag was already
				// handled before expanding.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while
					// listeners and currentPlaylist get the expanded copy.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						broadcastPlaylistExpanded(newPlaylist);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds, so a SAVE intent sent before any
				// successful load ends in ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader has failed
     * or cancelled after open. The status field records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist retVal = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) { return null; }
    	try {
    		// The time is taken before loading, so time spent reading the file does not add to the
    		// measured age.
    		long now = System.currentTimeMillis();
    		loader.load(this, filename);
    		if (!loader.hasFailed() && !loader.isCancelled()) {
    			long age = now - loader.timestamp;
        		// A maxAgeMillis of zero or less turns the age check off. With the one-day
        		// default, a timestamp 25 hours old gives an age of 90,000,000 ms, which is over
        		// 86,400,000 and counts as STALE; a timestamp in the future gives a negative age
        		// and is also STALE.
        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { 
        			setStatus(PlaylistStatus.STALE);
        			return retVal;
        		}
        		retVal = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(retVal);
    		} else if (loader.hasFailed()) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return retVal;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// The saving loader is stored in the shared field, so a CANCEL or onDestroy that arrives
    	// during the save sees this loader.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) { return; }
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
    		                        int descriptionsResId, int typesResId) {
    	if (playlist == null) { return null; }
		final Resources resources = getResources();
		if (resources == null) { return null; }
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (expander == null) { return null; }
		// All four arrays come from resources that the caller names; expand receives them as they
		// are, with no check that their lengths match.
		final String[] files = resources.getStringArray(filesResId);
		final String[] titles = resources.getStringArray(titlesResId);
		final String[] descriptions = resources.getStringArray(descriptionsResId);
		final String[] types = resources.getStringArray(typesResId);
		final Playlist.PlaylistExpander current = expander;
		current.description = playlist.description;
		current.author = playlist.author;
		current.imageUrl = playlist.imageUrl;
		current.category = playlist.category;
		// The copied metadata keeps the expanded playlist's description, author, image and
		// category the same as the source playlist's.
		return current.expand(files, titles, descriptions, types).build();
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs == null) {
    		return;
    	}
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor == null) { return; }
		editor.putString(key, status.name());
		// commit writes synchronously on the worker thread, so the stored status is on disk before
		// the following broadcast is sent.
		editor.commit();
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) { return; }
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stores the playlist before sending, so a receiver that calls getCurrentPlaylist sees the
		// playlist just loaded.
		Radio81501_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) { return; }
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Radio81501_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
    
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs == null || !prefs.contains(KEY_STATUS)) {
    		return retVal;
    	}
    	String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    	// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    	// constant.
    	retVal = PlaylistStatus.valueOf(statusName);
    	return retVal;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81501_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns off the staleness check in loadPlaylist, so a file of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(Radio81501_PlaylistManager.this);
    }

	@Override public void onDestroy() {
		// Unless a save is recorded as running, a loader that is still loading or saving is marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))  {
			expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job
		// currently running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued as well; onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

}
