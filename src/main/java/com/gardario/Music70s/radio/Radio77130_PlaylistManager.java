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

/** 
 * Loads, expands and saves playlists on the service's worker thread and reports
 * the results as local broadcasts. 
 * 
 * Handles the following actions:
 * <ul>
 * <li><b>LOAD</b> reads the playlist from a file. A playlist older than the given
 * maximum age is treated as stale and is not read. If the playlist is loaded,
 * PLAYLIST_LOADED is broadcast, otherwise PLAYLIST_NOT_LOADED or ERROR.</li>
 * <li><b>EXPAND</b> builds a complete playlist for the current playlist from the
 * files, titles, descriptions and track types string-array resources, broadcasts
 * PLAYLIST_EXPANDED and, if asked to, saves the expanded playlist.</li>
 * <li><b>SAVE</b> saves the current playlist to a file.</li>
 * <li><b>CANCEL</b> cancels the running loader and expander and stops the service.</li>
 * </ul>
 */
public class Radio77130_PlaylistManager extends IntentService 
{
	/** Action used to load the playlist in the background. */
	private static final String action_LOAD 		= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.action.LOAD";

	/** Action used to expand the playlist in the background. */
	private static final String action_EXPAND 	= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.action.EXPAND";

	/** Action used to save the playlist in the background. */
	private static final String action_SAVE 		= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.action.SAVE";

	/** Action used to cancel a running PlaylistManager task. */
	private static final String action_CANCEL 	= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.action.CANCEL";

	/** Optional extra value passed to specify whether to save the playlist after expanding it. */
	private static final String extra_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcast result if the playlist could not be loaded. */
	private static final String broadcast_PLAYLIST_NOT_LOADED 	= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast result if the playlist was loaded. */
	private static final String broadcast_PLAYLIST_LOADED 		= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast result if no errors occurred while expanding the Playlist. */
	private static final String broadcast_PLAYLIST_EXPANDED 		= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast result if the playlist was correctly saved. */
	private static final String broadcast_PLAYLIST_SAVED 		= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast result if an error occurred or a task was cancelled. */
	private static final String broadcast_ERROR 					= "com.gardario.Music70s.radio.Radio77130.PlaylistManager.broadcast.ERROR";

	/** Extra used in various broadcasts to describe the PlaylistStatus. */
	private static final String extra_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

	/** Extra containing the playlist filename. */
	private static final String extra_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";

	/** Broadcast extra containing the playlist ID. */
	private static final String extra_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra containing the playlist's maximum age. */
	private static final String extra_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** 
	 * Extra passed when starting the service that contains the resource id of the string-array
	 * containing the resource locators of the files in the playlist. 
	 * @see #extra_TITLES_RES_ID
	 * @see #extra_DESCRIPTIONS_RES_ID
	 * @see #extra_TRACK_TYPES_RES_ID
	 */
	private static final String extra_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	
	/** 
	 * Extra passed when starting the service that contains the resource id of the string-array
	 * containing the titles of the files in the playlist. 
	 * @see #extra_FILES_RES_ID
	 * @see #extra_DESCRIPTIONS_RES_ID
	 * @see #extra_TRACK_TYPES_RES_ID
	 */
	private static final String extra_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	
	/** 
	 * Extra passed when starting the service that contains the resource id of the string-array
	 * containing the descriptions of the files in the playlist. 
	 * @see #extra_FILES_RES_ID
	 * @see #extra_TITLES_RES_ID
	 * @see #extra_TRACK_TYPES_RES_ID
	 */
	private static final String extra_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** 
	 * Extra passed when starting the service that contains the resource id of the string-array
	 * containing the track types of the files in the playlist. 
	 * @see #extra_FILES_RES_ID
	 * @see #extra_TITLES_RES_ID
	 * @see #extra_DESCRIPTIONS_RES_ID
	 */
	private static final String extra_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** 
	 * The default maximum age of a playlist (24 hours) after which it's considered stale. 
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // equates to 24 hours

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	private static Playlist currentPlaylist;

