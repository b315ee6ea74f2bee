/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast whose action starts with ACTION_PREFIX, and the
 * current PlaylistStatus is recorded in a field and in private SharedPreferences so other
 * components can poll it through readStatus. A successful LOAD stores the playlist in the static
 * loadedPlaylist, which later EXPAND and SAVE requests read, so a load has to succeed first or
 * those requests end with ERROR_EXPANDING or ERROR_SAVING. EXPAND builds a new playlist from four
 * string-array resources, replaces loadedPlaylist with it and can save it afterwards. CANCEL is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks between
 * steps and then stops the service.
 */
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

//Loads, expands and saves playlists on a background thread.
//Reports results through local broadcasts and persists its status value for querying.
public class Radio81500_PlaylistManager extends IntentService
{
// constants -----------------------------------------------------------------------------------------------------------

	private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio81500.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These suffixes are appended to ACTION_PREFIX when sent, so a receiver must register for the
	 * full prefixed action, for example ACTION_PREFIX + "broadcast.ERROR".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_FILE = "com.gardario.Music70s.radio.Radio81500.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Used only when a LOAD intent has no max-age extra; 86400000 ms is 24 hours. newLoadIntent
	 * always supplies 0, so intents it builds never fall back to this default.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


// static fields -------------------------------------------------------------------------------------------------------
   
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Falls back to UNKNOWN when nothing has been written yet; a stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(PREF_STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}//readStatus


	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both queries report true
		// during an expand.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}//isLoading


	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}//isSaving


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}//isExpanding

   
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist; sendPlaylistLoaded and sendPlaylistExpanded
	 * overwrite it on the worker thread.
	 */
	private static Playlist loadedPlaylist;

	
	static void setLoadedPlaylist(Playlist playlist)//Save reference to playlist so it can be expanded or saved
	{
		loadedPlaylist = playlist;
	}//setLoadedPlaylist


// instance fields -----------------------------------------------------------------------------------------------------
   
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	public Radio81500_PlaylistManager()//The name is used for the worker thread
	{
		super("Radio81500_PlaylistManager");
	}//Radio81500_PlaylistManager


// intent creation -----------------------------------------------------------------------------------------------------
   
	static Intent newLoadIntent(Context context, String filename)
	{          
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81500_PlaylistManager.class);       
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		final long unlimitedAge = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, unlimitedAge);
		return intent;
	}//newLoadIntent


// base impls ----------------------------------------------------------------------------------------------------------
   
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}//onCreate


	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not cancelled, so a save started by SAVE or by
		// expand-with-save is left to finish; a running or pending expander is cancelled in any
		// status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}	
		
		super.onDestroy();
	}//onDestroy


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Handled here because onHandleIntent may still be busy with an earlier intent; these
			// flags reach the running job at once, and stopSelf then leads to onDestroy. The
			// cancel intent is still passed to super, so it is also queued and later reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand


	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent broadcastIntent;
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

				// sendError reads the status field, so the status must be set before the error
				// broadcast.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
	        }

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, since a CANCEL arriving during loadPlaylist only
				// sets flags; any of the three indicators turns the result into CANCELLED_LOADING
				// even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))//may have been cancelled through onStartCommand()
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}

				if (playlist != null)
				{
					sendPlaylistLoaded(filename, playlist);
				}
				else
				{
					// The status name set by loadPlaylist, such as STALE or NOT_FOUND, tells
					// receivers why no playlist was produced.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}//End load
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist left by an earlier successful load or by
				// setLoadedPlaylist.
				if (loadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				
				Playlist playlist = null;
				// Captured before expansion so the error broadcasts below report the id of the
				// playlist that was being expanded.
				String playlistId = loadedPlaylist.id;
				
				// Each id defaults to 0 when its extra is missing; the four ids are expected to
				// name string-array resources, which are read and passed to expand in files,
				// titles, descriptions, types order.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test: "".equals(null) is false, so
				// doSave equals the flag, and savePlaylist then rejects the null name with
				// ERROR_SAVING.
				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)//may have been cancelled through onStartCommand()
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, loadedPlaylist.id);
					return;
				}
				else
				{
					if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes id and name from the constructor and
								// copies these four descriptive fields from the loaded one.
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.genre = loadedPlaylist.genre;
								expander.category = loadedPlaylist.category;

								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}
				
				// A CANCEL during expand calls expander.cancel(), and this check turns whatever
				// expand produced into CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled())//may have been cancelled through onStartCommand()
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
								
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);				
					AudioService.onPlaylistExpanded(loadedPlaylist);
					sendPlaylistExpanded(playlist);
					
					// The save runs only after the EXPANDED broadcast, so receivers learn of the
					// expansion even if the save then fails.
					if (doSave)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}//End expand
			
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever LOAD or EXPAND last stored; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		
			else if (ACTION_CANCEL.equals(action))
			{
				//Nothing to do here, just set in onStartCommand()
			}
		}
	}//onHandleIntent


// private impls -------------------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and a failed load sets ERROR_LOADING;
				// both return null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age runs from the loader's timestamp to the moment the load started.
					// Example: maxAgeMillis 86400000 and a timestamp 3600000 ms before start gives
					// age 3600000, accepted as FRESH; a timestamp after start gives a negative
					// age, reported as STALE.
					long age = start - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
			   e.printStackTrace();
			   setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
      
		return playlist;
	}//loadPlaylist


	/**
	 * Every path ends with SAVED or ERROR_SAVING plus a matching broadcast; a null playlist or a
	 * null or empty filename fails without creating a loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saveOK = true;
		if (playlist == null || filename == null || "".equals(filename))
		{
			saveOK = false; 
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so CANCEL and onDestroy act on this save loader from now
			// on.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// Only an IOException counts as failure; the loader's state after save is not
					// checked.
					loader.save(this, filename);
				}
				catch (IOException e)
				{
					saveOK = false;
					e.printStackTrace();
				}
			}
		}
		
		if (saveOK)
		{
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);			
		}
}//savePlaylist


	/**
	 * Keeps the field and the stored preference in step; sendError reads the field, so callers set
	 * the status before sending an error.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS_KEY, status);
	}//setStatus


	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}//writeStatus
   

   //send loaded broadcast
   private void sendPlaylistLoaded(String filename, Playlist playlist)
   {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Publishing the playlist here is what makes later EXPAND and SAVE requests possible.
		loadedPlaylist = playlist;//Save reference to loaded playlist so it can be expanded or saved

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       
		broadcastManager.sendBroadcast(broadcastIntent);
   }//sendPlaylistLoaded


	private void sendPlaylistExpanded(Playlist playlist)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loadedPlaylist = playlist;//update reference to newly expanded playlist

		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       
		broadcastManager.sendBroadcast(broadcastIntent);
	}//sendPlaylistExpanded


	private void sendPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}//sendPlaylistSaved


	private void sendError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}//sendError
   
   
	/**
	 * Returns the last playlist stored by a load, an expand or setLoadedPlaylist, or null if none
	 * has been stored.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}//getLoadedPlaylist

} // end class
