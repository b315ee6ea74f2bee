/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Callers start it with an action intent, and
 * onHandleIntent dispatches on that action. Each step records its progress with setStatus. The
 * latest loaded or expanded playlist is kept in a static field that other classes read through
 * getCurrentPlaylist. The status is also written to shared preferences, so static helpers such as
 * isLoadingOrExpanding can query it from any context. A CANCEL intent is acted on in
 * onStartCommand, ahead of the queue, and flags the running loader or expander so the worker stops
 * early.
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

public class Radio77135_PlaylistManager extends IntentService
{
	/**
	 * Set only by a CANCEL intent on the main thread and read by the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept as fields so onStartCommand and onDestroy can mark the active loader or expander as
	 * cancelled from another thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistReader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; other classes read and replace it through the static accessors.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status, which broadcastError reads; setStatus also persists it so
	 * getStatus can read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private final static String
		ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77135.PlaylistManager.";
	
	private final static String
		PREFS_NAME = "com.gardario.Music70s.radio.Radio77135.PlaylistManager";
	
	private final static String
		EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.";
	
	/**
	 * Incoming request actions handled in onHandleIntent, except CANCEL, which onStartCommand
	 * handles.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD",
		ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE",
		ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";
	
	/**
	 * Outgoing local broadcast actions; each carries CATEGORY_DEFAULT and, where relevant, the
	 * extras declared below.
	 */
	public final static String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";	
	public final static String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";	
	public final static String ACTION_ERROR =
		ACTION_PREFIX + "broadcast." + "ERROR";
	
