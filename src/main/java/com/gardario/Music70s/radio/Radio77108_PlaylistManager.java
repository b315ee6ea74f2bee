/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches by action. A load reads
 * a file into the shared static playlist, an expand rebuilds that playlist with tracks from
 * resource string arrays and can save it afterwards, and a save writes the shared playlist to a
 * file. Each stage records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static query methods can check progress without a service instance. A cancel request is
 * handled in onStartCommand on the main thread, where it flags the loader and expander that the
 * worker is using.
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

public class Radio77108_PlaylistManager extends IntentService {
	/**
	 * Mirror of the last status written by setStatus, which the broadcasts read to report the
	 * outcome. It is volatile because the worker thread writes it while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand; once set, it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader used by the current load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Static, so the playlist outlives each service instance and other classes reach it through
	 * getLoadedPlaylist. This class replaces it only after a load or expand that was not
	 * cancelled.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Action strings are built from getActionPrefix, so intents and broadcast filters must use
	 * this same prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	private static final String STATUS = "STATUS";

	public Radio77108_PlaylistManager() {
		super("Radio77108_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check so a file of
	 * any age is used. Without the extra, onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Radio77108_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/**
	 * Reads filename through a new PlaylistLoader and returns the playlist only when the load was
	 * neither cancelled nor failed and the file is fresh. Otherwise it returns null after setting
	 * STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged for a cancelled or failed
	 * load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Age is measured against the time the load started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled()) {
					// cancelled - nothing loaded
				} else if (playlistFile.hasFailed()) {
					// failed - nothing loaded
				} else {
					// For example, with maxAgeMillis 86,400,000 (24 hours), a file stamped 25
					// hours ago has fileAge 90,000,000 and is stale. With maxAgeMillis 0, every
					// file counts as fresh.
					long fileAge = now - playlistFile.timestamp;
					// with a max age > 0, a file that is too old or dated in the future is stale
					if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
						// stale
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// fresh
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist here, before onHandleIntent
						// stores it as the shared playlist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Status checks read the persisted value rather than the field, so they work from any
	 * component without an instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it writes the file and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING
	 * and broadcasts an error if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS,status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is the enum constant
	 * name written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.gardario.Music70s.radio.Radio77108.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// written synchronously with commit()
	private void saveStatus(String key, PlaylistStatus status) {
		// The preferences name must match the one readStatus uses, or status checks would see
		// UNKNOWN.
		SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77108.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which stage failed. The
	 * filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so the broadcast helpers have it before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless the status is SAVING, a loader still loading or saving is marked cancelled so its
		// work stops; a running save is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			// cancel the unfinished load
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel(); // stop the expander
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent, since
				// createLoadIntent always puts 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24L*60L*60L*1000L);
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked on the flag and on both workers, since
					// onStartCommand may have set any of them while loadPlaylist ran on this
					// thread.
					if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// cancelled - don't replace the loaded playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME,filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// no playlist was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// For a failed load, loadPlaylist leaves the status at LOADING, so that is
						// the value receivers get here. Otherwise it is STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				String playlistId = null;
				String outputFilename = null;
				boolean saveAfterExpansion = false;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A missing filename is
					// null, so it passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					outputFilename = filename;
					if (cancelled) {
						// if cancelled, don't replace the loaded playlist with it
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist!= null ? loadedPlaylist.id : null);
					} else if (loadedPlaylist != null) {
						// expand the loaded playlist with the tracks from the resource arrays
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the loaded playlist's id, name, description,
							// author, genre and category, then builds a new playlist from the four
							// resource arrays.
							playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id,loadedPlaylist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistBuilder.description = loadedPlaylist.description;
								playlistBuilder.author = loadedPlaylist.author;
								playlistBuilder.genre = loadedPlaylist.genre;
								playlistBuilder.category = loadedPlaylist.category;
								playlist = playlistBuilder.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// Outcomes are checked in order: a cancel already reported above, the expander
					// cancelled during expand, a built playlist, and otherwise an error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancellation has already been reported
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// if cancelled, don't replace the loaded playlist with it
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// expanded one replaces the shared playlist just below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpansion) {
							// Saving runs in this same worker call, after the EXPANDED broadcast,
							// and moves the status on to SAVED or ERROR_SAVING.
							savePlaylist(playlist,outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and checks the playlist and filename itself.
				savePlaylist(getLoadedPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents to onHandleIntent one at a time on its worker thread, so a
		// cancel queued there would wait behind the running job. Handling it here on the main
		// thread reaches the current loader and expander at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel(); // stop the expander
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.gardario.Music70s.radio.Radio77108.PlaylistManager.";
	}
}
