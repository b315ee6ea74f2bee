/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each step records a
 * status in a volatile field and also in private shared preferences, so the static readers can
 * query progress without a service instance, and each step reports its outcome through a local
 * broadcast. A successful load or expansion replaces the static current playlist, which expand and
 * save then read, so both of those need a load to have happened first. Cancel intents are handled
 * in onStartCommand on the main thread by flagging the loader and expander, and the worker thread
 * checks those flags.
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

public class Radio77114_PlaylistManager extends IntentService {
	/**
	 * Static so that the constant initializers below can call it while the class initializes.
	 */
	public static String getPrefix() {
		return "com.gardario.Music70s.radio.Radio77114.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/**
	 * Package-visible so that receivers in the same package can filter on these actions.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	// The extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance within the process; successful load and
	 * expand set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy and in the broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread in onStartCommand and read by the worker thread; nothing here clears
	 * it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not an enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.gardario.Music70s.radio.Radio77114.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so the new status is persisted before the caller goes on to
	 * send its broadcast.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77114.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio77114_PlaylistManager() {
        super("Radio77114_PlaylistManager");
    }

	/**
	 * These read the persisted status rather than the field, so any component with a context can
	 * call them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file at any age, so the one-day default in
	 * onHandleIntent only applies to load intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77114_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy, so cancelling works by
	 * marking the live loader and expander. The cancel intent is still passed to super, which
	 * queues it, and it reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null) this.playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only for a fresh load and null otherwise; in the null cases the status
	 * records why (NOT_FOUND, STALE or ERROR_LOADING), or a cancel leaves it for the caller to
	 * report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
			try {
				long now = System.currentTimeMillis(),
				     creationTime = 0,
				     ageMillisecs = 0;
				this.playlistLoader.load(this, filename);
				// Check now in case cancel was pressed while reading the file.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					// A cancel is reported by the caller, so only a failure sets a status here.
					if (this.playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					creationTime = this.playlistLoader.timestamp;
					ageMillisecs = now - creationTime;
					// For example, with a max age of 86400000 and a file written two hours ago,
					// the age of 7200000 is in range and the load is FRESH. A timestamp in the
					// future gives a negative age, which is STALE unless max age is 0 or less.
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = this.playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} 
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}
	
	/**
	 * A null playlist (no prior load) or a null or empty filename skips writing and goes straight
	 * to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			error = true;
		}
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that cancel and onDestroy reach the loader that is currently
			// saving.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
			else {
				return;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which stage failed or was cancelled.
	 */
	private void sendErrorBroadcast(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Intents are handled one at a time in arrival order, so a save queued after a load sees the
	 * playlist that the load set.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
    	Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the read so that isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    	if ((filename == null) || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		sendErrorBroadcast(filename, null);
		    	}
	            else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can show up as the flag, the loader state or the expander state,
					// depending on when it arrived; any of them turns the result into
					// CANCELLED_LOADING.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
		            // A null Playlist here means there was an error from which the caller can't recover and must therefore be notified.
		            if (playlist != null) {
		            	if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before sending, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            	return;
		            }
					// Reached for NOT_FOUND, STALE and ERROR_LOADING; EXTRA_STATUS tells receivers
					// which one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
		    	}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist;
				playlist = null;
				// Without a prior load this is null, and the else branch below reports
				// ERROR_EXPANDING with a null id.
				loadedPlaylist = currentPlaylist;
				String id = null;
				if (loadedPlaylist != null) {
					boolean saveAfterExpanding = false;
					id = loadedPlaylist.id;
					// A missing extra leaves an id at 0, which is not a valid resource id, so
					// getStringArray would throw for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test too; savePlaylist then rejects it as
					// ERROR_SAVING.
					if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);	
							if (playlistExpander != null) {
								String[] itemFilenames = resources.getStringArray(filesResId),
										 itemTitles = resources.getStringArray(titlesResId),
										 itemDescriptions = resources.getStringArray(descriptionsResId),
										 itemTrackTypes = resources.getStringArray(trackTypesResId);
								// Copies the metadata so the expanded playlist keeps the loaded
								// playlist's description, author, image and genre.
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlistExpander.genre = loadedPlaylist.genre;
								playlist = playlistExpander.expand(itemFilenames, itemTitles, itemDescriptions, itemTrackTypes).build();
							}
						}
					}
					// A null Playlist here means there was an error from which the caller can't recover and must therefore be notified.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the loaded playlist, while currentPlaylist and the
                        // broadcast below take the expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
	                	if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(broadcastIntent);
	                	}
	                	// The save runs on this same worker call, so the status moves from
	                	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
	                	}
	            	}
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
		            }
				}
				else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point, which is null if nothing has
				// been loaded yet.
				setStatus(PlaylistStatus.SAVING);
				Playlist loadedPlaylist;
				loadedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * The loader is left alone while the status is SAVING, so a write in progress is not cut off;
	 * the expander is cancelled if it is running or pending.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((this.playlistLoader != null) && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
