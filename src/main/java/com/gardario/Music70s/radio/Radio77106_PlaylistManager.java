/*
 * Runs playlist work (load, expand, save, cancel) as queued requests on an IntentService worker
 * thread and reports each outcome as a local broadcast. Load reads a schedule file, can reject it
 * as stale and hands the result to AudioService. Expand builds a larger playlist from the stored
 * one plus four string-array resources, and can then save it. The resulting playlist is kept in a
 * static field, which expand and save later read. Every step records a PlaylistStatus both in
 * memory and in SharedPreferences, so the static query methods can report progress without a
 * service instance. A cancel request is acted on in onStartCommand, on the main thread, through
 * volatile fields that the worker thread checks.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each start request and hands them one at a time to onHandleIntent on its
 * worker thread. onStartCommand sees each request first on the main thread, which is why
 * cancellation is handled there.
 */
public class Radio77106_PlaylistManager extends IntentService {
	/**
	 * IntentService uses the name passed to super to name its worker thread.
	 */
	public Radio77106_PlaylistManager() {
		super("Radio77106_PlaylistManager");
	}


	/**
     * The playlist that was loaded and which is currently expanding, expanded or
     * saving.
     */
    private static Playlist currentPlaylist;
    


	/** used to load/save preference settings about current playlist status */
	private static final String prefsName = "com.gardario.Music70s.radio.Radio77106.PlaylistManager";
	
	
	/**
	 * All action and broadcast strings below extend this prefix, and getActionPrefix exposes it so
	 * receivers can build matching filters.
	 */
	private static final String action_prefix = 
			"com.gardario.Music70s.radio.Radio77106" + ".PlaylistManager.";
	/**
	 * onHandleIntent and onStartCommand match these action strings with equals, so the exact text
	 * must not change independently of senders.
	 */
	private static final String action_load = action_prefix + "action.LOAD";
	private static final String action_expand = 
		action_prefix + "action.EXPAND";
	private static final String action_save = 
		action_prefix + "action.SAVE";
	private static final String action_cancel = 
		action_prefix + "action.CANCEL";
	
