/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a PlaylistStatus to private
 * SharedPreferences so that static helpers such as isLoading can read it from any context. A
 * loaded or expanded playlist is kept in a static field that other classes reach through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE work on that stored playlist, so a
 * successful LOAD or a setCurrentPlaylist must come first. CANCEL is caught in onStartCommand
 * before it is queued; it sets flags and cancels the active loader or expander, and the worker
 * checks these after its step returns.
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

public class Radio207170_PlaylistManager
extends IntentService
{
	/**
	 * Shared by every instance; replaced after a successful LOAD or EXPAND and read by EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * which is why these fields are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile PlaylistStatus status;


	static
	{
		currentPlaylist = null;
	}


	public Radio207170_PlaylistManager()
	{
		super("Radio207170_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		return;
	}


	/**
	 * Sets the maximum age to 0, which makes loadPlaylist skip the age check and accept a playlist
	 * with any timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i;

		i = new Intent("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.LOAD", null, context, Radio207170_PlaylistManager.class);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}


	/**
	 * Returns the parsed playlist or null. On null the status is NOT_FOUND, ERROR_LOADING or
	 * STALE, or it stays LOADING when the loader reports that it was cancelled or failed; the
	 * loader is kept in playlistFile so that a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long now;
		Playlist p;

		p = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
		{
			return null;
		}

		try
		{
			now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
			{
				return null;
			}

			// With now at 5000 and a timestamp of 3000, the age is 2000; a maximum of 1500 rejects
			// the playlist and a maximum of 0 skips the check.
			long age = now - playlistFile.timestamp;

			// A positive maximum age rejects playlists that are too old or dated in the future
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			p = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
			return p;
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}


	/**
	 * Returns UNKNOWN when no STATUS key exists; valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences prefs;
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences("com.gardario.Music70s.radio.Radio207170.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}


	public static String getPrefix()
	{
		return "com.gardario.Music70s.radio.Radio207170.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
		return;
	}


	/**
	 * A null playlist or a null or empty filename fails at once. Otherwise the status goes from
	 * SAVING to SAVED with a saved broadcast, or to ERROR_SAVING when the write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist p, String fn)
	{
		if (p == null || fn == null || "".equals(fn))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fn, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(p);

		if (playlistFile == null)
		{
			return;
		}

		try
		{
			playlistFile.save(this, fn);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(fn);
			return;
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fn, null);
		return;
	}


	/**
	 * Writes every transition through to preferences, so readStatus in other components sees the
	 * same value as this field.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		saveStatus("STATUS", s);
		return;
	}


	private void sendSavedBroadcast(String filename)
	{
		Intent i;

		i = new Intent();
		i.setAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
		return;
	}


	private void saveStatus(String key, PlaylistStatus s)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio207170.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, s.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				editor.commit();
			}
		}
		return;
	}


	/**
	 * The extras carry the current status name, so receivers can tell which failure happened;
	 * filename and id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String fn, String id)
	{
		Intent i;

		i = new Intent();
		i.setAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.ERROR");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());

		if (fn != null)
		{
			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fn);
		}

		if (id != null)
		{
			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", id);
		}

		broadcastManager.sendBroadcast(i);
		return;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as saving here, because an expand with SAVE_AFTER_EXPANDING ends in a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled, so it is set before first use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A loader is cancelled only while it is loading or saving, and not while the status is
		// SAVING, so a save that is under way is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();

		if ("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
			// Without this extra the default 0x5265c00L applies; createLoadIntent always passes 0
			// instead.
			long maxAgeMillis = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);

			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(fileName, null);
				return;
			}

			Playlist p = loadPlaylist(fileName, maxAgeMillis);

			// A cancel outranks the result: a playlist that did load is discarded, currentPlaylist
			// keeps its old value, and CANCELLED_LOADING is reported.
			if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(fileName, null);
				return;
			}

			if (p != null)
			{
				if (p != null)
				{
					Intent i = new Intent();
					i.setAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = p;
					i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
					i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(i);
				}

				return;
			}

			// The status sent here is the failure loadPlaylist recorded, or still LOADING when the
			// loader reported a failure.
			Intent i = new Intent();
			i.setAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addCategory("android.intent.category.DEFAULT");
			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
			i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(i);
			return;
		}

		if ("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;

			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}

			Playlist p = null;
			String id = playlist.id;

			int filesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;

			// A null filename passes this test and reads the flag, and savePlaylist then reports
			// ERROR_SAVING; only an empty string skips the save.
			if (!"".equals(fileName))
			{
				saveAfterExpanding = intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			}
			else
			{
				Resources res = getResources();

				if (res != null)
				{
					// Stored in the field so that onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.genre = playlist.genre;
						// The four string arrays are taken from resources by id, and the
						// playlist's metadata is copied onto the expander before it runs.
						p = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns, because a cancel from the main thread can arrive while
			// it runs.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, id);
				return;
			}

			if (p != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced with the expanded copy.
				AudioService.onPlaylistExpanded(playlist);

				if (p != null)
				{
					Intent i = new Intent();
					i.setAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = p;
					i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(i);
				}

				// The save runs within this same worker call, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(p, fileName);
				}

				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, id);
			return;
		}

		Playlist p;

		if ("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING and
			// an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			p = currentPlaylist;
			String fileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
			savePlaylist(p, fileName);
			return;
		}

		if ("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.CANCEL".equals(action))
		{
			;
		}
	}


	/**
	 * CANCEL is handled here on the main thread, because onHandleIntent would see it only after
	 * the running request finishes. The flags and the loader or expander are cancelled so that the
	 * worker's checks stop it, and stopSelf is called; the intent is still passed to super, which
	 * queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
