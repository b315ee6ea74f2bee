/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist, handling
 * one intent at a time on its worker thread. LOAD reads a saved file through PlaylistLoader and
 * rejects it when it is older than a maximum age. EXPAND builds a full playlist from the current
 * one plus four string-array resources through PlaylistExpander, and SAVE writes the current
 * playlist back out. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so static helpers can poll progress, and reports its outcome as a local
 * broadcast. A CANCEL intent is caught in onStartCommand, before it is queued, so it can stop work
 * already running.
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

public class Radio77121_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; LOAD and EXPAND replace it on success,
	 * and EXPAND and SAVE read it, so both depend on an earlier LOAD or setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;
	// Set the default max playlist age (one day), in milliseconds
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing here resets it to false, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread may be using it.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the value setStatus last wrote to preferences; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio77121_PlaylistManager() {
		super("Radio77121_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
	 * check in loadPlaylist; an intent without that extra falls back to the one-day default
	 * instead.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {

		final Intent intent = new Intent(Radio77121_PlaylistManager.Actions.LOAD, null, context,
				Radio77121_PlaylistManager.class);

		intent.putExtra(Extras.FILENAME, filename);
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the saved playlist. Returns null if it is older than
	 * maxAgeMillisecs (when that is positive) or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent loading is not counted in
				// the file's age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here and returns null; onHandleIntent
				// detects cancellation through loader.isCancelled(), while a failed load leaves
				// the status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, diff
					// is over the limit, so STALE is set and null is returned. A timestamp in the
					// future gives a negative diff and is also stale. With maxAge 0 or less, any
					// age is accepted.
					final long diff = currentTimeMillis - loader.timestamp;
					if (maxAgeMillisecs > 0L && (diff < 0L || diff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller stores the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file sets NOT_FOUND without a stack trace, and the caller reports it
				// through PLAYLIST_NOT_LOADED, not ERROR.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so callers without a service instance can poll
	 * progress; returns UNKNOWN if nothing has been stored. The stored string must be a
	 * PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.gardario.Music70s.radio.Radio77121.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.gardario.Music70s.radio.Radio77121.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio77121_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an ERROR
		// broadcast. Otherwise SAVING is recorded before the write and SAVED after it, followed by
		// PLAYLIST_SAVED.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the field lets onStartCommand cancel it; onDestroy skips
			// cancelling while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change in this class goes through here, so the field and the stored preference
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();

		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77121.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn the kind of failure from the STATUS extra, which carries the current status;
	 * the filename and playlist ID are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Extras.STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Extras.FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class goes through this manager, so it reaches only receivers
		// registered in this app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed, an active load is cancelled but a save in progress is
		// left to finish; a pending or running expansion is cancelled as well.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {

			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
		// never overlap within one instance.
		if (intent != null) {
			String action = intent.getAction();

			if (Actions.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Extras.FILENAME);

				// Without the extra the limit is one day; createLoadIntent always sends 0, which
				// turns the check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						Extras.MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a result: even if a playlist was built, a CANCEL that
					// arrived meanwhile is reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent newIntent = new Intent();

							newIntent.setAction(Broadcasts.PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							newIntent.putExtra(Extras.FILENAME, filename);
							newIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(newIntent);
						}
					}
					else {
						// A null result without cancellation covers STALE, NOT_FOUND,
						// ERROR_LOADING, or a failed load still at LOADING; the STATUS extra tells
						// them apart.
						final Intent newIntent = new Intent();

						newIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);

						newIntent.putExtra(Extras.STATUS, status.name());
						newIntent.putExtra(Extras.FILENAME, filename);

						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion uses whatever playlist LOAD or setCurrentPlaylist last stored; with
				// none it fails with ERROR_EXPANDING.
				final Playlist unexpandedPlaylist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = unexpandedPlaylist.id;

					// The four IDs name string arrays that the expander combines into tracks; a
					// missing extra defaults to 0.
					final int filesId = intent.getIntExtra(Extras.FILES_RES_ID, 0);

					final int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);

					final int descriptionsId = intent.getIntExtra(
							Extras.DESCRIPTIONS_RES_ID, 0);

					final int trackTypesId = intent
							.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(Extras.FILENAME);

					// A save is requested only if the flag is set and the filename is not empty. A
					// null filename still passes this test and then fails in savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(
							Extras.SAVE_AFTER_EXPANDING,
							false)
							&& !"".equals(filename);

					// A CANCEL received before this point returns here and leaves currentPlaylist
					// unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.name);

							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesId);

								final String[] titles = resources
										.getStringArray(titlesId);

								final String[] descriptions = resources
										.getStringArray(descriptionsId);

								final String[] trackTypes = resources
										.getStringArray(trackTypesId);

								// Metadata is copied from the unexpanded playlist before expand,
								// so the built playlist keeps its author, genre, description and
								// category.
								expander.author = unexpandedPlaylist.author;
								expander.genre = unexpandedPlaylist.genre;
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;

								expandedPlaylist = expander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// The status, the AudioService notice, the replacement of currentPlaylist
						// and the PLAYLIST_EXPANDED broadcast all come before the optional save,
						// which then writes expandedPlaylist.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (expandedPlaylist != null) {

							final Intent newIntent = new Intent();

							newIntent
							.setAction(Broadcasts.PLAYLIST_EXPANDED);

							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							newIntent.putExtra(Extras.PLAYLIST_ID,
									expandedPlaylist.id);

							broadcastManager.sendBroadcast(newIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (Actions.SAVE.equals(action)) {
				// SAVE writes currentPlaylist; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(Extras.FILENAME));
			}
			else if (Actions.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// earlier work is still in onHandleIntent. The intent is still passed on to the queue,
		// where onHandleIntent ignores it.
		if (intent != null
				&& Actions.CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static class Actions {

		static final String LOAD = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.action.LOAD",
				SAVE = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.action.SAVE",
				EXPAND = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.action.EXPAND",
				CANCEL = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.action.CANCEL";

	}

	private static class Broadcasts {

		static final String ERROR = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.broadcast.ERROR",
				PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.broadcast.PLAYLIST_SAVED",
				PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.broadcast.PLAYLIST_LOADED",
				PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	}

	private static class Extras {

		static final String TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS",
				PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID",
				TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
				FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
				MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
				DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	}

}
