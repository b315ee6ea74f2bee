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

/**
 * This is an {@link IntentService} that manages loading and saving of
 * {@link Playlist}s, as well as expanding the current {@code Playlist} from
 * string-array resources.<br>
 * Because this is an {@code IntentService}, operations are initiated via
 * {@code Intent}s whose action selects the operation (LOAD, EXPAND, SAVE or
 * CANCEL). A load {@code Intent} can be created with
 * {@link #createLoadIntent(Context, String)}.<br>
 * Results are sent as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR).<br>
 * <br>
 * The current status is also stored in the private preferences, so other
 * classes can check it with {@link #readStatus(ContextWrapper)},
 * {@link #isExpanding(ContextWrapper)},
 * {@link #isLoadingOrExpanding(ContextWrapper)} and
 * {@link #isSavingOrExpanding(ContextWrapper)}.
 */
public class Radio77099_PlaylistManager extends IntentService {
	/**
	 * The status of this {@code PlaylistManager}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A {@code PlaylistLoader} instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * A {@code PlaylistExpander} instance.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Tells whether the operations were canceled.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts go only to receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The {@code Playlist} that's currently loaded into memory.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Returns an {@code Intent} to launch this {@code PlaylistManager} to load a
	 * playlist from the specified file, regardless of its age.
	 * 
	 * @param context                 The context.
	 * @param filename                The filename of the playlist to load.
	 * 
	 * @return                        An {@code Intent} that can be used to launch
	 *                                this {@code PlaylistManager}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Actions start with getActionPrefix(); the extra keys below use a different prefix and
		// must match onHandleIntent exactly.
		String LOAD_ACTION = "com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.LOAD";
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Radio77099_PlaylistManager.class);
		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to 86400000 ms (24 × 60 × 60 × 1000, one day).
		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Loads a {@code Playlist} from the specified filename.
	 * 
	 * @param filename                The filename.
	 * @param maxAgeMillisecs         The maximum age (in milliseconds) of the
	 *                                file; 0 or less accepts any age.
	 * @return                        The {@code Playlist}, or {@code null} if
	 *                                loading the {@code Playlist} wasn't possible.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		try {
			long start = System.currentTimeMillis();
			// Only the header is read first, so a stale file is rejected before the whole playlist
			// is parsed.
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// A timestamp later than start gives a negative age, which counts as stale.
				// Example: start 10000, timestamp 4000, max 5000 gives age 6000, so STALE.
				long age = start - loader.timestamp;
				
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// Load the playlist.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			// This must stay before the IOException catch, since FileNotFoundException is a
			// subclass and would otherwise never be reached.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status of this {@code PlaylistManager} from the
	 * application's private preferences.
	 * 
	 * @param context                 The context.
	 * 
	 * @return                        The read status value, or
	 *                                {@code UNKNOWN} if no status
	 *                                could be read.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus mgrStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			context.getSharedPreferences("com.gardario.Music70s.radio.Radio77099.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusName =
					sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no current
				// constant, for example after a constant is renamed.
				mgrStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return mgrStatus;
	}
	
	/**
	 * Creates a new {@code PlaylistManager}.
	 */
	public Radio77099_PlaylistManager() {
		// Can't have any parameters in constructor - use onCreate
		// instead.
		super("Radio77099_PlaylistManager");
	}

	/**
	 * Returns the prefix of this {@code PlaylistManager}'s actions.
	 * 
	 * @return                        The action prefix, ending with a period.
	 */
	public static String getActionPrefix() {
		// The extra keys ("...radio.PlaylistManager.extra.") do not start with this prefix.
		return "com.gardario.Music70s.radio.Radio77099.PlaylistManager.";
	}
	
