/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in an instance
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read progress from any component. The loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests work on; if no playlist is held, those requests end in an
 * error status. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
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

/**
 * Background service that loads, expands and saves the playlist and reports
 * the results through local broadcasts.
 */
public class Radio102829_PlaylistManager extends IntentService
{

	// ********* BEGIN STATIC DATA MEMBERS ******************

	private static Playlist currentPlaylist;


	// ********* END STATIC DATA MEMBERS ******************



	// ********* BEGIN INSTANCE DATA MEMBERS *******************
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus. Broadcasts copy its name, while other
	 * components read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader is active, for a load or a save. It is volatile because
	 * onStartCommand and onDestroy read it on the main thread while onHandleIntent replaces it on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only while handling EXPAND; the cancel paths call cancel() on it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	// ********* END INSTANCE DATA MEMBERS ****************



	// ********* BEGIN CONSTRUCTORS ******************

	public Radio102829_PlaylistManager()
	{
		// The name given to IntentService names its worker thread.
		super("Radio102829_PlaylistManager");
	}

	// ********* END CONSTRUCTORS ******************



	// ********* BEGIN PUBLIC CLASS METHODS (used by PlaylistManager clients to build Intents) ******************

	static Intent createLoadIntent(Context context, String filename) {
        // Targets this service class explicitly, so only it receives the request.
        Intent intent = new Intent(context,Radio102829_PlaylistManager.class);
        intent.setAction("com.gardario.Music70s.radio.Radio102829.PlaylistManager.action.LOAD");
        // filename to load
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        // max number of milliseconds before the playlist will be considered
        // to be too stale to be loaded.
        // Defaulting to 0 milliseconds means "never stale".
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}



	// ********* END PUBLIC CLASS METHODS ******************


	// ********* BEGIN PRIVATE CLASS METHODS ******************

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    	Playlist playlist = null;

		// Kept in the field rather than a local, so a CANCEL arriving mid-load can mark this
		// loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try
		{
			// The clock is read before loading, so age is measured from when the request began
			// rather than after the file read finishes.
			long start = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled load returns without changing status, which therefore stays at
			// what the caller set (LOADING in onHandleIntent). A failed load sets ERROR_LOADING.
			if (loader.isCancelled())
				return null;
			if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// we successfully loaded a playlist. Has it expired?
			long elapsedTimeSinceSave = start - loader.timestamp;
			// A positive max age turns the check on. For example, max age 1000, start 5000 and
			// saved timestamp 3500 give elapsed 1500, which is over 1000, so the result is STALE.
			// A negative elapsed time, meaning a saved timestamp later than the start, also counts
			// as stale.
			if ((maxAgeMillisecs > 0) 
					&& ((elapsedTimeSinceSave < 0) || (elapsedTimeSinceSave > maxAgeMillisecs)) )
			{
				// too old
				setStatus(PlaylistStatus.STALE);

				return null;
			}

       		playlist = loader.createPlaylist(this);
       		
       		setStatus(PlaylistStatus.FRESH);

	        // The audio service is told of the new playlist here, but currentPlaylist is only
	        // replaced by onHandleIntent after this returns.
	        AudioService.onPlaylistLoaded(playlist);
	    }
	    catch (FileNotFoundException fnfex) {
	    	// Both exceptions leave playlist null, so onHandleIntent then sends
	    	// PLAYLIST_NOT_LOADED carrying NOT_FOUND or ERROR_LOADING.
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException ex) {
	    	ex.printStackTrace();	      
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }

