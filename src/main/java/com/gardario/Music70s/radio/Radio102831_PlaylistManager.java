/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and keeps the latest result in a static field that other classes in the
 * package read and replace. Callers send LOAD, EXPAND, SAVE or CANCEL intents, and outcomes go out
 * as local broadcasts that carry the status, filename or playlist id. Each step's PlaylistStatus
 * is written both to a volatile field and to shared preferences, so the static query methods can
 * report progress from any component. EXPAND works on the playlist left by an earlier successful
 * LOAD or EXPAND and may chain into a save.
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
import com.gardario.Music70s.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio102831_PlaylistManager extends IntentService
{
	
	public Radio102831_PlaylistManager()
	{
		super("Radio102831_PlaylistManager");
	}
	
	/**
	 * Shared by every instance of the service. It is set only after a successful load or
	 * expansion, and EXPAND reports ERROR_EXPANDING while it is null.
	 */
	static private Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static public String getActionPrefix()
	{
		// All action and broadcast names are built from this prefix, so receivers must filter on
		// the same full strings.
		return "com.gardario.Music70s.radio.Radio102831.PlaylistManager.";
	}
	
	static private final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.extra.";
	static private final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	static private final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	static private final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	static private final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always supplies 0
	 * instead.
	 */
	static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
	
	static Intent createLoadIntent(Context context, String loadFileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio102831_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, loadFileName);
		// Zero disables the age check, because loadPlaylist accepts any age when the limit is less
		// than or equal to 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,  (long)0); // no age limit
		return loadIntent;
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	static private final String PREFS_PREFIX = "com.gardario.Music70s.radio.Radio102831.PlaylistManager";
	static private final String PREF_STATUS = "STATUS";

	/**
	 * Uses commit rather than apply, so the status is on disk before the next step and before
	 * getStatus can be called from elsewhere.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) return;
		edit.putString(key, value.name());
		edit.commit();
	}
	
	/**
	 * Keeps the field, which feeds EXTRA_STATUS in broadcasts, in step with the persisted copy
	 * that getStatus reads.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		putStatus(PREF_STATUS, value);
	}
	
	/**
	 * Reads the persisted value, not the instance field, so it works without a running service. It
	 * returns UNKNOWN if nothing was stored, and valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus value = getStatus(context);
		return (value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus value = getStatus(context);
		return (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus value = getStatus(context);
		return (value == PlaylistStatus.EXPANDING);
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
		// When the status is SAVING, the loader is left running so the write can finish; otherwise
		// a loading or saving loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving())) 
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning()) 
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the current job ends. The cancelled flag is never cleared, so later LOAD or
			// EXPAND intents handled by this same instance report cancellation.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}				
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancel that arrives mid-load
					// wins even if a playlist was read.
					if (cancelled || (loader != null &&loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The status extra tells receivers why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING if the loader failed or was cancelled
						// without throwing.
						if (playlist == null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(i);
						}
						else if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before broadcasting, so receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if another thread replaces
				// currentPlaylist during expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = sourcePlaylist.id;
					// Callers must supply all four array resource ids; an id left at 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set, save is
					// true; savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								// The expander takes the source's id and name, and the lines below
								// copy the remaining metadata so the expanded playlist keeps it.
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null)
								{
									files = res.getStringArray(files_res_id);
									titles = res.getStringArray(titles_res_id);
									descriptions = res.getStringArray(descriptions_res_id);
									trackTypes = res.getStringArray(track_types_res_id);
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.genre = sourcePlaylist.genre;
									expander.category = sourcePlaylist.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Expander cancellation is checked before the result, so a cancelled expansion
					// is never published.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// receivers see EXPANDED before the status moves to SAVING.
						if (save) 
						{ 
							savePlaylist(playlist, filename); 
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none exists, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxMillisecsOld)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the load.
				// For example, a timestamp 25 hours old against the 24-hour default gives STALE
				// and a null result.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader returns null without changing the status, which
				// stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, counts as stale unless
					// the limit is disabled.
					if (maxMillisecsOld <= 0 || (ageMillis >= 0 && ageMillis <= maxMillisecsOld))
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts as true so that every early exit, null input or IOException alike, ends in
		// ERROR_SAVING and an error broadcast.
		boolean save_error = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a later cancel or onDestroy acts on this save rather than
			// on an earlier load.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					save_error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		if (save_error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra carries the reason for the error; filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Receivers get only the filename; the saved playlist is still the one held in
	 * currentPlaylist.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

}
