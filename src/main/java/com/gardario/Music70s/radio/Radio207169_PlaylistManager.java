/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast whose extras carry the filename, playlist id or status
 * name. Every step goes through setStatus, which updates the volatile field and commits the same
 * value to private SharedPreferences, so the static readStatus helpers let other components poll
 * progress without binding to the service. The static loadedPlaylist links the actions: LOAD or
 * setLoadedPlaylist fills it, EXPAND reads it and replaces it with the expanded playlist, and SAVE
 * writes whatever it holds. CANCEL is acted on in onStartCommand, on the main thread, while a job
 * may still be running on the worker.
 */
package com.gardario.Music70s.radio;

import static com.gardario.Music70s.radio.PlaylistStatus.*;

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
 * An IntentService subclass for handling async playlist operations.
 */
public class Radio207169_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance and by the static getters, and a playlist outlives
	 * the service stopping between intents; it is replaced only by setLoadedPlaylist, a successful
	 * LOAD or a successful EXPAND.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set true by a CANCEL intent and never cleared within this instance; a new service instance
	 * starts with false.
	 */
	private volatile boolean cancelled;

    public Radio207169_PlaylistManager()
    {
        super("Radio207169_PlaylistManager");
    }

	/**
	 * Creates an intent that makes this service load the playlist saved in the given file. A max age
	 * of 0 means the saved playlist is used however old it is.
	 *
	 * @param context The application context.
	 * @param filename the local filename the playlist is loaded from.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The explicit max age of 0 below turns the age check off, whereas a LOAD intent built
		// without that extra gets the one-day default in onHandleIntent.
		final Intent intent = new Intent("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.LOAD", null, context, Radio207169_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/*
	 * Loads a playlist from local storage.
	 *
	 * @param filename the local filename the playlist is loaded from.
	 * @param maxAgeMillis if this is positive and the saved playlist is older than this many
	 *            milliseconds, then it will be expired, and this method will return null.
	 *
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while load is still running.
		loader = new Playlist.PlaylistLoader();

		Playlist pl = null;

		if (loader != null)
		{
			try
			{
				// Taken before the load starts. For example, with a max age of 86400000 and a
				// saved timestamp 7200000 ms earlier, millisOld is 7200000 and the playlist is
				// FRESH; at 90000000 ms old it is STALE.
				long nowMillis = System.currentTimeMillis();

				loader.load(this, filename);

				// If the loader was cancelled or failed without throwing, no status is set here,
				// so it stays LOADING from the caller, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					/*
					 * Calculate how old the saved playlist is.
					 */
					long millisOld = nowMillis - loader.timestamp;

					// With a positive max age, a negative age (a saved timestamp later than now)
					// also counts as STALE.
					if (maxAgeMillis <= 0 || (millisOld >= 0 && millisOld <= maxAgeMillis))
					{
						pl = loader.createPlaylist(this);

						setStatus(FRESH);

						// AudioService is told before onHandleIntent stores the playlist in the
						// static field and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(pl);
					}
					else setStatus(STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass; the
				// reverse order would not compile.
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Returns the status last committed by any instance, or UNKNOWN when none has been stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.gardario.Music70s.radio.Radio207169.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));

		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.gardario.Music70s.radio.Radio207169.PlaylistManager.";
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE intent will use without running
	 * LOAD.
	 */
	static void setLoadedPlaylist(final Playlist pl)
	{
		loadedPlaylist = pl;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, null filename or empty filename skips straight to the ERROR_SAVING path
		// at the end.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(SAVED);

					broadcastPlaylistSaved(filename);

					// Returning here keeps a successful save from falling through to the error
					// status and broadcast below.
					return;
				}
				catch (IOException e)
				{
					/*
					 * FileNotFoundException is a subclass of IOException.
					 */
					e.printStackTrace();
				}
			}
		}
		// Set before broadcasting because broadcastError copies the status field into the intent.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a readStatus call made right after this returns sees the
		// new value.
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();

		intent.setAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio207169.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null) intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return (status == LOADING || status == EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return (status == SAVING || status == EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Assigned here because onCreate runs before any onHandleIntent call, and every broadcast
		// method uses this field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Stops any loading or expanding still in progress; saving is left to finish.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left running; the loader is cancelled only when it is loading or
		// saving and the status is not SAVING.
		if (status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(LOADING);

				final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty filename skips loading and ends with ERROR_LOADING and an error
				// broadcast below.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a CANCEL that arrived during
					// the load reports CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();

							loadedIntent.setAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							loadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}
					else
					{
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						final Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);

						return;
					}
				}

				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if ("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(EXPANDING);

				Playlist pl = null;
				// This local shadows the static field, which is why the expanded playlist is
				// stored through the class name further down.
				Playlist loadedPlaylist = getLoadedPlaylist();
				
				if (loadedPlaylist != null)
				{
					final String id = loadedPlaylist.id;
					// Each array resource ID is 0 when its extra is absent, so the sender has to
					// supply all four.
					final int filesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off even when the flag is set; a null
					// filename with the flag set reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// This catches only a CANCEL seen before expansion starts; one arriving during
					// expand is caught by the expander.isCancelled check below.
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources r = getResources();
						
						if (r != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// mid-expansion.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							
							if (expander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								// Metadata is copied from the loaded playlist so the built
								// playlist carries it over.
								expander.description = loadedPlaylist.description;
								expander.genre = loadedPlaylist.genre;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (pl != null)
					{
						setStatus(EXPANDED);
						
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (pl != null)
						{
							final Intent expandedIntent = new Intent();

							expandedIntent.setAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Radio207169_PlaylistManager.loadedPlaylist = pl;

							expandedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// When saving follows, savePlaylist replaces EXPANDED with SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(pl, filename);
							return;
						}
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				}
				// Reached only when no playlist was loaded, so the error broadcast carries neither
				// filename nor id.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if ("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(SAVING);
				// Saves whatever the static field holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.CANCEL".equals(action))
			{
				// Runs on the main thread before the intent is queued, so these flags reach a job
				// already running in onHandleIntent instead of waiting behind it.
				cancelled = true;

				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, where that
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
