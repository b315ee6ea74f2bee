/*
 * Runs playlist loading, expansion and saving as queued background work, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. onHandleIntent dispatches each action on the worker thread, while
 * onStartCommand handles CANCEL at once on the main thread by flagging the running loader or
 * expander. Each step records its PlaylistStatus both in the status field and in private shared
 * preferences, so the static helpers can read it without an instance. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in the static loadedPlaylist for receivers
 * to fetch with getLoadedPlaylist.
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

public class Radio77125_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE = "com.gardario.Music70s.radio.Radio77125.PlaylistManager.action.";
	/**
	 * Extra keys use this base, which lacks the Radio77125 segment that the action and broadcast
	 * bases carry.
	 */
	private static final String ACTION_BASE_PARAM = "com.gardario.Music70s.radio.PlaylistManager.extra.";
	private static final String ACTION_BASE_BROADCAST = "com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.";
	/**
	 * SAVE intents also read their filename from this key.
	 */
	private static final String ACTION_LOAD_PARAM_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_LOAD_PARAM_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND_PARAM_FILES_RES_ID = ACTION_BASE_PARAM + "FILES_RES_ID";
	private static final String ACTION_EXPAND_PARAM_TITLES_RES_ID = ACTION_BASE_PARAM + "TITLES_RES_ID";
	private static final String ACTION_EXPAND_PARAM_DESCRIPTIONS_RES_ID = ACTION_BASE_PARAM + "DESCRIPTIONS_RES_ID";
	private static final String ACTION_EXPAND_PARAM_TRACK_TYPES_RES_ID = ACTION_BASE_PARAM + "TRACK_TYPES_RES_ID";
	private static final String ACTION_EXPAND_PARAM_FILENAME = ACTION_BASE_PARAM + "FILENAME";
	private static final String ACTION_EXPAND_PARAM_SAVE_AFTER_EXPANDING = ACTION_BASE_PARAM + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BASE_BROADCAST + "ERROR";
	private static final String BROADCAST_PARAM_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Shares its key with the LOAD filename extra, so senders and receivers use one string for the
	 * filename.
	 */
	private static final String BROADCAST_PARAM_FILENAME = ACTION_LOAD_PARAM_FILENAME;
	private static final String BROADCAST_PARAM_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	/**
	 * The trailing dot is dropped to form the shared preferences file name; getPreferencePrefix
	 * returns it with the dot.
	 */
	private static final String PREFERENCE_PREFIX = "com.gardario.Music70s.radio.Radio77125.PlaylistManager.";
	private static final String PREFERENCE_STATUS = "STATUS";	
	/**
	 * Static, so it outlives each service instance; it is the only way a loaded or expanded
	 * playlist reaches other components.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL reaches this instance, every later LOAD or EXPAND it
	 * handles reports cancellation.
	 */
	private volatile boolean cancelled;
		
    public Radio77125_PlaylistManager()
    {
        super("Radio77125_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename)
    {
    	Intent result = null;    	
		// A max age of 0 disables the staleness test in loadPlaylist, unlike the one-day default
		// used when the extra is absent.
		result = new Intent(ACTION_LOAD, null, context, Radio77125_PlaylistManager.class).putExtra(ACTION_LOAD_PARAM_FILENAME, filename).putExtra(ACTION_LOAD_PARAM_MAX_AGE_MILLISECS, (long) 0);    	
    	return result;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
    	Playlist result = null;  	
    	this.loader = new Playlist.PlaylistLoader();
		
    	if (loader != null)
    	{
    		try
    		{
    			// Taken before loading, so the age is measured from when the load started.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			             
    			// If the loader is cancelled or reports failure without throwing, the method
    			// returns null and leaves the status as it was, LOADING on the LOAD path.
    			if (!loader.isCancelled() && !loader.hasFailed())
    			{	   
	    			long loadedAge = now - loader.timestamp;
	    			// Example: with maxAge 86400000 and a timestamp two days old, loadedAge is
	    			// 172800000, which exceeds maxAge, so the result stays null; a timestamp later
	    			// than now gives a negative age and is also rejected.
	    			if (maxAgeMilliseconds > 0 && (loadedAge < 0 || loadedAge > maxAgeMilliseconds))
	    			{
	    				// The loaded playlist is stale and should not be used
	    				setStatus(PlaylistStatus.STALE);
	    			}    			
	    			else
	    			{
	    				result = loader.createPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService is told before onHandleIntent sends the loaded broadcast.
	    				AudioService.onPlaylistLoaded(result);
	    			}
    			}
    		}
    		catch (FileNotFoundException fnfe)
    		{
    			result = null;
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ioe)
    		{
    			ioe.printStackTrace();
    			result = null;    			
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return result;
    }    
    
    /**
     * Reads the status persisted by setStatus in any instance, so it reflects the last written
     * step rather than live service state.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {    
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = null;
    	// Same file name as saveStatus uses: the prefix without its final dot.
    	sharedPreferences = context.getSharedPreferences(PREFERENCE_PREFIX.substring(0, PREFERENCE_PREFIX.length()-1), Context.MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS))
    	{
    		String statusString = sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored text is not the name of a
    		// PlaylistStatus constant.
    		result = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return result;
    }
    
    public static String getPreferencePrefix()
    {
    	return PREFERENCE_PREFIX;
    }
    
    /**
     * Lets other components place a playlist where the next SAVE or EXPAND will pick it up.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// The error broadcast still carries the filename, which may be null here, so receivers
    	// must handle a missing filename extra.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
    	    	
    	// Replaces the loader field, so cancellation in onStartCommand or onDestroy now targets
    	// this save.
    	this.loader = new Playlist.PlaylistLoader(playlist); 
    	
    	if (loader == null)
    		return;    	
    	
    	try
		{    		
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Save succeeded
			sendSavedBroadcast(filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Save failed
			sendErrorBroadcast(filename, null);
		}		
    }           
    
    /**
     * Callers set the status before sending an error broadcast, because sendErrorBroadcast copies
     * the status name into the intent.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus(PREFERENCE_STATUS, newStatus);
    }    
    
    private void sendSavedBroadcast(String filename)
    {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_PARAM_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus value)
    {
    	SharedPreferences sharedPreferences = null;
    	sharedPreferences = getSharedPreferences(PREFERENCE_PREFIX.substring(0, PREFERENCE_PREFIX.length()-1), Context.MODE_PRIVATE);
    	if (sharedPreferences != null)
    	{
    		SharedPreferences.Editor spe = sharedPreferences.edit();
    		if (spe != null)
    		{
    			spe.putString(key, value.name());
    			// commit writes synchronously, so a readStatus call made right after sees the new
    			// value.
    			spe.commit();
    		}
    	}
    }
    
    private void sendErrorBroadcast(String filename, String playlistId)
    {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_PARAM_STATUS, status.name());
		if (filename != null)
			intent.putExtra(BROADCAST_PARAM_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Must run before onHandleIntent, since every broadcast helper uses this manager.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A save in progress is not interrupted.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
			// flag work that onHandleIntent is still running.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Cancel any pending loads or expansions.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {       
		if (intent != null)
		{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Every exit from this branch after this point overwrites LOADING, except a loader
            	// failure that does not throw.
            	setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(ACTION_LOAD_PARAM_FILENAME);
        		// Defaults to one day
        		long maxAge = intent.getLongExtra(ACTION_LOAD_PARAM_MAX_AGE_MILLISECS, 86400000L);
        		// An empty or missing filename fails before any loader is created.
        		if (filename == null || "".equals(filename))
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			// Unable to load file: invalid filename
        			sendErrorBroadcast(filename, null);
        			return;
        		}		
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked first, so a playlist that loaded but was cancelled is
            	// discarded and reported as an error.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
         			// Unable to load file: operation cancelled or interrupted
            		sendErrorBroadcast(filename, null);
            	}
            	else if (playlist != null)
            	{
            		if (playlist != null)
            		{
	            		Intent loadedIntent = new Intent();
	            		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
	            		
	            		// Save playlist for retrieval by instantiating activity
	            		loadedPlaylist = playlist;
	            		loadedIntent.putExtra(BROADCAST_PARAM_FILENAME, filename);
	            		loadedIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
	            		broadcaster.sendBroadcast(loadedIntent);
            		}
            		return;
            	}
            	else
            	{
            		Intent notLoadedIntent = new Intent();            		
            		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
            		// Tells receivers why nothing loaded, such as STALE, NOT_FOUND or
            		// ERROR_LOADING.
            		notLoadedIntent.putExtra(BROADCAST_PARAM_STATUS, status.name());
            		notLoadedIntent.putExtra(BROADCAST_PARAM_FILENAME, filename);
            		broadcaster.sendBroadcast(notLoadedIntent);
            		return;
            	}            		
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	// The braces make the if below enclose the whole expansion; its else is the
            	// no-playlist case further down.
            	setStatus(PlaylistStatus.EXPANDING);
            	String playlistId = null;            	
        		// Expand a playlist
            	Playlist playlist = loadedPlaylist;
            	// Keeps the playlist from before expansion; this is what
            	// AudioService.onPlaylistExpanded receives.
            	final Playlist sourcePlaylist = playlist;
            	if (playlist != null)
            	{
            		playlistId = playlist.id;
            		// A missing extra gives 0, which getStringArray rejects with
            		// Resources.NotFoundException.
            		int filesResId = intent.getIntExtra(ACTION_EXPAND_PARAM_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(ACTION_EXPAND_PARAM_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(ACTION_EXPAND_PARAM_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(ACTION_EXPAND_PARAM_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(ACTION_EXPAND_PARAM_FILENAME);
            		// A null filename still counts here, since only an empty string is excluded;
            		// savePlaylist then fails with ERROR_SAVING. Example: filename absent and save
            		// flag true gives save true.
            		boolean save = (!"".equals(filename) && intent.getBooleanExtra(ACTION_EXPAND_PARAM_SAVE_AFTER_EXPANDING, false));
            	
            	// Checked before any work, so a cancelled instance never expands.
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         			// Expansion cancelled.
            		sendErrorBroadcast(null, playlist.id);
            		playlist = null;
            		return;
            	}
            	else if (playlist != null)
            	{      		
            		Resources res = getResources();
            		if (res != null)
            		{
	            		// Stored in the field so a CANCEL arriving during expand can reach it.
	            		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	            		if (this.expander != null)
	            		{
		            		
		            		// Read the arrays of filenames, titles, descriptions and track types.
		            		String [] fileStrings = null;
		            		String [] titleStrings = null;
		            		String [] descriptionStrings = null;
		            		String [] trackTypeStrings = null;
		            		
		            		fileStrings = res.getStringArray(filesResId);
		            		titleStrings = res.getStringArray(titlesResId);
		            		descriptionStrings = res.getStringArray(descriptionsResId);
		            		trackTypeStrings = res.getStringArray(trackTypesResId);           		
		            		
		            		Playlist.PlaylistExpander expander = this.expander;
		            		// Metadata is copied from the source playlist because the expander is
		            		// built only from its id and name.
		            		expander.description = playlist.description;
		            		expander.author = playlist.author; 
		            		expander.category = playlist.category;
		            		expander.genre = playlist.genre;		            		
		            		// The built result replaces the local playlist, while sourcePlaylist
		            		// still holds the original.
		            		playlist = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
	            		}
	            		else
	            			playlist = null;
            		}
            		else
            			playlist = null;
            	}
            	else
            		playlist = null;
            	
            	// Here expander is the field, since the local copy went out of scope; a cancel
            	// during expand lands here.
            	if (expander != null && expander.isCancelled())
            	{
            		// Expansion aborted.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         			// Expansion not completed
            		sendErrorBroadcast(null, playlistId);
            		return;
            	}
            	else if (playlist != null)
            	{
            		// If expansion was completed, replace the loaded playlist with the expanded playlist.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(sourcePlaylist);
            		if (playlist != null)
            		{
	            		Intent expandedIntent = new Intent();
	            		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT);
	            		
	            		// Save expanded playlist for retrieval by instantiating activity
	            		loadedPlaylist = playlist;
	            		expandedIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
	            		broadcaster.sendBroadcast(expandedIntent);
            		}
            		
            		// Runs after the broadcast, so the status moves on to SAVING, then SAVED or
            		// ERROR_SAVING.
            		if (save)
            			savePlaylist(playlist, filename);
            	}       
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
         			// Expansion not completed
            		sendErrorBroadcast(null, playlistId);
            	}
            }
            else
            {            	
            	// Reached only when no playlist had been loaded or set.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
     			// Expansion not started (no playlist to expand)
        		sendErrorBroadcast(null, null);
            	}                
            }  
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
            	// missing.
            	setStatus(PlaylistStatus.SAVING);
        		// Save a playlist
        		savePlaylist(loadedPlaylist, intent.getStringExtra(ACTION_LOAD_PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
        		// Ignore: cancellation is already handled in onStartCommand    
            }
        }                                    
    }   
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Lets a caller detect work that will replace the stored playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Null until a load or expansion succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }   
}
