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
 * Handles load, expand, save and cancel intents. IntentService runs onHandleIntent for one intent
 * at a time on its worker thread, while onCreate, onStartCommand and onDestroy run on the main
 * thread, which is why the shared fields are volatile. Status is kept both in a field and in
 * shared preferences, so other components can read it through getStatus.
 */
public class Radio81507_PlaylistManager extends IntentService {

	/** All intents sent to this this service must have actions beginning with the prefix
	 * returned by a call to getActionPrefix()
	 */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Like ACTION_LOAD above, these call getActionPrefix(), which only returns a literal, so the
     * order of these static initializers doesn't matter.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys don't use getActionPrefix(). Their prefix lacks Radio81507, so senders must use
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of the shared preferences file holding the status */
    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio81507.PlaylistManager";

    /** Key of the preference containing the playlist loading status (see the PlaylistStatus enum) */
    private static final String STATUS_PREF = "STATUS";
    
    /** Current status of loading/expanding/saving the playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Loads a playlist from a file */
    private volatile Playlist.PlaylistLoader loader;
    
    /** Expands the shared playlist with tracks from resource arrays */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread. It is never
     * reset, so every later load or expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/** Currently loaded or expanded playlist */
	private static Playlist sharedPlaylist;
    
	/**
     * Creates a new intent that can be used directly or indirectly to try to load a playlist.
     * Playlist age isn't checked.
     * 
     * @param ctxt Context
     * @param filename path of the playlist file
     * @return the new intent
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
	    // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra
	    // gets the one-day default instead.
	    Intent i = new Intent(ACTION_LOAD, null, ctxt, Radio81507_PlaylistManager.class);
	    i.putExtra(EXTRA_FILENAME, filename);
	    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// create a new loader to read the playlist
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return null;
		}
		
		Playlist loadedPlaylist = null;
		try {
			// Taken before reading, so the time spent loading doesn't add to the playlist's age.
			long now = System.currentTimeMillis();
			// read the playlist file
			loader.load(this, filename);
			// A cancelled loader leaves the result null and the status at LOADING, and
			// onHandleIntent reports the cancellation. A loader that fails without throwing takes
			// the same null path with the status unchanged.
			if (loader.isCancelled()) {
				// loader has been told to stop
			} else if(!loader.hasFailed()) {
				// playlist has been read successfully - now check its age, if required
				long ageMillis = now - loader.timestamp;
				// Applies only when maxAgeMillis > 0. A timestamp in the future, giving a negative
				// age, also counts as stale. For example, with maxAgeMillis 86400000 and a file
				// stamped 25 hours ago, ageMillis is 90000000, so the status is STALE.
				if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// load the playlist
				loadedPlaylist = loader.createPlaylist(this);
				// loaded successfully - the activities are told about it in onHandleIntent
				setStatus(PlaylistStatus.FRESH);

				// let the audio service know about the new playlist
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		} catch (FileNotFoundException fnfe) {
			// Must stay ahead of the IOException catch, because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Non-null only when the file was read, is fresh enough, and the loader was not cancelled.
		return loadedPlaylist;
	}

	/**
	 * Gets the current status of loading/expanding/saving the playlist.
	 * 
	 * @param ctxt ContextWrapper
	 * @return The current {@link PlaylistStatus} value; <b>UNKNOWN</b> if the status is
	 * not saved to preferences yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus
			// constant. Renaming a constant therefore breaks reading a status stored under the old
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
	}
	
	/**
	 * All intents sent to this this service must have actions beginning with this prefix.
	 * @return The prefix
	 */
	public static String getActionPrefix() {
		return "com.gardario.Music70s.radio.Radio81507.PlaylistManager.";
	}
	