	/**
	 * Returns the application-wide current {@code Playlist}.
	 * 
	 * @return                        The current {@code Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the application-wide current {@code Playlist}.
	 * 
	 * @param playlist                The new current {@code Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Checks whether the {@code Playlist} is being expanded.
	 * 
	 * @param context                 The context.
	 * 
	 * @return                        {@code true} if the {@code Playlist}
	 *                                is being expanded and {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus mgrStatus = readStatus(context);
		return mgrStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether a {@code Playlist} is being loaded or expanded.
	 * 
	 * @param context                 The context.
	 * 
	 * @return                        {@code true} if a {@code Playlist} is
	 *                                being loaded or is being expanded, and
	 *                                {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether a {@code Playlist} is being saved or expanded.
	 * 
	 * @param context                 The context.
	 * 
	 * @return                        {@code true} if a {@code Playlist} is
	 *                                being saved or is being expanded, and
	 *                                {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Called when this {@code Service} is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when this {@code Service} is destroyed. Stops loading (unless a
	 * save is in progress) and expanding that are still running.
	 */
	@Override
	public void onDestroy() {
		// onStartCommand runs on the main thread while onHandleIntent runs on the worker thread,
		// which is why these fields are volatile. A running save is left to finish; only reading
		// or writing outside SAVING is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Performs the operation selected by the {@code Intent}'s action: loading,
	 * expanding or saving a {@code Playlist}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if ("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before any check, so isLoadingOrExpanding() returns true from here
			// on.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs =
				intent.getLongExtra(
					"com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			
			// A missing or empty filename is reported as an ERROR broadcast. A null filename adds
			// no FILENAME extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Cancellation wins even when a playlist was read: the current playlist is not
			// replaced and no LOADED broadcast is sent.
			if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					String actionPlaylistLoaded = "com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_LOADED";
					broadcastIntent.setAction(actionPlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast is sent, so receivers
					// calling getCurrentPlaylist() see the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				String actionPlaylistNotLoaded = "com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
				broadcastIntent.setAction(actionPlaylistNotLoaded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = getCurrentPlaylist();
			
			// EXPAND needs a playlist already held in the static currentPlaylist, for example from
			// an earlier LOAD.
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String sourcePlaylistId = source.id;
			Playlist playlist = null;
			
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			filesResId =
				intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", filesResId);
			titlesResId =
				intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
			descriptionsResId =
				intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
			trackTypesResId =
				intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
			
			String saveToFilename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
			boolean doAfterExpand = false;
			// A null filename still passes this test; if SAVE_AFTER_EXPANDING is set, savePlaylist
			// then reports ERROR_SAVING.
			if (!"".equals(saveToFilename)) {
				doAfterExpand =
					intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			// cancelled is only ever set to true, so it stays set for the lifetime of this service
			// instance.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources res = getResources();
				if (res != null) {
					expander =
						new Playlist.PlaylistExpander(source.id, source.name);
					
					if (this.expander != null) {
						// The four resource IDs default to 0. With 0, getStringArray throws
						// Resources.NotFoundException, which is not caught here.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.author = source.author;
						this.expander.genre = source.genre;
						this.expander.description = source.description;
						this.expander.category = source.category;
						playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A CANCEL received during expansion overrides a built playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(source);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					String actionPlaylistExpanded = "com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
					broadcastIntent.setAction(actionPlaylistExpanded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs after the EXPANDED broadcast and moves the status on to SAVING,
				// then SAVED or ERROR_SAVING.
				if (doAfterExpand) {
					savePlaylist(playlist, saveToFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		} else if ("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled by onStartCommand
		}
	}
	
	/**
	 * Handles cancellation before the {@code Intent} is queued: if the
	 * {@code Intent}'s action is CANCEL, cancellation is flagged, the loader
	 * and the expander are cancelled and this {@code Service} is stopped.
	 * 
	 * @param intent                  The {@code Intent} that is starting this {@code Service}.
	 * @param flags                   Additional data about this start request.
	 * @param startId                 A unique integer representing this specific
	 *                                request to start.
	 * 
	 * @return                        The result of {@code super.onStartCommand}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.gardario.Music70s.radio.Radio77099.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is handled here rather than in onHandleIntent, because the worker thread
				// would only reach it after the running operation finished.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels any loader or expander still
				// active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Saves the {@code Playlist} to a file with the specified filename.
	 * 
	 * @param playlist                The {@code Playlist} to save.
	 * @param filename                The {@code String} representing the filename the
	 *                                playlist should be saved to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Returns without writing if there is nothing to save or no target file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets this {@code PlaylistManager}'s status.
	 * 
	 * @param status The {@code PlaylistManager}'s new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field for its STATUS extra, so setStatus must be called before
		// broadcasting.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Updates the status of this {@code PlaylistManager} by updating the
	 * {@code SharedPreferences} key/value pair.
	 * 
	 * @param key                     The key to modify.
	 * @param value                   The new value.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs =
			getSharedPreferences("com.gardario.Music70s.radio.Radio77099.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus() in other components sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a broadcast to notify that a playlist has been saved.
	 * 
	 * @param filename                The filename of the saved {@code Playlist}.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		String actionPlaylistSaved = "com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.PLAYLIST_SAVED";
		broadcastIntent.setAction(actionPlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends a broadcast to notify that an error occurred. The broadcast
	 * carries the current status; the filename and the playlist ID extras
	 * are added only when they aren't {@code null}.
	 * 
	 * @param filename                The filename of the {@code Playlist}
	 *                                that the error occurred on.
	 * @param playlistId              The ID of the {@code Playlist}
	 *                                that the error occurred on.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		String actionError = "com.gardario.Music70s.radio.Radio77099.PlaylistManager.broadcast.ERROR";
		broadcastIntent.setAction(actionError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
