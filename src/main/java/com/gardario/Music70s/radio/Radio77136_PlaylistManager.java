/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the current playlist in a static field that outlives each service instance. Each step
 * records its progress as a PlaylistStatus, both in memory and in SharedPreferences, so other
 * components can poll it through readStatus and the is… helpers. Each outcome is reported through
 * local broadcasts. EXPAND and SAVE act on the stored playlist, so a LOAD or a setLoadedPlaylist
 * call must come first. A CANCEL request is caught on the main thread in onStartCommand, which
 * flags the running loader or expander; the worker checks those flags after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio77136_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent matches the intent action against these strings. CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.action.CANCEL";

	/**
	 * Names the preferences file that holds the single "STATUS" key, written by setStatus and read
	 * by readStatus.
	 */
	private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77136.PlaylistManager";
	
	private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	/**
	 * Holds a maximum playlist age in milliseconds. A value of zero or less disables the age check
	 * in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only by EXPAND. An empty filename forces this to false.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four extras carry string-array resource ids, read with a default of 0 and passed
	 * straight to Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries the PlaylistStatus name in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so they stay inside this
	 * app's process.
	 */
	public static final String BROADCAST_ERROR = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77136.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * change cancel state while the worker thread uses them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * This in-memory copy is what broadcastError and the not-loaded broadcast report, so it must
	 * be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Used to determine cause of error
	
	/**
	 * Once CANCEL sets this, it stays true for this instance, so any LOAD or EXPAND that the same
	 * instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private static Playlist loadedPlaylist;
	
	/**
	 * Assigned in onCreate. Every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio77136_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio77136_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service perform action LOAD with the
	 * given file name. If the service is already performing a task this action
	 * will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio77136_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the stored playlist whatever its timestamp. Without this extra,
		// onHandleIntent would apply a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Stores the loader in the field so onStartCommand can cancel it mid-load. Returns null unless
	 * the load was neither cancelled nor failed and the age check passes; on cancel or silent
	 * failure the status stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from before the load started. For example, with startTime
					// 100000000, timestamp 20000000 and a limit of 86400000, age is 80000000, so
					// the playlist counts as FRESH. A future timestamp gives a negative age, which
					// is STALE unless the limit is 0 or less.
					long age = startTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * Returns the prefix that the ACTION_ and BROADCAST_ names share.
	 */
	public static String getPrefix() {
		return "com.gardario.Music70s.radio.Radio77136.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE use, without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An
		// IOException also falls through to it. Only a successful save returns early.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it. onDestroy does not cancel it while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(playlistFilename);
				
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each status change is persisted at once, so polling callers see progress as it happens.
		saveStatus("STATUS", status);
	}
	

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio77136_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers call setStatus first.
		i.putExtra(Radio77136_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Radio77136_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Radio77136_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand can end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load or save is otherwise cancelled, and a
		// pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// A CANCEL that arrives during the load is only noticed here, after
					// loadPlaylist returns.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast, so receivers
							// calling getLoadedPlaylist see the new one.
							loadedPlaylist = playlist;
							i.putExtra(Radio77136_PlaylistManager.EXTRA_FILENAME, playlistFilename);
							i.putExtra(Radio77136_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						return;
					} else {
						// The status extra tells why loading stopped: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Radio77136_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Radio77136_PlaylistManager.EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(i);
						return;
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion reads the playlist held in the static field. With none, the request
				// ends as ERROR_EXPANDING with no ids attached.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing (null) filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived earlier stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata so the built playlist
								// keeps it. expand pairs the four arrays.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist with the expanded one before
							// broadcasting its id.
							loadedPlaylist = expandedPlaylist;
							i.putExtra(Radio77136_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						// Saving happens after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error. The status then
						// moves on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently stored. If none is stored, the request ends
				// as an ERROR_SAVING broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a worker
	 * task is still running. stopSelf leads to onDestroy. The CANCEL intent still reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