	/** <code>BroadcastListener</code> action to indicate successful completion of loading the playlist */
	static final String broadcast_playlist_loaded = 
		action_prefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finished without being cancelled but produced no playlist, for example a
	 * stale, missing or unreadable file. The status extra tells these cases apart.
	 */
	private static final String broadcast_playlist_not_loaded = 
		action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** broadcast action used by most playlist operations when an error occurs loading, expanding or saving the playlist; provides details on {@link #extra_status} */
	private static final String broadcast_error = 
		action_prefix + "broadcast.ERROR";
	
	
	/** <code>BroadcastListener</code> action to indicate successful completion of expanding the playlist */
	static final String broadcast_playlist_expanded = 
		action_prefix + "broadcast.PLAYLIST_EXPANDED";
	
	/** <code>BroadcastListener</code> action to indicate successful completion of saving the playlist */
	static final String broadcast_playlist_saved = 
		action_prefix + "broadcast.PLAYLIST_SAVED";

	
	/** the extras use a prefix without the "Radio77106" part */
	private static final String extra_prefix = 
			"com.gardario.Music70s.radio" + ".PlaylistManager.";
	/**
	 * The filename key is used both on incoming request intents and on outgoing broadcasts.
	 */
	private static final String extra_filename = extra_prefix + "extra.FILENAME";
	/**
	 * Read with getLongExtra. When the extra is absent, the load path uses one day (86,400,000
	 * ms).
	 */
	private static final String extra_max_age_millisecs = 
		extra_prefix + "extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four string arrays read during expansion. A missing extra reads as 0.
	 */
	private static final String extra_files_res_id = 
		extra_prefix + "extra.FILES_RES_ID";
	private static final String extra_playlist_id = 
		extra_prefix + "extra.PLAYLIST_ID";
	private static final String extra_titles_res_id = 
		extra_prefix + "extra.TITLES_RES_ID";
	private static final String extra_descriptions_res_id = 
		extra_prefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String extra_track_types_res_id = 
		extra_prefix + "extra.TRACK_TYPES_RES_ID";
	private static final String extra_save_after_expanding = 
		extra_prefix + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() so receivers can rebuild the enum with valueOf.
	 */
	static final String extra_status = extra_prefix + "extra.STATUS";
	
	
	/**
	 * Builds an <code>Intent</code> for telling the
	 * <code>Radio77106_PlaylistManager</code> to load the playlist.
	 * 
	 * @param packageContext A <code>Context</code> of the application package implementing this class, from which the class will be retrieved.
	 * @param filename The name of the playlist's schedule file
	 * @return An <code>Intent</code> for loading the playlist.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		// The explicit class makes delivery go to this service, not to any component matching the
		// action.
		Intent intent = new Intent(action_load, null, packageContext,
				Radio77106_PlaylistManager.class);
		intent.putExtra(extra_filename, filename);
		// A value of 0 switches off the staleness check in loadPlaylist. The one-day default
		// applies only to intents that omit this extra.
		intent.putExtra(extra_max_age_millisecs, 0L);
		return intent;
	}

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable or
     * cancelled, and records a matching status. It does not set currentPlaylist; onHandleIntent
     * does that after checking for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;

    	PlaylistStatus errorStatus = null;
		playlistFile = new Playlist.PlaylistLoader();
		if ( playlistFile != null ) {
			try {
		        // The time is taken before load, so the time spent reading the file is not counted
		        // in the age.
		        long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
		        if ( !playlistFile.isCancelled()
						&& !playlistFile.hasFailed() ) {
					// Example: timestamp 1,000 and now 90,000,000 give an age of 89,999,000. That
					// exceeds a maxAge of 86,400,000, so the result is STALE. A negative age,
					// meaning a timestamp in the future, is also treated as stale.
					long age = currentTime - playlistFile.timestamp;
					// don't bother checking for staleness if "maxAgeMillisecs" is <= zero
					if ( maxAgeMillisecs > 0 
							&& (age < 0 || age > maxAgeMillisecs) ) {
						// don't return a stale playlist
				        setStatus(PlaylistStatus.STALE);
						// Returns null with STALE recorded. The caller then broadcasts not-loaded
						// carrying that status.
						return playlist;
					}
					playlist = playlistFile.createPlaylist(this);
			        setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if ( playlistFile.hasFailed() ) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}

		if ( errorStatus != null ) {
			setStatus(errorStatus);
		}
		return playlist;
    }


	/**
	 * Static, so activities can query progress from any ContextWrapper. An absent key yields
	 * UNKNOWN. valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings = 
        		contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ( settings != null ) {
    	    if( settings.contains("STATUS") ) {
    			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    	    }
        }
        return status;
	}


	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. volatile makes
	 * the write visible across the threads.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory mirror of the persisted status. broadcastError reads it, so setStatus must run
	 * before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Set in onCreate. Broadcasts through it stay inside the application process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by loading and saving. Keeping it in a field lets onStartCommand and onDestroy mark
	 * it CANCELLED while it works.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Kept in a field for the same reason: so cancellation can reach an expansion already running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast, as does an IOException. Only a completed save sets SAVED and sends the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean success = (playlist != null) && (filename != null)
				&& !"".equals(filename);
		if ( success ) { 
        	setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist so the same loader type that reads files can write one.
            playlistFile = new Playlist.PlaylistLoader(playlist);
			if ( playlistFile != null ) {
	        	try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
	        	} catch (IOException ioe) {
	            	ioe.printStackTrace();
	            	success = false;
	        	}
			} else {
				return;
			}
        }
        if ( !success ) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


	/**
	 * Every status change goes through here so that memory and preferences agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPreference("STATUS", status);
	}


	/**
	 * The filename lets a receiver tell which save finished.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_playlist_saved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_filename, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	/**
	 * commit writes synchronously, so the new status is readable by readStatus as soon as this
	 * returns.
	 */
	private void writeStatusPreference(String prefKey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if ( settings != null ) {
	        SharedPreferences.Editor editor = settings.edit();
	        if ( editor != null ) {
		        // Save current playlist status
		        editor.putString(prefKey, status.name());
		        editor.commit();
	        }
        }
	}


	/**
	 * The status extra comes from the field, and each caller sets it just before calling. Filename
	 * and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_error);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_status, status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra(extra_filename, filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(extra_playlist_id, playlistId); 
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * These checks read the persisted status, not the in-memory field, so they report the last
	 * status written even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (
				readStatus(contextWrapper) == PlaylistStatus.EXPANDING
			); 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (
				status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (
				status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING
		);
	}


	public static String getActionPrefix() {
		return action_prefix;
	}

	
	
	/**
	 * Lets other code supply the playlist that the EXPAND and SAVE actions operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the manager exists before the first
		// broadcast.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

		
	/**
	 * Runs after stopSelf or once the queue is empty. A loader is marked cancelled only if the
	 * status is not SAVING, so a save in progress can complete. A pending or running expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// clean up playlist expander/loader, if they exist
		if ( status != PlaylistStatus.SAVING ) { // saving is not cancelled here
	        if ( playlistFile != null 
                    && (playlistFile.isLoading() || playlistFile.isSaving()) )
			{	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
		}
		if ( playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning()) ) 
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (action_load.equals(action)) {
			// LOADING is recorded before the filename is validated, so isLoadingOrExpanding
			// reports true from the start.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(extra_filename);
			/* default max age (from when loaded) should be the number of millisecs
			in one day */
			long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, DateUtils.DAY_IN_MILLIS);

