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
 * IntentService that loads, expands and saves playlists and reports
 * its status through local broadcasts and SharedPreferences.
 */
public class Radio81502_PlaylistManager extends IntentService
{
	/**
	 * Prefix shared by the actions, broadcasts and preferences of this service
	 */
	public static String getPreferenceNamePrefix()
	{
		// Ends with a dot so a name can be appended directly.
		return "com.gardario.Music70s.radio.Radio81502.PlaylistManager.";
	}

	//
	// Private fields (static)
	//
	
	/**
	 * Most recently loaded or expanded playlist, kept so we don't have to reload
	 */
	private static Playlist currentPlaylist;

	//
	// Private fields (instance)
	//
	/**
	 * Shared instance of local broadcaster
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track if operation was cancelled
	 */
	private volatile boolean cancelled;
	/**
	 * Reference to expansion task so it can be cancelled
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Reference to load task so it can be cancelled
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Last status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	// Constructor
	//
	public Radio81502_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio81502_PlaylistManager");
	}

	//
	// Static methods
	//

	static Intent buildLoadIntent(Context context, String filename)
	{
		// Builds an explicit intent to this service. A max age of 0 makes loadPlaylist skip the
		// staleness check, which only runs for a positive limit.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.LOAD", //Action
				null, //URI
				context, //Context
				Radio81502_PlaylistManager.class); //PlaylistManager Class
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		// always load the file
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name and mode (MODE_PRIVATE) must match writeStatus, or the status written
		// there is never read.
		SharedPreferences prefs = context.getSharedPreferences("com.gardario.Music70s.radio.Radio81502.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
			if(prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	//
	// Private methods (instance)
	//

	/**
	 * Broadcast that the playlist was saved.
	 * 
	 * Callers should register to receive this broadcast by name.
	 * 
	 * Required extra properties:
	 * <ul>
	 * <li>extra.FILENAME - The filename that was passed in
	 * </ul>
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error broadcast
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader stops as cancelled
	 * or failed. Callers read the status field to tell these apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// initialize before try/catch so we can return reference
		Playlist playlist = null;
		// create object
		loadTask = new Playlist.PlaylistLoader();
		// self-test
		if(loadTask == null) return playlist;
		try
		{
			// Time is read before opening, so the age is measured from when the load started.
			long currentTimeMillis = System.currentTimeMillis();
			// open the file
			loadTask.load(this, filename);
			// early exit if cancelled or failed
			if (loadTask.isCancelled() || loadTask.hasFailed()) return playlist;
			// check age to make sure it's fresh enough
			long ageMillis = currentTimeMillis - loadTask.timestamp;
			// A timestamp in the future (negative age) also counts as stale, and a limit of 0 or
			// less turns the check off. With the one-day default, a file stamped 25 hours ago has
			// age 90,000,000 ms, which exceeds 86,400,000, so the result is STALE.
			if((maxAgeMilliseconds > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliseconds)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// load the data
			playlist = loadTask.createPlaylist(this);
			// completed loading
			setStatus(PlaylistStatus.FRESH);
			// copy to service-level fields so AudioService can look up Title, etc
			AudioService.onPlaylistLoaded(playlist);
		}
		catch(FileNotFoundException ffe)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException io)
		{
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Still null on every path that did not reach load.
		return playlist;
	}
	/**
	 * Save the playlist to the given file and broadcast the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// early exit
		if((playlist == null)
				|| (filename == null) || "".equals(filename))
		{
			// A null or empty filename or a null playlist is reported as ERROR_SAVING without
			// touching any file.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// initialize status
		setStatus(PlaylistStatus.SAVING);
		// create object
		loadTask = new Playlist.PlaylistLoader(playlist);
		if(loadTask == null) return;
		// write the file
		try
		{
			// The saver is held in loadTask. onDestroy leaves it alone while status is SAVING, but
			// a CANCEL action still marks it cancelled.
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException io)
		{
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory copy for broadcasts and persists it so static helpers can read it
	 * through readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The key must match the one readStatus looks up.
		writeStatus("STATUS", status);
	}

	private void writeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio81502.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	//
	// Static methods
	//

	/**
	 * Return the most recently loaded Playlist without running the IntentService.
	 * 
	 * @return The class-level reference to the most recently loaded Playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Convenience helper method to return true if in the process of expanding a playlist
	 * @param context
	 * @return True if in the process of expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status, so any component can call them without a
		// reference to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience helper method to return true if in the process of loading or expanding a playlist
	 * @param context
	 * @return True if in the process of loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience helper method to return true if in the process of saving or expanding a playlist
	 * @param context
	 * @return True if in the process of saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	//
	// Overridden methods
	//

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancel loading, but don't cancel saving
		if((status != PlaylistStatus.SAVING)
				&& (loadTask != null) && ((loadTask.isLoading()) || loadTask.isSaving()))
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Cancel expansion
		if((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		// Kill service
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.LOAD".equals(action)) //Load
			{
				// get filename
				setStatus(PlaylistStatus.LOADING);
				// LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
				// true from the start. Without the max-age extra the limit is 24 × 60 × 60 × 1000
				// = 86,400,000 ms.
				String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxAgeMilliseconds = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// check status after load because it may have been cancelled sometime during the process
				if(cancelled
						|| (loadTask != null && loadTask.isCancelled())
						|| (expandTask != null && expandTask.isCancelled()))
				{
					// A cancel overrides whatever loadPlaylist set, and any playlist it returned
					// is dropped.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set currentPlaylist
						currentPlaylist = playlist;
						// currentPlaylist is set before sending, so a receiver calling
						// getCurrentPlaylist gets this playlist.
						messageIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
						messageIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
				}
				else
				{
					Intent messageIntent = new Intent();
					messageIntent.setAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reported failure after open.
					messageIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
					messageIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(messageIntent);
				}
			}
			else if("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.EXPAND".equals(action)) //Expand
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Playlist in, Playlist out
				Playlist sourcePlaylist = getCurrentPlaylist();
				// EXPAND needs a playlist already set by LOAD or setCurrentPlaylist.
				if(sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is taken before expanding so that error broadcasts name the source
				// playlist.
				String playlistId = sourcePlaylist.id;
				// All four array ids are needed. Without the extra the id is 0, and getStringArray
				// throws NotFoundException for it.
				int fileRes = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleRes = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descRes = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typeRes = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				// A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				// cancelled is set from onStartCommand on another thread, hence volatile.
				if(cancelled) // exit immediately if cancelled before start
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else 
				{
					// get the resources from the main activity via intent
					final Resources resources =  getResources();
					if(resources != null)
					{
						expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if(expandTask != null)
						{
							String[] allFileName = resources.getStringArray(fileRes);
							String[] allTitle = resources.getStringArray(titleRes);
							String[] allDescription = resources.getStringArray(descRes);
							String[] allTrackType = resources.getStringArray(typeRes);
							Playlist.PlaylistExpander expander = expandTask;
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.genre = sourcePlaylist.genre;
							expander.category = sourcePlaylist.category;
							playlist = expander
									.expand(allFileName, allTitle, allDescription, allTrackType)
									.build();
						}
					}
				}
				// check whether the expansion was cancelled meanwhile
				if((expandTask != null) && expandTask.isCancelled())
				{
					// A cancel during expansion discards the result; nothing is published or
					// saved.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// copy to service-level fields so AudioService can look up Title, etc
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if(playlist != null)
					{
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set currentPlaylist
						currentPlaylist = playlist;
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// a later SAVE writes the expanded version.
						messageIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					// Saving comes after the EXPANDED broadcast, so status moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.SAVE".equals(action)) //Save
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				// Saves the shared currentPlaylist. If none is set, the result is ERROR_SAVING and
				// an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.CANCEL".equals(action)) //Cancel
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// CANCEL is acted on here because onStartCommand runs on the main thread at once.
			// onHandleIntent only sees it after the queued intent before it has finished.
			if("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.CANCEL".equals(action)) //Cancel
			{
				cancelled = true;
				// also cancel the load task
				if(loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expandTask != null)
					expandTask.cancel();
				// Stopping leads to onDestroy, which also stops any load or expansion still
				// pending or running.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
