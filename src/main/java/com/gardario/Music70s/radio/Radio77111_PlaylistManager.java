/*
 * Loads, expands and saves playlists in response to action intents, which IntentService hands to
 * onHandleIntent one at a time on a worker thread, while ACTION_CANCEL is acted on earlier in
 * onStartCommand on the main thread. Each step records a PlaylistStatus in the volatile field and
 * in private SharedPreferences through setStatus, so static helpers such as isLoadingOrExpanding
 * can read it from any ContextWrapper. Outcomes go out as local broadcasts carrying filename,
 * playlist id or status extras. A loaded or expanded playlist is kept in a static field that
 * expand and save act on, so a load or setCurrentPlaylist must come first.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77111_PlaylistManager extends IntentService {

	/**
	 * Actions the service handles, all sharing this prefix, which getActionPrefix exposes to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77111.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Local broadcast actions sent through broadcaster; receivers must register with
	 * LocalBroadcastManager to get them.
	 */
	private static final String BROADCAST_PREFIX = "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * The preferences file holds a single key, STATUS, whose value is always a PlaylistStatus name
	 * written by putStatus.
	 */
	private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77111.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Extras use a different prefix from the actions, so senders and receivers must use these
	 * exact constants.
	 */
	private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Mirrors the last setStatus call; volatile because onDestroy and onStartCommand read it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy can cancel whichever
	 * operation is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and not cleared here, so once true, later load and expand
	 * requests on this instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and outlives one service run within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast helper depends on onCreate having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio77111_PlaylistManager() 
	{
		super("Radio77111_PlaylistManager");
	}

	// A max age of 0 disables the staleness check when loading
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77111_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 keeps the 24-hour default in onHandleIntent from applying to intents built
		// here.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null whenever no usable playlist results; status becomes STALE, NOT_FOUND or
	 * ERROR_LOADING, but on loader cancel or failure it is left at the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) 
		{
			try 
			{
				// Captured before load so time spent loading does not count toward age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) 
				{
					// loading was cancelled or failed; nothing to return
				} 
				else 
				{
					long age = now - playlistLoader.timestamp;
				
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the playlist is STALE; a negative age, meaning a
					// future timestamp, is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) 
						setStatus(PlaylistStatus.STALE);
					else 
					{
						pl = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	static PlaylistStatus loadStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS)) 
		{
			// valueOf throws IllegalArgumentException if the stored string is not an enum name.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * A null or empty filename fails at once with ERROR_SAVING; broadcastError then omits the
	 * filename extra when it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets a cancel target the save; onDestroy skips it while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try 
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		// commit writes synchronously, which is acceptable since every caller of setStatus runs on
		// the worker thread.
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) 
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String preference, PlaylistStatus status) 
	{
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) 
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) 
			{
				editor.putString(preference, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Receivers tell failure kinds apart only through this status name, so setStatus must run
	    // before every broadcastError call.
	    intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
	    broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Obtained here rather than in the constructor because a Context is usable only once the
		// service is created.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A save in progress is left to finish; otherwise an active load or save is cancelled by
		// writing the loader state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) 
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			Playlist newPlaylist = null;
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default, 86,400,000 ms, applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else 
				{
					newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load returns, and a cancelled expander
					// from an earlier request on this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (newPlaylist == null) 
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} 
					else if (newPlaylist != null) 
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) 
				{
					int resFiles = 0;
					int resTitles = 0;
					int resDescs = 0;
					int resTypes = 0;
					String filename = null;
					boolean maySave = false;
					boolean shouldSave = false;
					
					/*
					 * Initialize for error handling
					 */
					String playlistId = playlist.id;
								
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
					else 
					{
						// Expansion needs all four array ids; an absent extra yields 0, which is
						// not a valid resource id for getStringArray.
						resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						resDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// Only an empty string blocks saving; a null filename gives maySave true,
						// so with the save flag savePlaylist is called and reports ERROR_SAVING.
						maySave = !"".equals(filename);
						shouldSave = maySave && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
						if (playlist != null) 
						{
							Resources resources = getResources();
										
							if (resources != null) 
							{
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
											
								if (playlistExpander != null) 
								{
									String[] media = resources.getStringArray(resFiles);
									String[] titles = resources.getStringArray(resTitles);
									String[] descriptions = resources.getStringArray(resDescs);
									String[] trackTypes = resources.getStringArray(resTypes);
												
									// carry the source playlist's attributes over to the expanded one
									playlistExpander.category = playlist.category;
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.genre = playlist.genre;
												
									newPlaylist = playlistExpander.expand(media, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
							
					// Checked before the result, so a playlist already built is discarded if the
					// expander was cancelled meanwhile.
					if ((playlistExpander != null && playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (newPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (newPlaylist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and any save follows it.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
							
							if (shouldSave) savePlaylist(newPlaylist, filename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else 
				{
					// Reached when nothing has been loaded or set, so there is no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets status again, to SAVING or ERROR_SAVING when currentPlaylist
				// or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				
				if (playlistLoader != null) 
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null) 
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which repeats the cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued by super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
