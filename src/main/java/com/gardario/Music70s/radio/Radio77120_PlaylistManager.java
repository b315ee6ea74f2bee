/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, keeping the
 * result in the static currentPlaylist. A load reads a file through Playlist.PlaylistLoader and
 * rejects it when older than a maximum age. An expand rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistExpander and can then save it, while a save writes
 * the current playlist to a file. Every step records a PlaylistStatus in a field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isBusy checks can poll it, and
 * reports its outcome by local broadcast. Expand and save need a playlist loaded or set
 * beforehand.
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

public class Radio77120_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names all begin with the string returned by getActionPrefix, so
	 * receivers can match on that prefix; the extra keys do not share it.
	 */
	private static final String ACTION_LOAD_PLAYLIST =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST_MGR =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.action.CANCEL";

	/**
	 * Name of the private preferences file whose "STATUS" key setStatus writes and readStatus
	 * reads.
	 */
	private static final String PLAYLIST_PREFERENCES =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager";

	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		"com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.ERROR";

	// Extras for Intents
	private static final String EXTRA_FILENAME =
		"com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource-id extras default to 0 when absent, so an expand request must carry all of
	 * them.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; it is per instance, unlike the preferences copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an Intent that loads the given playlist file regardless of its age.
	 * @param context the Context to work from.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the age check in loadPlaylist, so any readable file is accepted.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Radio77120_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static so the playlist outlives each service instance; it is the input to both expand and
	 * save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never reset, so every later load in this instance ends as
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	public Radio77120_PlaylistManager() {
		super("Radio77120_PlaylistManager");
	}

	/**
	 * The status name lets receivers tell which failure occurred; filename and id are attached
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, so it reports the last value written even when no instance is
	 * running; EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.gardario.Music70s.radio.Radio77120.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				// Empty or missing filename fails at once with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day
				long maxAgeMillis = 86400000L;
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, even a playlist that finished loading.
					if(cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				playlist = currentPlaylist;
				// The unexpanded playlist is kept so AudioService is told which playlist was
				// expanded.
				final Playlist originalPlaylist = playlist;
				boolean savePlaylist = false;
				if(playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only for a non-empty filename; a null filename still
					// passes, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// during expand or build.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes only id and name, so the remaining metadata is
								// copied over by hand.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.category = playlist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// onDestroy or a cancel request can cancel the expander while expand or
					// build runs.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast and overwrites EXPANDED with
						// SAVING, then SAVED or ERROR_SAVING.
						if(savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing is loaded, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Always saves whatever is current; savePlaylist reports an error for a null
				// playlist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL_PLAYLIST_MGR.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFERENCES,
			Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns null on every failure path and leaves the reason in the status; on success it sets
	 * FRESH and notifies AudioService before returning.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			PlaylistStatus loadStatus;
			try {
				// Taken before loading, so the age is measured from when the load began.
				final long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long elapsedMillis = currentMillis - loader.timestamp;
					// a max age of zero or less means no age limit
					if(maxAgeMillis > 0L && (elapsedMillis < 0L || elapsedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch(FileNotFoundException fnfe) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadStatus);
		}
		return playlist;
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio77120_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off; loads and expansions are
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the cancel action right away, stopping any running load or expansion,
	 * before the request would be queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL_PLAYLIST_MGR.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// The intent still goes to super, so it is queued and later ignored by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFERENCES,
			Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy recognise the save through the SAVING
			// status and spare it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Null playlist, null or empty filename, and IOException all end here with ERROR_SAVING.
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field, used by broadcasts and onDestroy, in step with the persisted copy used by
	 * the static readers.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
}
