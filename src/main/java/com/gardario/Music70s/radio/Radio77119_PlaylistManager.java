/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that later requests and other components read.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so the static
 * queries can check progress from any context. Outcomes go out as local broadcasts whose extras
 * carry the file name, the playlist id or the status name. A CANCEL intent is acted on in
 * onStartCommand by setting volatile flags that the worker checks after loading or expanding, and
 * onDestroy also cancels a running loader or expander. EXPAND and SAVE work on whatever playlist
 * LOAD or setCurrentPlaylist left in place, so one of these must come first.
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

public class Radio77119_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and with callers through the static getter and setter; while
     * it is null, EXPAND and SAVE end in error statuses.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set from onStartCommand on the main thread and read by the worker, hence volatile; nothing
     * here resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so a status must be set before either one is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio77119_PlaylistManager() {
       super("Radio77119_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved file of any age; without that extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.LOAD", null, context, Radio77119_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel that
     * does not throw leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	
        Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Age is measured from the moment before the read starts.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, a file stamped 90,000,000 ms ago is stale under the default
					// limit of 86,400,000 ms; a negative age means a timestamp in the future and
					// is also treated as stale.
					long ageMillisecs = nowMillisecs - loader.timestamp;
					// A maximum age of zero or less means any age is accepted.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Only a fresh, uncancelled, successful load builds a playlist, and
					// AudioService is told before the caller broadcasts it.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * Reads the status stored by putStatus and gives UNKNOWN when none has been stored yet, so any
     * component can call it without a running service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.gardario.Music70s.radio.Radio77119.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return result;
    }

    /**
     * Action and broadcast names use this prefix. Extra keys use the shorter
     * com.gardario.Music70s.radio.PlaylistManager. prefix.
     */
    static public String getPrefix() {
    	
    	return "com.gardario.Music70s.radio.Radio77119.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

    	// A missing playlist or a null or empty name fails before any file work, and the ERROR
    	// broadcast carries whatever file name was given.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		// Putting this loader in the shared field lets onStartCommand mark the save's loader
    		// cancelled.
    		loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null)
	    		return;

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
    }

    /**
     * Sets both the field and the stored copy so that in-process readers and the static queries
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
    	
    	this.status = status;
    	putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
    	
    	Intent intent = new Intent();
		intent.setAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
    	
    	SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77119.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the stored status is current by the time any
    			// broadcast that follows is sent.
    			editor.commit();
    		}
    	}
    }

    private void broadcastError(String filename, String playlistID) {
    	
    	Intent intent = new Intent();
		intent.setAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, which is how receivers tell which step
		// failed.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	
        super.onCreate();
        // Broadcasts stay inside this app; onCreate runs before any intent is handled, so the
        // manager exists when the handlers use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

    	// While status is SAVING the loader is left alone, so destroying the service does not
    	// cancel a save in progress; loads are marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.LOAD".equals(action)) {
            	
            	// LOADING is stored first so that isLoadingOrExpanding reports true while the file
            	// is read.
            	setStatus(PlaylistStatus.LOADING);

                final String filename =
                		intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 24*3600*1000 = 86,400,000 ms, when the intent has no age
                // extra.
                final long maxAgeMillisecs =
                		intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                																					  24*3600*1000);

                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                	// Cancellation wins over any result, so a playlist loaded just before CANCEL
                	// arrived is dropped and not made current.
                	if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (loadedPlaylist != null) {
                		if (loadedPlaylist != null) {
	                		Intent i = new Intent();
	            			i.setAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            			i.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The new playlist becomes current before the broadcast goes out, so
	            			// receivers that call getCurrentPlaylist see it.
	            			currentPlaylist = loadedPlaylist;
	            			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
	            			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID",
	            					   loadedPlaylist.id);
	            			localBroadcastManager.sendBroadcast(i);
                		}
                	} else {
	            		Intent i = new Intent();
	        			i.setAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			i.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
	        			// or ERROR_LOADING.
	        			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
	        			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
	        			localBroadcastManager.sendBroadcast(i);
                	}
                }

            } else if ("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.EXPAND".equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion starts from the current playlist; if none is loaded, the request ends
            	// as ERROR_EXPANDING with no id.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		String playlistID = playlist.id;
	                final int filesResID =
	                		intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResID =
	                		intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResID =
	                		intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResID =
	                		intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String saveFilename =
	                		intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
	                // A null file name still passes this test, since only the empty string is
	                // excluded; savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(saveFilename) &&
	                												intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

	                Playlist expandedPlaylist = null;
	                // A CANCEL that arrived before this intent was handled stops expansion before
	                // any resources are read.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistID);
                		return;
	                } else if (playlist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                			if (expander != null) {
    	                		// The four arrays come from resource ids in the intent extras and
    	                		// go to the expander along with the playlist's metadata.
    	                		String[] files = resources.getStringArray(filesResID);
    	                		String[] titles = resources.getStringArray(titlesResID);
    	                		String[] descriptions = resources.getStringArray(descriptionsResID);
    	                		String[] trackTypesStrings = resources.getStringArray(trackTypesResID);
    	                		expander.description = playlist.description;
    	                		expander.author = playlist.author;
    	                		expander.category = playlist.category;
    	                		expander.genre = playlist.genre;
    	                		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
                			}
                		}
                	}

                	// A cancelled expander is reported as cancelled even when expand produced a
                	// playlist.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistID);
	                } else if (expandedPlaylist == null) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistID);
	                } else {
                		setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(playlist);
	                	if (expandedPlaylist != null) {
	                		Intent i = new Intent();
	            			i.setAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			i.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The expanded playlist replaces the current one before the broadcast
	            			// and before any save.
	            			currentPlaylist = expandedPlaylist;
	            			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID",
	            					   expandedPlaylist.id);
	            			localBroadcastManager.sendBroadcast(i);
	                	}
	                	// The save goes through savePlaylist, which moves status on from EXPANDED
	                	// to SAVING and then to SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding)
	                		savePlaylist(expandedPlaylist, saveFilename);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}

            } else if ("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.SAVE".equals(action)) {

            	// For valid input SAVING is set here and again inside savePlaylist; a null current
            	// playlist or file name ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filename);

            } else if ("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.CANCEL".equals(action)) {
            	
        		// Handled in onStartCommand.
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	if (intent != null) {
    		String action = intent.getAction();
    		// Handled here and not in onHandleIntent because the worker takes intents one at a
    		// time and would reach a CANCEL only after the work it is meant to stop.
    		if ("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			// stopSelf leads to onDestroy, which cancels a loader or expander that is still
    			// pending or running.
    			stopSelf();
    		}
    	}

    	// The intent is still passed on, so a CANCEL is also queued for the worker, where
    	// onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
