/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time, choosing
 * load, expand or save by the intent action. Each step records a PlaylistStatus in the volatile
 * field and in SharedPreferences under "STATUS", so the static helpers such as isLoading can read
 * progress from any ContextWrapper. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. Loaded and expanded playlists are also kept in the static
 * currentPlaylist, which EXPAND and SAVE then read as their source. Cancel intents are handled in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the active loader
 * or expander; onDestroy cancels them too.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class Radio77141_PlaylistManager extends IntentService {
	/* Constants for this app  */
	private static final String actionPrefix = "com.gardario.Music70s.radio.Radio77141.PlaylistManager.";
	// Extras use a prefix without the "Radio77141." part.
	private static final String extraPrefix = "com.gardario.Music70s.radio.PlaylistManager.";
    /**
     * The preferences file that setStatus writes and readStatus reads, using the single key
     * "STATUS".
     */
    static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77141.PlaylistManager";
    
	/* Constants for intents
	 * 1. Constants for specifying related intent actions. 
	 */
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	
    
	/* 2. Constants for specifying intent extras.
	 */
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";	
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	/* Variable for sharing current tracklist between various activities and services within
	 * the application
	 */
	private static Playlist currentPlaylist;

	
	/* Helper objects */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	
	/**
	 * Assigned in onCreate; every broadcast method dereferences it.
	 */
	private LocalBroadcastManager broadcaster;
	

	/* Variables related to broadcast state/status  */	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and not reset anywhere in this class, so later
	 * LOAD and EXPAND requests on the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	public Radio77141_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Radio77141_PlaylistManager");
	}

    /**
     * Create and return intent to load playlist.
     *
     * @param context Context used to create the intent.
     * @param filename Name of playlist file to load.
     */
   static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
									Radio77141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist. Without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the age test
	 * passes. Otherwise it returns null, and status becomes STALE, NOT_FOUND or ERROR_LOADING, or
	 * stays LOADING when the loader failed or was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Captured before load, so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long persistedAge = now - playlistFile.timestamp;
					// A max age of 0 or less skips the test. A negative age, meaning the timestamp
					// lies after now, counts as stale. For example, maxAge 86,400,000 and a
					// timestamp 90,000,000 ms back gives age 90,000,000, which is over the limit,
					// so the status is STALE and the method returns null.
					if (maxAgeMillis > 0L
							&& (persistedAge < 0L || persistedAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (java.io.FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio77141_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first and then the preferences, so readStatus callers see each step,
	 * including after the service has stopped.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, blocking this worker thread until the value is
				// stored, so a readStatus call right after sees it.
				ed.commit();
			}
		}
	}

	/**
	 * The current status name tells the receiver which step failed, for example CANCELLED_LOADING
	 * or ERROR_SAVING. The filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio77141_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
		Radio77141_PlaylistManager.currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist replaces the shared one before receivers are
		// told.
		Radio77141_PlaylistManager.currentPlaylist = playlist;
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Init local broadcast manager
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a write in progress runs to its end.
		// Otherwise a loader that is loading or saving is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING
         && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isSaving())
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, when the extra is
				// absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a cancel wins even if a
					// playlist came back.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
					return;
				}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Needs a playlist already set by an earlier load, expand or setCurrentPlaylist.
				// With none, the request ends in ERROR_EXPANDING with no ids.
				Playlist sourcePlaylist = Radio77141_PlaylistManager.this.currentPlaylist;
				String playlistId = null;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
                final String filename;
				boolean saveAfterExpanding = false;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing extra yields id 0, for which getStringArray below throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (playlistBuilder != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									playlistBuilder.description = sourcePlaylist.description;
									playlistBuilder.author = sourcePlaylist.author;
									// genre: use value from existing playlist
									playlistBuilder.genre = sourcePlaylist.genre;
									// Propogate playlist start date.
									playlistBuilder.category = sourcePlaylist.category;
									newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
								}
							}
					}
					
                    // The expander's own cancel flag is checked before the result is used.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
				    }
					else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
					    // AudioService receives the source playlist, while the broadcast carries
					    // the new one.
					    AudioService.onPlaylistExpanded(sourcePlaylist);
    					broadcastPlaylistExpanded(newPlaylist);
    					// The save follows the expanded broadcast, so receivers see EXPANDED
    					// before SAVING and then SAVED or ERROR_SAVING.
    					if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
    					}
					}
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
					return;
				}
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio77141_PlaylistManager.this.currentPlaylist, filename); 
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running job
	 * instead of waiting behind it. super still queues the cancel intent, which onHandleIntent
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
		        cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