	    return(playlist);
    }
    
    /**
     * Reads the status persisted by writeStatus and falls back to UNKNOWN when the key is absent.
     * A stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		// get the status of a prior operation
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.gardario.Music70s.radio.Radio102829.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
    }

	/**
	 * Shared prefix of the action and broadcast names; the extra keys use a different prefix
	 * without Radio102829.
	 */
	public static String getActionPrefix() {
		return "com.gardario.Music70s.radio.Radio102829.PlaylistManager.";
	}

	/**
	 * Lets other code replace the playlist that EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an ERROR
	 * broadcast before any file work.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader for writing and stored in the field, so a CANCEL or
		// onDestroy during the save can reach it.
		loader =  new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field used in broadcasts and the persisted
	 * copy read by the static checks stay equal.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.gardario.Music70s.radio.Radio102829.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		// broadcaster is set in onCreate, which the service runs before any onHandleIntent call.
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String keyName, PlaylistStatus status) {
		// write the status so that it can be read in another Activity
		SharedPreferences preferences = getSharedPreferences("com.gardario.Music70s.radio.Radio102829.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so by the time setStatus returns, a readStatus call
				// elsewhere already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		// Builds the intent that will be used to broadcast to the rest of the system
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.gardario.Music70s.radio.Radio102829.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so callers set the error status before calling this.
		broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}


	// ********* END PRIVATE CLASS METHODS ******************



	// ********* BEGIN GETTERS/SETTERS ******************
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.LOADING) ||
				 (status == PlaylistStatus.EXPANDING) );
	}
		
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.SAVING)  ||
				 (status == PlaylistStatus.EXPANDING) );
	}
	
	// ********* END GETTERS/SETTERS ******************


	// ********* BEGIN OVERRIDDEN SERVICE METHODS ******************
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running while status is SAVING is left alone. Otherwise a loader still loading
		// or saving is marked cancelled, and a pending or running expander is cancelled.
		if( (status != PlaylistStatus.SAVING) &&
			(loader != null) && ((loader.isLoading() || (loader.isSaving()))) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( (expander != null) && 
			((expander.isPending() || expander.isRunning())) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            
        	if ("com.gardario.Music70s.radio.Radio102829.PlaylistManager.action.LOAD".equals(action)) {

		        // Status goes to LOADING before validation. A cancelled load leaves it there until
		        // the cancellation check below replaces it.
		        setStatus(PlaylistStatus.LOADING);

		        String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
		        // If the extra is absent, the max age defaults to one day (86,400,000 ms). The 0
		        // put by createLoadIntent switches the staleness check off instead.
		        long maxAgeMillisecs = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		        
		        if ( (filename == null) || "".equals(filename) )
		        {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		return;
		        }
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        	
	        	// cancelled while loading?
	        	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
	        	{
	        		// Once CANCEL sets the cancelled flag, it stays set for this service instance,
	        		// so any later LOAD in its queue also ends here.
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else if (playlist == null)
	        	{
	    	        Intent broadcastIntent = new Intent();
	    	        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio102829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
	    	        // ERROR_LOADING, so receivers can tell why nothing loaded.
	    	        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
	    	        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);

	     	    	// Broadcasts the Intent to receivers in this app. 
	    	        broadcaster.sendBroadcast(broadcastIntent);
	        	}
	        	else
	        	{
	    	        if (playlist != null) {
			        	Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio102829.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Stored before broadcasting, so receivers calling getCurrentPlaylist see
				        // the new playlist.
				        currentPlaylist = playlist;
						broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);

						broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
		    		}
			        return;    
	        	}

        	} else if ("com.gardario.Music70s.radio.Radio102829.PlaylistManager.action.EXPAND".equals(action)) {

		        setStatus(PlaylistStatus.EXPANDING);

        		// Expansion works on the playlist held from a prior load or from
        		// setCurrentPlaylist.
        		Playlist original = currentPlaylist;

        		if (original == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
        		}

    			String originalId = original.id;
        		// Each id defaults to 0 when absent, and getStringArray throws
        		// Resources.NotFoundException for an id that names no array.
        		int tracksResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
		        int titlesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
		        int descsResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        int trackTypesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        
		        String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
		        // A null filename passes the empty-string test, so saving is then attempted and
		        // savePlaylist records ERROR_SAVING.
		        boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		        
		        Playlist playlist;
		        if (cancelled)
		        {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, original.id);
		        	playlist = null;
		        	return;
		        }
		        else if(original != null)
		        {
		        	Resources resources = getResources();
		        	if (resources != null) {
			        	// Stored in the field before expanding, so a CANCEL arriving meanwhile can
			        	// call cancel on it.
			        	expander = new Playlist.PlaylistExpander(original.id, original.name);
			        	if (expander != null) {
			        		String[] tracksArray = resources.getStringArray(tracksResId);
			        		String[] titlesArray = resources.getStringArray(titlesResId);
			        		String[] descsArray = resources.getStringArray(descsResId);
			        		String[] trackTypesArray = resources.getStringArray(trackTypesResId);
			        		Playlist.PlaylistExpander playlistExpander = expander;
			        		// Metadata the resource arrays do not supply is copied from the
			        		// original playlist.
			        		playlistExpander.creator = original.creator; 
			        		playlistExpander.info = original.info;
			        		playlistExpander.description = original.description;
			        		playlistExpander.image = original.image;
			        		playlist = playlistExpander.expand(tracksArray, titlesArray, descsArray, trackTypesArray).build();
			        	} else {
			        		playlist = null;
			        	}
		        	} else {
		        		playlist = null;
		        	}
		        }
		        else
		        {
		        	playlist = null;
		        }

        		// Checked after expand returns, since cancellation from the main thread can happen
        		// at any point during it.
        		if ((expander != null) && expander.isCancelled())
        		{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, originalId);
	        		return;
                }

			    if (playlist == null)
				{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, originalId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);

		    		// The audio service receives the original playlist; currentPlaylist switches
		    		// to the expanded one just below.
		    		AudioService.onPlaylistExpanded(original);
		        	
		        	if (playlist != null) {
			        	Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio102829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        currentPlaylist = playlist;

						broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
		    		}
		        	// Saving runs after the EXPANDED broadcast, so receivers see the expansion
		        	// first, then PLAYLIST_SAVED or ERROR as a separate event.
		        	if (save)
		        	{
		        		savePlaylist(playlist, filename);
		        	}
				}        	
				
        	} else if ("com.gardario.Music70s.radio.Radio102829.PlaylistManager.action.SAVE".equals(action)) {

		        // savePlaylist then sets SAVING again, or ERROR_SAVING if the playlist or filename
		        // is missing.
		        setStatus(PlaylistStatus.SAVING);
        		savePlaylist(currentPlaylist,intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME"));

        	} else if ("com.gardario.Music70s.radio.Radio102829.PlaylistManager.action.CANCEL".equals(action)) {
        		// handled in onStartCommand()
        	}

        }
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so it can interrupt work that
    	// onHandleIntent is doing right now.
    	if ( (intent != null) && "com.gardario.Music70s.radio.Radio102829.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		
    		if (loader != null)
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null)
    		{
    			expander.cancel();
    		}
    		// Stopping the service leads to onDestroy, which repeats the cancellation for any
    		// loader or expander still active.
    		this.stopSelf();
    	}
    	// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
	// ********* END OVERRIDDEN SERVICE METHODS ******************
}