			// A null or empty filename fails immediately with ERROR_LOADING, without touching the
			// file system.
			if ( (filename == null) || "".equals(filename) ) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// the operation may have been cancelled
				boolean success =
						! cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled());
				
				if ( success ) {
					if (playlist != null) {
						// currentPlaylist is assigned before sendBroadcast, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						Intent broadcastIntent = new Intent();
						// broadcast result to listeners
						broadcastIntent.setAction(broadcast_playlist_loaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// remember the loaded playlist
						currentPlaylist = playlist;
						broadcastIntent.putExtra(extra_filename, filename);
						broadcastIntent.putExtra(extra_playlist_id, playlist.id); 
						this.broadcastManager.sendBroadcast(broadcastIntent);
			        } else {
						// The status extra carries whatever loadPlaylist recorded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcast_playlist_not_loaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(extra_status, status.name());
						broadcastIntent.putExtra(extra_filename, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
			        }
				} else {
			        setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
				}
			}
		} else if (action_expand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			
			// A local copy fixes which playlist is expanded even if setCurrentPlaylist is called
			// meanwhile. Its id is kept for error broadcasts.
			final Playlist currentPlaylist = Radio77106_PlaylistManager.currentPlaylist;

			if ( currentPlaylist != null ) {
            	String savedPlaylistId = currentPlaylist.id;
				// Each of these ids is passed to getStringArray below, so callers must supply all
				// four.
				int files_res_id = intent.getIntExtra(extra_files_res_id, 0);
				int titles_res_id = intent.getIntExtra(extra_titles_res_id, 0);
				int descriptions_res_id = 
					intent.getIntExtra(extra_descriptions_res_id, 0);
				int track_types_res_id = 
					intent.getIntExtra(extra_track_types_res_id, 0);
				String filename = intent.getStringExtra(extra_filename);
				// Saving after expansion requires both the flag and a filename other than the
				// empty string.
				boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(extra_save_after_expanding, false);
				// The cancelled flag is checked only once, here. A cancel arriving later reaches
				// the running expander through cancel().
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, currentPlaylist.id);
		        	return;
				} else {
					if ( currentPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
				    		// Stored in the field before expanding so onStartCommand and onDestroy
				    		// can cancel it mid-run. It inherits id, name and metadata from the
				    		// source playlist.
				    		this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
				    		if ( playlistExpander != null ) {
								String[] files = 
										res.getStringArray(files_res_id);
								String[] titles =
										res.getStringArray(titles_res_id
										);
								String[] descriptions =
										res.getStringArray(descriptions_res_id
										);
								String[] track_types =
										res.getStringArray(track_types_res_id
										);
				        		playlistExpander.description = currentPlaylist.description;
				        		playlistExpander.author = currentPlaylist.author;
				        		playlistExpander.genre = currentPlaylist.genre;
				        		playlistExpander.category = currentPlaylist.category;
								playlist = 
										playlistExpander.expand(files, titles,
												descriptions, track_types
												).build();
				    		}
						}
					}
				}

				// the operation may have been cancelled
				boolean success =
						(playlistExpander == null || !playlistExpander.isCancelled());
				
				if ( success ) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the local copy captured at the start, before the
						// static field is replaced by the expanded playlist below.
						AudioService.onPlaylistExpanded(currentPlaylist);

						Intent broadcastIntent = new Intent();
						// broadcast result to listeners
						broadcastIntent.setAction(broadcast_playlist_expanded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// remember the expanded playlist
						Radio77106_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(extra_playlist_id, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

				        // The save runs after the expanded broadcast on the same worker, so the
				        // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				        if ( saveAfterExpanding ) {
							savePlaylist(playlist, filename);						
						}
			        } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, savedPlaylistId);
			        }
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, savedPlaylistId);
				}
			} else {
				// With no stored playlist there is nothing to expand, so the error carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
			}
		} else if (action_save.equals(action)) {
			// Saves whatever is in currentPlaylist. A null playlist ends as ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(extra_filename);

			savePlaylist(playlist, filename);
		} else if (action_cancel.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}
	
	
	/**
	 * Runs on the main thread as soon as a request arrives, even while the worker is busy, so a
	 * cancel can interrupt current work. The cancel intent is still passed to super, queued, and
	 * later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// need to determine whether there is a cancel message
		if (intent != null) {

			String action = intent.getAction();
			if (action_cancel.equals(action)) {
				// The flag is set first so a load or expansion that has not yet checked it will
				// see the cancellation.
				this.cancelled = true;
				
				// clean up playlist expander/loader, if they exist
		        if ( playlistFile != null )
				{	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
				if ( playlistExpander != null ) 
				{
					playlistExpander.cancel();
				}
				// Stops the service, which leads to onDestroy and its own cancellation of the
				// loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
