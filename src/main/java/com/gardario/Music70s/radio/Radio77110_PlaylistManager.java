/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, reports each
 * outcome as a local broadcast, and keeps a status value in shared preferences. onHandleIntent
 * picks the job by action. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from four string-array resources, and SAVE writes the current playlist.
 * The static currentPlaylist is shared by all instances and is replaced only after a successful
 * load or expand. A CANCEL intent is handled in onStartCommand on the main thread. It sets the
 * volatile cancelled flag and marks the loader and expander cancelled, and the worker checks these
 * after each job.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio77110_PlaylistManager extends IntentService 
{
	/**
	 * Last status passed to setStatus. broadcastError and the NOT_LOADED broadcast copy it into
	 * their STATUS extra, and onDestroy reads it so that a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand, and read by the LOAD and EXPAND branches on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate; every broadcast method dereferences it, so none may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	
	static Intent createLoadIntent(Context context, String filename)
	{
	    Intent intent = new Intent
    		(
    			"com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.LOAD",
    			null,
    			context,
    			Radio77110_PlaylistManager.class
    		);
		
	    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		// An age of 0 turns off the staleness test in loadPlaylist, which applies only when
		// maxAgeMillis > 0. The one-day default in onHandleIntent is used only when this extra is
		// absent.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; every other path returns null.
	 * Missing, stale and unreadable files each set their own status, while a cancelled or failed
	 * loader leaves the status the caller set (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
        if (loader != null)
        {
	        try
			{
				// Load playlist from file
	        	long nowTimestamp = System.currentTimeMillis();
	        	// FileNotFoundException is a subclass of IOException, so its catch must come first
	        	// to report NOT_FOUND rather than ERROR_LOADING.
	        	loader.load(this, filename);
	        	
	        	if (loader.isCancelled() || loader.hasFailed())
	        	{
	        		return null;
				}
				
	        	long loadedTimestamp = loader.timestamp;
	        	
	        	long ageMillis = nowTimestamp - loadedTimestamp;
	        	// A future timestamp (negative age) also counts as stale. For example,
	        	// maxAgeMillis 86400000 and a file stamped 90000000 ms before now gives an age
	        	// above the limit, so the status is STALE and null is returned.
	        	if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
	        	{
	        		// Playlist file is stale
	        		setStatus(PlaylistStatus.STALE);
	        	}
	        	else
	        	{
	        		playlist = loader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the loaded playlist here, before onHandleIntent
					// stores it in currentPlaylist and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException e)
	        {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
		return playlist;
	}
	
	/**
	 * Reads the persisted status so other components can query it without a service instance. It
	 * returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences
			("com.gardario.Music70s.radio.Radio77110.PlaylistManager", Context.MODE_PRIVATE)
		;
		
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				String statusStr = preferences.getString
						("STATUS", PlaylistStatus.UNKNOWN.name())
				;
				
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{ return "com.gardario.Music70s.radio.Radio77110.PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist value)
	{ currentPlaylist = value; }
	
	/**
	 * Null or empty input, or an IOException from save, ends at the shared failure path:
	 * ERROR_SAVING plus an ERROR broadcast. A successful write sets SAVED, sends PLAYLIST_SAVED
	 * and returns early. The local status shadows the field and holds only the failure value.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
	        
	        loader = new Playlist.PlaylistLoader(playlist);
	        
	        if (loader == null)
	        {
	        	return;
	        }
	        
        	try
			{
				// Write playlist to file
        		loader.save(this, filename);
				
        		setStatus(PlaylistStatus.SAVED);
        		
        		broadcastSaved(filename);
        		
        		return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// If we got here, the save failed for whatever reason
		setStatus(status);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field before persisting, so broadcastError called right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status =  status;
		
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
        
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences
			("com.gardario.Music70s.radio.Radio77110.PlaylistManager", Context.MODE_PRIVATE)
		;
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				
				// commit writes synchronously, so readStatus from elsewhere sees the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Uses the status field, so callers must call setStatus before this to report the right
        // reason.
        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
        	broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (id != null)
        {
        	broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }
	
	/**
	 * The three static checks below all go through readStatus and so reflect the last persisted
	 * status, not a live job.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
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
	
	private static Playlist currentPlaylist;
	
	public Radio77110_PlaylistManager() 
	{
		// The name labels the single worker thread on which onHandleIntent processes queued
		// intents one at a time.
		super("Radio77110_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While SAVING, the loader is not marked cancelled, so a write already under way is not
		// interrupted by the service being destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the intent carries no max-age extra.
				long maxAgeMillis = intent.getLongExtra
					("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
					if (filename == null || "".equals(filename))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						
						return;
					}
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        	
	        	// Any of the three cancel signals wins over the load result, even if a playlist
	        	// was returned.
	        	if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		if (playlist != null)
	        		{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        // currentPlaylist is replaced only on a successful load, so a failed
					        // or stale load keeps the previous playlist.
					        currentPlaylist = playlist;
					        
							broadcastIntent.putExtra
								("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename)
							;
							broadcastIntent.putExtra
								("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id)
							;
					        
					        broadcaster.sendBroadcast(broadcastIntent);
						}
	        		}
	        		else
	        		{
	        			Intent broadcastIntent = new Intent();
	    		        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        
	    		        // Here STATUS is whatever loadPlaylist left: STALE, NOT_FOUND,
	    		        // ERROR_LOADING, or LOADING when the loader failed.
	    		        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
	    		        
	    		        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
	    		        
	    		        broadcaster.sendBroadcast(broadcastIntent);
	        		}
	        	}
			}//Action "LOAD"
			else if ("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local copy shadows the static field; the static is assigned by its full
				// name further down.
				Playlist currentPlaylist = Radio77110_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					
					final int filesId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !("".equals(filename)) && intent.getBooleanExtra
							("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					;
					
					Playlist expandedPlaylist = null;
					
	        	// This cancelled test comes before any resources are read, so a cancel that
	        	// arrived earlier skips the expansion entirely.
	        	if (cancelled)
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
	        		return;
	        	}
	        	else if (currentPlaylist != null)
	        	{
	        		Resources resources = getResources();
	        		
	        		if (resources != null)
	        		{
		           		// Stored in the field so onStartCommand and onDestroy can cancel it while
		           		// expand runs.
		           		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		        		
		        		if (expander != null)
		        		{
			       			String[] files = resources.getStringArray(filesId);
			        		String[] titles = resources.getStringArray(titlesId);
			        		String[] descriptions = resources.getStringArray(descriptionsId);
			        		String[] types = resources.getStringArray(typesId);
			        		
			        		// The expanded playlist copies its id, name and descriptive fields
			        		// from the current playlist, so it keeps the same id.
			        		expander.description = currentPlaylist.description;
			        		
			        		expander.source = currentPlaylist.source;
			        		expander.category = currentPlaylist.category;
			        		
			        		expander.genre = currentPlaylist.genre;
			        		
			        		expandedPlaylist = expander.expand
			        			(files, titles, descriptions, types).build()
			        		;
		        		}
	        		}
	        	}
				
				// An expander cancelled during expand is reported as cancelled even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
	        	{
	        		setStatus(PlaylistStatus.EXPANDED);
	        		
	        		AudioService.onPlaylistExpanded(currentPlaylist);
	        		
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // The static is replaced before the broadcast is sent, so receivers
				        // calling getCurrentPlaylist get the expanded playlist.
				        Radio77110_PlaylistManager.currentPlaylist = expandedPlaylist;
				        
						broadcastIntent.putExtra
							("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id)
						;
				        
				        broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs on the same worker thread after PLAYLIST_EXPANDED is sent, and
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					if (save) savePlaylist(expandedPlaylist, filename);
	        	}
				else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
				}
				else
	        {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        }
			}//Action "EXPAND"
			else if ("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes the static currentPlaylist; a null playlist leads to
				// ERROR_SAVING in savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}//Action "SAVE"
			else if ("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.CANCEL".equals(action))
			{
				
			}//Action "CANCEL"
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running job. The intent is still passed to super and queued, where its
	 * branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.gardario.Music70s.radio.Radio77110.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stops the service, which triggers onDestroy and its cleanup of the loader and
				// expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
