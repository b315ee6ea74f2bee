/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with the shared prefix. The last
 * loaded or expanded playlist lives in a static field shared by all three operations: a LOAD fills
 * it, an EXPAND reads and replaces it, and a SAVE writes it out. Each step also records a
 * PlaylistStatus in private SharedPreferences, so other components can poll progress through the
 * static is* helpers. A CANCEL request is acted on in onStartCommand on the main thread, where it
 * sets flags that the worker checks after loading or expanding.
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

public class Radio77104_PlaylistManager extends IntentService {
	/**
	 * Holds the result of the most recent successful LOAD or EXPAND; it stays null until one
	 * succeeds, and in that state EXPAND fails and SAVE reports ERROR_SAVING.
	 */
	private static Playlist loadedPlaylist = null;
	private static String actionPrefix =
		"com.gardario.Music70s.radio.Radio77104.PlaylistManager.";
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionPrefix + "action.LOAD", null,
			context,	Radio77104_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
			"com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the status last written by writeStatus, falling back to UNKNOWN when no status has
	 * been stored yet; a stored string that is not an enum name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.gardario.Music70s.radio.Radio77104.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * Returns the built playlist only when loading succeeds and the file is fresh enough; every
	 * other path returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		long playlistAgeMillis;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long curTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() ||
					playlistLoader.hasFailed())
				{
					// Don't do anything - playlist will be null
					}
				else {
					// The age is measured from the time taken before load started, so the time
					// spent reading the file is not counted.
					playlistAgeMillis = curTime - playlistLoader.timestamp;
					// Any maximum at or below zero accepts the file; otherwise the age must fall
					// within the limit. For example, with the one-day default of 86400000 ms, a
					// file aged 90000000 ms is marked STALE, and a timestamp in the future, which
					// gives a negative age, is also STALE.
					if ((maxAgeMillis <= 0) || (playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis)) {
						p = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return p;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null or empty filename, a null playlist and an IOException all reach the shared
	 * ERROR_SAVING path at the end; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
			(filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory copy used by the broadcasts and onDestroy in step with the copy that
	 * other components read through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell which error happened from this one
		// broadcast action.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",	filename);
		if (playlistId != null)
			intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",	filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			"com.gardario.Music70s.radio.Radio77104.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus calls made right after this one see
				// the new value.
				editor.commit();
			}
		}
	}

	public Radio77104_PlaylistManager() {
		super("Radio77104_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is left alone while the status is SAVING, so destroying the service
		// does not cut a save short; in any other state, a loader that is still loading or saving
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
			}
		super.onDestroy();
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {  // this can still be null
			final String action = intent.getAction();
			// Prefixing an empty string means a null prefix becomes the text "null" rather than
			// throwing.
			if (("" + actionPrefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					 1000L * 60L * 60L * 24L);
				Playlist p = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				p = loadPlaylist(filename, maxAgeMillis);
				// The cancel flags are checked only after loadPlaylist returns, so a cancel that
				// arrives in the middle still lets the load finish before the result is dropped.
				if (cancelled ||
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (p != null) {
					Intent bintent = new Intent();
					bintent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stores the playlist before the broadcast is sent, so receivers that call
					// getLoadedPlaylist get the new one.
					loadedPlaylist = p;
					bintent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
					bintent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(bintent);
				}
				else {
					Intent bintent = new Intent();
					bintent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set inside loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, tells receivers why no playlist came back.
					bintent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
					bintent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bintent);
				}
			}
			else if (("" + actionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = loadedPlaylist.id;
					Playlist p = null;

					// Resources
					int filesResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// File name under which to save resulting playlist
					String filename = intent.getStringExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");

					// Save after expanding if filename is not empty and the
					// extra "SAVE_AFTER_EXPANDING" is true; ignore otherwise
					boolean saveAfterExpanding = false;
					// Only a filename that differs from the empty string can turn on saving after
					// expansion.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							"com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (null == loadedPlaylist) {
						p = null;
					}
					else {
						Resources resources = getResources();
						if (null == resources) {
							p = null;
						}
						else {
							// The expander is given the id and name of the loaded playlist, and
							// the lines after this copy over its other metadata, so the expanded
							// result keeps the same identity.
							playlistExpander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								String files[] = resources.getStringArray(
									filesResId);
								String titles[] = resources.getStringArray(
									titlesResId);
								String descriptions[] =
									resources.getStringArray(
										descriptionsResId);
								String trackTypes[] = resources.getStringArray(
									trackTypesResId);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.genre = loadedPlaylist.genre;
								playlistExpander.category = loadedPlaylist.category;

								p = playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so an expansion that was cancelled reports
					// CANCELLED_EXPANDING even when a playlist was built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before loadedPlaylist is replaced below, so it
						// receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (p != null) {
						Intent bintent = new Intent();
						bintent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = p;
						bintent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(bintent);
					}

					if (saveAfterExpanding) {
						savePlaylist(p, filename);
					}
				}
			}
			else if (("" + actionPrefix + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself, and moves to ERROR_SAVING when no
				// playlist is loaded or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
					intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME"));
			}
			else if (("" + actionPrefix + "action.CANCEL").equals(action)) {
			}
		}
	}

	@Override // Service override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (("" + actionPrefix + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