	/**
	 * The shared playlist is static, so it outlives service instances. The next EXPAND or SAVE
	 * intent works on it.
	 */
	static void setSharedPlaylist(Playlist value) {
		sharedPlaylist = value;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
		// and nothing is written.
		if((playlistToSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// save the playlist
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader. While the status is SAVING, onDestroy leaves this loader
		// running, but a cancel intent still stops it.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if(loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// broadcast the fact that new playlist file has been saved
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}				
	}
	
	/**
	 * The field feeds broadcastError and onDestroy, and the preference feeds getStatus in other
	 * components. Call this before broadcastError so the broadcast carries the new status.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
        putStatusPref(STATUS_PREF, value);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastSavedIntent = new Intent();
		broadcastSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastSavedIntent);
	}

	private void putStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if(editor != null) {
		        editor.putString(name, value.name());
		        // commit() writes synchronously, so the status is stored before the broadcast that
		        // follows it.
		        editor.commit();
		    }
		}
	}
	
	/**
	 * Broadcasts that loading, expanding or saving the playlist failed
	 * or was cancelled.
	 * 
	 * @param filename that failed to load or save
	 * @param playlistId playlist that failed to expand
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the status field, so callers must set the status first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
		    errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * The currently shared {@link Playlist}
	 * @return The playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Allows to check the status of {@link Radio81507_PlaylistManager} in other activities.
	 * @param ctxt Context
	 * @return true if currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Allows to check the status of {@link Radio81507_PlaylistManager} in other activities.
	 * @param ctxt Context
	 * @return true if currently saving the playlist or already loaded playlist
	 * is getting expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Allows to check the status of {@link Radio81507_PlaylistManager} in other activities.
	 * @param ctxt Context
	 * @return true if currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return getStatus(ctxt) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * IntentService needs a no-argument constructor, and the string names its worker thread.
	 */
	public Radio81507_PlaylistManager() {
		super("Radio81507_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
        // Created before any intent is handled. These broadcasts stay within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * Stops an in-progress read or download and cancels a pending or running expansion. A save in
	 * progress is left alone.
	 */
	@Override
    public void onDestroy() {
		// do not stop the loader while saving the playlist
		if(status != PlaylistStatus.SAVING) {
		    if(loader != null) {
			    if(loader.isLoading() || loader.isSaving()) {
				    // stop the loader
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
		    }
		}
		
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
    }
	
	/**
	 * Handles the loading, expanding and saving of the playlist in a background thread.
	 * 
	 *  @param intent Must be set and must have its action set to one of the ACTION_ values
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // After a load, the status ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING or
	        // CANCELLED_LOADING.
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// default maximum age is one day
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	if((filename != null) && !"".equals(filename)) {
		        	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
		    	    // The expander may be left over from an earlier expand on this instance. If it
		    	    // was cancelled, this load is reported as cancelled too.
		    	    if(cancelled || 
		    	    		((loader != null) && loader.isCancelled()) || 
		    	    		((expander != null) && expander.isCancelled())) {
		    	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	    	broadcastError(filename, null);
		    	    } else {
		                if(loadedPlaylist != null) {
		                	// tell the activities about it
		                	if(loadedPlaylist != null) {
		                    	Intent intentSent = new Intent();
		                    	intentSent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    	intentSent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	// Set before the broadcast so receivers calling getSharedPlaylist
		                    	// get this playlist.
		                    	sharedPlaylist = loadedPlaylist;
		                    	intentSent.putExtra(EXTRA_FILENAME, filename);
		                    	intentSent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		                    	broadcaster.sendBroadcast(intentSent);
		                	}
		                } else {
		                	// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
		                	// failed without throwing.
		                	Intent intentSent = new Intent();
		                    intentSent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                    intentSent.addCategory(Intent.CATEGORY_DEFAULT);
		                    intentSent.putExtra(EXTRA_STATUS, status.name());
		                    intentSent.putExtra(EXTRA_FILENAME, filename);
		                    broadcaster.sendBroadcast(intentSent);
		           	    }
		            }
	        	} else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
				}
	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expands whatever a previous load or setSharedPlaylist left. With none,
	        	// ERROR_EXPANDING is broadcast with no playlist id.
	        	Playlist playlistToExpand = sharedPlaylist;
	        	Playlist expandedPlaylist = null;
	        	String playlistId = null;
	        	if(playlistToExpand != null) {
	        		playlistId = playlistToExpand.id;
	            	// All four array ids must be sent. With the default 0, getStringArray throws
	            	// Resources.NotFoundException.
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean savePlaylistAfterExpanding = false;
	            	// An empty filename turns off saving. A missing (null) one still reads the
	            	// flag, and savePlaylist then ends with ERROR_SAVING.
	            	if(!"".equals(filename)) {
	            		savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	        		
                	// the service could have been cancelled before expanding started
	        		if(cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistToExpand.id);
		            	return;

	        		} else if(playlistToExpand != null) {
		        		Resources r = getResources();
		                if(r != null) {
		                	expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
		                	if(expander != null) {
				                String[] trackTypes = r.getStringArray(trackTypesResId);
				                String[] files = r.getStringArray(filesResId);
				                String[] titles = r.getStringArray(titlesResId);
				                String[] descriptions = r.getStringArray(descriptionsResId);
				                
				                // copy the loaded playlist's properties to the expander
				                expander.description = playlistToExpand.description;
				                expander.author = playlistToExpand.author;
				                expander.genre = playlistToExpand.genre;
				                expander.category = playlistToExpand.category;
				                // Metadata is copied before build() so the built playlist carries
				                // it.
				                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
		                }
	        		}
	        		
	            	if((expander != null) && (expander.isCancelled())) {
	            		// expansion was cancelled
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);

	            	} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);

	            		// let the audio service know about the playlist
						AudioService.onPlaylistExpanded(playlistToExpand);

	            		// broadcast the message
	                    if(expandedPlaylist != null) {
	                    	Intent intentSent = new Intent();
	                    	intentSent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	intentSent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// Replaced before the broadcast so receivers see the expanded
	                    	// playlist.
	                    	sharedPlaylist = expandedPlaylist;
	                    	intentSent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    	broadcaster.sendBroadcast(intentSent);
	                    }
	                    
	            		// save the expanded playlist
	            		if(savePlaylistAfterExpanding) {
	            			// Runs after the expanded broadcast, so the status moves from EXPANDED
	            			// to SAVING and then to SAVED or ERROR_SAVING.
	            			savePlaylist(expandedPlaylist, filename);
	            		}

	            	} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
	            	}
	        		
	        	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	        	}

	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

	        } else if (ACTION_CANCEL.equals(action))  {
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread. onHandleIntent takes intents in order and
        // would only reach it after the current load or expand finished.
        if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
        } else {
        	cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id ends the service even with intents still queued, and
            // onDestroy then runs its cleanup.
            stopSelf();
        }
        // Every intent, cancel included, is still passed on and queued. onHandleIntent does
        // nothing for cancel.
        return super.onStartCommand(intent, flags, startId);
	}
}