	/**
	 * Creates a PlaylistManager whose worker thread is named after the class.
	 */
	public Radio77130_PlaylistManager() 
	{
		super("Radio77130_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default applies
	 * only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(action_LOAD, null, context, Radio77130_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, filename);

		// by default, saying that the playlist is never too old to be loaded
		intent.putExtra(extra_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or the loader was cancelled; the
	 * status records which case applied. Only a fresh read also hands the playlist to
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filestem, long maxAgeMilliSecs) 
	{
		Playlist playlist = null;
		long timeNow = 0L;
		loader = new PlaylistLoader();
		if (loader != null) 
		{
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				timeNow = System.currentTimeMillis();
				loader.load(this, filestem);
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					// Example: with a max age of 86400000 ms, a file stamped 25 hours ago is
					// 90000000 ms old and counts as stale. A timestamp in the future gives a
					// negative age, which also counts as stale.
					long ageOfFile = timeNow - loader.timestamp;

					// if maxAgeMilliSecs is not set to zero, check whether the playlist is stale
					if (maxAgeMilliSecs > 0L && (ageOfFile < 0L || ageOfFile > maxAgeMilliSecs))
					{
						// mark the loaded playlist as stale
						setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						// read list from loaded stream
						playlist = loader.createPlaylist(this);
						
						// mark the playlist as loaded successfully
						setStatus(PlaylistStatus.FRESH);
						
						// hand the loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);

					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Reads the status persisted by writeStatus, so callers can check progress without a running
	 * service. Returns UNKNOWN when nothing was stored. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in writeStatus.
		SharedPreferences prefs = wrapper.getSharedPreferences("com.gardario.Music70s.radio.Radio77130.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			final String STATUS_KEY = "STATUS";
			if (prefs.contains(STATUS_KEY)) 
			{
				String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Get the package prefix.
	 * @return "com.gardario.Music70s.radio.Radio77130.PlaylistManager."
	 */
	public static String getPackagePrefix()
	{
		// Action and broadcast names start with this prefix, including the trailing dot. Extra
		// names use a different prefix.
		return "com.gardario.Music70s.radio.Radio77130.PlaylistManager.";
	}
	
	/**
	 * The current playlist is static and shared by all instances. EXPAND and SAVE work on it, and
	 * successful load and expand broadcasts replace it.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{		
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, null stem or empty stem sets ERROR_SAVING and broadcasts an error without
	 * saving. A null stem is left out of the broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filestem) 
	{
		if (playlist == null || filestem == null || "".equals(filestem)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filestem, null);
		}
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) 
			{
				try 
				{
					loader.save(this, filestem);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filestem);
				}
				catch (IOException ioe) 
				{
					// if error, broadcast message with fail result
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filestem, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the persisted copy in step. broadcastError and the NOT_LOADED broadcast
	 * report the field, so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filestem) 
	{
		//prepare broadcast result
		Intent broadcastResult = new Intent();
		broadcastResult.setAction(broadcast_PLAYLIST_SAVED);
		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastResult.putExtra(extra_FILENAME, filestem);
		// broadcastManager is only set in onCreate, so the broadcast methods must not run before
		// it.
		broadcastManager.sendBroadcast(broadcastResult);
	}
	
	private void writeStatus(String prefsKey, PlaylistStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77130.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				// commit() writes synchronously, so readStatus from another component sees the new
				// status right away.
				editor.commit();
			}
		}
	}
		
	/**
	 * <p>Broadcasts an ERROR intent indicating that an error has occured or a task was
	 * cancelled. This could be during loading, expanding or saving.
	 * <p>The PlaylistManager may have set the status to, among others:
	 * <ul>
	 *   <li>ERROR_EXPANDING</li>
	 *   <li>ERROR_LOADING</li>
	 *   <li>ERROR_SAVING</li>
	 * </ul> 
	 */
	private void broadcastError(String filestem, String playlistId) 
	{
		// notify listeners that there was an error
		Intent broadcastResult = new Intent();
		broadcastResult.setAction(broadcast_ERROR);
		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status was set last, so the caller must set the status first.
		broadcastResult.putExtra(extra_STATUS, status.name());
		if (filestem != null) {
			broadcastResult.putExtra(extra_FILENAME, filestem);
		}
		if (playlistId != null) {
			broadcastResult.putExtra(extra_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastResult);
	}	
	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	

	/**
	 * These checks read the persisted status, not a live service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) 
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) 
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) 
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called when the service is starting.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the PlaylistManager is destroyed. */
	@Override
	public void onDestroy() 
	{
		// The status field, not the loader state, decides whether a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) 
		{
			// always stop the loader unless we are in the middle of saving
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) 
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 *
	 * @param intent Describes what work to do.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService handles one intent at a time on a single worker thread, so a LOAD, EXPAND
		// and SAVE never overlap within one instance.
		if (intent != null) 
		{
			String action = intent.getAction();
			if (action_LOAD.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String stem = intent.getStringExtra(extra_FILENAME);
				long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty stem fails without touching the loader. The error broadcast then
				// carries no filename.
				if (stem == null || "".equals(stem)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(stem, null);
				}
				else 
				{
					playlist = loadPlaylist(stem, maxAgeMillis);
					
					// loading counts as cancelled if the service, the loader or the expander was cancelled
					boolean finished = cancelled || (loader != null && loader.isCancelled()) 
											|| (expander != null && expander.isCancelled());
					
					// Cancellation is checked before the loaded playlist, so a playlist loaded
					// during a cancel is not broadcast as loaded.
					if (finished) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(stem, null);
					}
					else if (playlist != null) 
					{
						// if playlist is not null, then the playlist has been successfully loaded
						broadcastPlaylist(playlist, stem);
					}
					else 
					{
						// notify listeners that the playlist was not loaded
						Intent broadcastResult = new Intent();
						broadcastResult.setAction(broadcast_PLAYLIST_NOT_LOADED);
						broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells listeners why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastResult.putExtra(extra_STATUS, status.name());
						broadcastResult.putExtra(extra_FILENAME, stem);
						broadcastManager.sendBroadcast(broadcastResult);
					}
				}
			}
			else if (action_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// A missing extra yields 0, which is never a valid resource id, so getStringArray
				// would throw for it.
				int filesResId 			= intent.getIntExtra(extra_FILES_RES_ID, 0);
				int titlesResId 		= intent.getIntExtra(extra_TITLES_RES_ID, 0);
				int descriptionsResId 	= intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId 	= intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
				String stem = intent.getStringExtra(extra_FILENAME);
				// Saving happens only when asked and the stem is not empty. A null stem passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(stem) && 
						intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
				
				// Expansion needs a current playlist; without one the error broadcast carries no
				// playlist id.
				Playlist pl = getCurrentPlaylist();
				if (pl != null) 
				{
					String id = pl.id;
					// Set by onStartCommand on another thread; the field is volatile so this read
					// sees it.
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else 
					{	
						if (pl != null) 
						{
							// expand the current playlist from the string-array resources
							Resources res = getResources();
							if (res != null) 
							{
								// The expander is stored in a field before expanding so that
								// CANCEL and onDestroy can reach it.
								expander = new PlaylistExpander(pl.id, pl.name);
								String[] files 			= (expander != null) ? res.getStringArray(filesResId) : null;
								String[] titles 		= (expander != null) ? res.getStringArray(titlesResId) : null;
								String[] descriptions 	= (expander != null) ? res.getStringArray(descriptionsResId) : null;
								String[] trackTypes 	= (expander != null) ? res.getStringArray(trackTypesResId) : null;
								if (expander != null) {
									expander.author = pl.author;
									expander.genre = pl.genre;
									expander.description = pl.description;
									expander.category = pl.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// if the expander has been cancelled, it has finished by definition
					boolean finished = (expander != null) && expander.isCancelled();
					if (finished) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
												
						// After this, currentPlaylist refers to the expanded playlist, so a later
						// SAVE writes that one.
						broadcastExpandedPlaylist(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, stem);
						}
					}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
			else if (action_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra(extra_FILENAME);
				// Saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (action_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/** 
	 * Cancels the running loader and expander and stops the service when a CANCEL intent
	 * arrives, then passes the intent on to the IntentService. 
	 * 
	 * @see IntentService#onHandleIntent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		// Runs on the main thread before the intent is queued. A CANCEL therefore takes effect
		// while another intent is still running on the worker thread, instead of waiting behind
		// it.
		if (intent != null) 
		{
			String action = intent.getAction();
			if (action_CANCEL.equals(action)) 
			{
				// This flag is never cleared, so every later intent handled by this instance
				// counts as cancelled.
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// Stopping leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylist(Playlist thisPlaylist, String filestem) 
	{
		if (thisPlaylist != null) {
			//prepare broadcast result
			Intent broadcastResult = new Intent();
			broadcastResult.setAction(broadcast_PLAYLIST_LOADED);
			broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
			// Broadcasting also replaces the shared current playlist.
			currentPlaylist = thisPlaylist;	// remember as the current playlist
			broadcastResult.putExtra(extra_FILENAME, filestem);
			broadcastResult.putExtra(extra_PLAYLIST_ID, thisPlaylist.id);
			broadcastManager.sendBroadcast(broadcastResult);
		}
	}
	
	private void broadcastExpandedPlaylist(Playlist playlist) 
	{
		if (playlist != null) 
		{
			//prepare broadcast result
			Intent broadcastResult = new Intent();
			broadcastResult.setAction(broadcast_PLAYLIST_EXPANDED);
			broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;	// remember as the current playlist
			broadcastResult.putExtra(extra_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastResult);
		}
	}

}