	public final static String
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public Radio77135_PlaylistManager()
	{
		super("Radio77135_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio77135_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // Effectively removes age limit
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Initialize the class member "broadcastManager"
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled here, so its file write can complete, while a load
		// or an expansion is stopped when the service is torn down.
		if ((status != PlaylistStatus.SAVING) && (playlistReader != null)
			&& (playlistReader.isLoading() || playlistReader.isSaving()))
		{
			playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
			&& (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Each branch sets its status
	 * before doing any work, so other components see LOADING, EXPANDING or SAVING while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_LOAD).equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day (86400000 ms); createLoadIntent passes
				// 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !(("").equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns because a CANCEL intent may
					// have set the flag or marked the loader while load was blocking.
					if (cancelled
						|| ((playlistReader != null) && playlistReader
							.isCancelled())
						|| ((playlistExpander != null) && playlistExpander
							.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						// Send a broadcast to inform the app that the data
						// has been loaded, including the "filename".
						Intent intentPlaylistLoaded =
							new Intent();
						intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
						intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; // So it'll be available
													// via
													// getCurrentPlaylist()
						intentPlaylistLoaded.putExtra(EXTRA_FILENAME,
							filename);
						intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistLoaded);
						return;
					}
					// The selected file was NOT loaded.
					Intent intentPlaylistNotLoaded =
						new Intent();
					intentPlaylistNotLoaded
						.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentPlaylistNotLoaded.putExtra(EXTRA_STATUS,
						status.name());
					intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename); 
					broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
				}
				else
				{
					// A null or empty filename is reported as a loading error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_EXPAND).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;
					boolean savePlaylist = false;
					Resources resources = null;
					String[] audioFiles = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename extra other than
					// the empty string.
					if (!("")
							.equals(savePlaylistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false))
					{
						savePlaylist = true;
					}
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
							if ((resources = getResources()) != null)
							{
								playlistExpander =
									new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.name);
								if (playlistExpander != null)
								{
									// The four arrays are looked up by the resource ids from the
									// intent and passed in this order to expand, whose result is
									// then built into the new playlist.
									audioFiles =
										resources.getStringArray(filesResId);
									titles =
										resources.getStringArray(titlesResId);
									descriptions =
										resources
											.getStringArray(descriptionsResId);
									trackTypes =
										resources
											.getStringArray(trackTypesResId);
									// Metadata of the source playlist is copied onto the expander
									// before expand runs.
									playlistExpander.description =
										sourcePlaylist.description;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.genre = sourcePlaylist.genre;
									playlistExpander.category = sourcePlaylist.category;
									playlist =
										playlistExpander.expand(audioFiles,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// The expander may be cancelled from onStartCommand while expand runs, so this
					// check comes before the result is treated as a success.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, not the expanded one,
						// and this happens before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null)
						{
							Intent intentPlaylistExpanded =
								new Intent();
							intentPlaylistExpanded
								.setAction(ACTION_PLAYLIST_EXPANDED);
							intentPlaylistExpanded
								.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // So it'll be available
														// via
														// getCurrentPlaylist()
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(intentPlaylistExpanded);
						}
						// The save runs after the EXPANDED broadcast, so a SAVED or error
						// broadcast follows it.
						if (savePlaylist)
						{
							savePlaylist(playlist, savePlaylistFilename);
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
					// There is no current playlist to expand, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_SAVE).equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports an error when none is
				// set.
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ((ACTION_CANCEL).equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Updates the field that broadcastError reads and persists the same value under the key
	 * STATUS, which getStatus reads.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Writes the playlist to the file through a loader that wraps it. On success it sets SAVED and
	 * sends PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all end
	 * in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null
			&& !("").equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can mark it while the file is being written.
			playlistReader = new Playlist.PlaylistLoader(playlist);
			if (playlistReader == null)
			{
				return;
			}
			try
			{
				playlistReader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// This will broadcast specific error data to the application.
		broadcastError(filename, null);		
	}

	private void broadcastPlaylistSaved(String filename)
	{
		// Send a broadcast to inform the app that the data
		// has been saved. Include the "filename" so we can
		// figure out it was the saved file.
		Intent intentPlaylistSaved =
			new Intent();
		intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
		intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentPlaylistSaved.putExtra(EXTRA_FILENAME,
			filename);
		broadcastManager.sendBroadcast(intentPlaylistSaved);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so getStatus already sees the new value
	 * when the following broadcast goes out.
	 */
	private void saveStatus(final String key,
		PlaylistStatus value)
	{
		SharedPreferences sp =
			getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(key, value.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Sends ACTION_ERROR with the current status name. The filename and playlist id are added only
	 * when non-null, so receivers must allow for absent extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intentPlaylistError =
			new Intent();
		intentPlaylistError
			.setAction(ACTION_ERROR);
		intentPlaylistError
			.addCategory(Intent.CATEGORY_DEFAULT);
		// "status" should be set by now.
		// Return the status to the application so it will know how to
		// deal with the error.
		intentPlaylistError.putExtra(EXTRA_STATUS, status.name());
		// It's okay if the filename is null here.
		if (filename != null)
		{
			intentPlaylistError.putExtra(EXTRA_FILENAME,
				filename);
		}
		if (playlistId != null)
		{
			intentPlaylistError.putExtra(
				EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentPlaylistError);		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistReader != null)
				{
					playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the file into a new loader and turns it into a Playlist, or returns null with a status
	 * that says why. For example, with a 1000 ms limit, now at 5000 and a timestamp of 3500, the
	 * age is 1500, so the status becomes STALE and null is returned. A timestamp later than now
	 * gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistReader = new Playlist.PlaylistLoader();
		if (playlistReader != null)
		{
			try
			{
				// Taken before load so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistReader.load(this, filename);
				if (!playlistReader.isCancelled() && 
						!playlistReader.hasFailed())
				{
					if (maxAgeMillisecs > 0)
					{
						long age = now - playlistReader.timestamp;
						if ((age < 0l) || (age > maxAgeMillisecs))
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// If the loader was cancelled without failing, neither branch runs: status
					// stays LOADING, null is returned, and onHandleIntent reports the
					// cancellation.
					playlist = playlistReader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistReader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component, even when no instance of this service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
			getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
			getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when the preferences hold no STATUS entry; otherwise it maps the stored name
	 * back to its enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				status =
					PlaylistStatus.valueOf(sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist that the next EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
}
