/*
 * Runs playlist work as a queued background service: loading a saved playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. onHandleIntent takes
 * one action per intent. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, and reports its outcome through local broadcasts carrying the filename, the
 * playlist id or the status name. The result is kept in a static currentPlaylist that later expand
 * and save intents read and that other classes fetch through getCurrentPlaylist. A cancel intent
 * is caught in onStartCommand, which sets volatile flags that the worker thread checks after
 * loading and after expanding.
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

public class Radio165787_PlaylistManager extends IntentService
{
	public Radio165787_PlaylistManager()
	{
		super("Radio165787_PlaylistManager");
	}

	/**
	 * Static, so the loaded or expanded playlist outlives each service instance and can be read
	 * without a running service; expand and save intents act on whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the rest of this instance, so later loads and expands in the same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio165787_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long refTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = (refTime - loader.timestamp);
					// A non-positive max age disables the age check.
					if (maxAgeMilliseconds > 0)
					{
						if (age < 0 || age > maxAgeMilliseconds)
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						(86400000L)); // 24 hours
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a cancel that arrives during the
					// load wins even when a playlist was read, and currentPlaylist is not
					// replaced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status extra tells receivers why nothing was loaded. If the loader
					// failed without throwing, the status is still LOADING.
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							// Loaded...but not expanded yet.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							// Only the playlist id is broadcast; receivers
							// get the playlist itself from the manager.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				if (ACTION_SAVE.equals(action))
				{
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With no playlist loaded yet, savePlaylist reports ERROR_SAVING.
					savePlaylist(currentPlaylist, filename);
				}
				else
				{
					if (ACTION_EXPAND.equals(action))
					{
						setStatus(PlaylistStatus.EXPANDING);
						Playlist playlist = currentPlaylist;
						if (playlist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
							return;
						}
						String playlistId = playlist.id;
						// Each resource id defaults to 0 when its extra is absent, so callers must
						// supply all four arrays.
						int filesResId = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check; savePlaylist then rejects it, setting
						// ERROR_SAVING and broadcasting an error after the expanded broadcast.
						boolean save = !"".equals(filename)
								&& intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled)
						{
							playlist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						else
						{
							if (playlist != null)
							{
								Resources res = getResources();
								if (res != null)
								{
									// The expander copies the loaded playlist's metadata, and
									// build yields a new playlist object that replaces
									// currentPlaylist below.
									expander = new Playlist.PlaylistExpander(
											playlist.id, playlist.name);
									if (expander != null)
									{
										String[] files = res
												.getStringArray(filesResId);
										String[] titles = res
												.getStringArray(titlesResId);
										String[] descriptions = res
												.getStringArray(descriptionsResId);
										String[] trackTypes = res
												.getStringArray(trackTypesResId);
										expander.source = playlist.source;
										expander.genre = playlist.genre;
										expander.category = playlist.category;
										expander.imageUrl = playlist.imageUrl;
										playlist = expander
												.expand(files, titles, descriptions,
														trackTypes).build();
									}
									else
									{
										playlist = null;
									}
								}
								else
								{
									playlist = null;
								}
							}
						}
						// Covers a cancel from onStartCommand or onDestroy that arrived while
						// expand was running.
						if (expander != null && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null)
							{
								// Expansion is done.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								// Only the playlist id is broadcast; receivers
								// get the playlist itself from the manager.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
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
					else
					{
						// Cancel intents still reach this queue because onStartCommand passes them
						// on to the superclass.
						if (Radio165787_PlaylistManager.ACTION_CANCEL
								.equals(action))
						{
							// ACTION_CANCEL is already handled in
							// onStartCommand, so there's nothing left to do.
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy
		// with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Radio165787_PlaylistManager.ACTION_CANCEL.equals(action))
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
				stopSelf();
			}
		}
		// The superclass queues every intent, including cancels, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (settings != null)
		{
			editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private void broadcastSaved(String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Actions and broadcasts use ACTION_PREFIX while extras use the shorter EXTRA_PREFIX, so
	 * senders and receivers must use these constants rather than build the names themselves.
	 */
	private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio165787.PlaylistManager";
	private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio165787.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Key under PREFS_NAME that setStatus writes and getStatus reads.
	 */
	public static final String KEY_STATUS = "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
}
