/*
 * Runs playlist loading, expanding and saving as queued background work, with one worker handling
 * one request at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static query methods
 * can read progress from other components without a service instance. The playlist that was last
 * loaded or expanded is kept in a static field. Expand and save work on that shared playlist, so a
 * load or an expand normally comes first. Cancel requests are caught on delivery and flag the
 * loader and expander currently in use.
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

public class Radio81499_PlaylistManager
extends IntentService
{
	/**
	 * Set in onCreate; every broadcast method relies on it, so none may run before the service is
	 * created.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Static, so it outlives a single service instance and is what the static getter returns to
	 * other components.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request; the load and expand branches check it after their long-running
	 * steps.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX =
	"com.gardario.Music70s.radio.Radio81499.PlaylistManager.";
	static final String ACTION_LOAD =
	ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND =
	ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE =
	ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL =
	ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED =
	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
	ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_PREFIX =
	"com.gardario.Music70s.radio.PlaylistManager.extra.";
	static final String EXTRA_FILENAME =
	EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID =
	EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
	EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
	EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
	EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
	EXTRA_PREFIX + "STATUS";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day; the product fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
	24*60*60*1000;
	
	private static final String STATUS_SHARED_PREFERENCES_NAME =
	"com.gardario.Music70s.radio.Radio81499.PlaylistManager";
	private static final String STATUS_PREFERENCE_NAME =
	"STATUS";
	
	public Radio81499_PlaylistManager() {
		super("Radio81499_PlaylistManager");
	}
	
	/**
	 * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist,
	 * so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context,
			String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Radio81499_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or exception. Only the stale, not-found and
	 * I/O-error paths change the status, so a cancelled or failed load leaves it at the caller's
	 * LOADING.
	 */
	private Playlist loadPlaylist(String fileName,
			long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load rather than
				// its end.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() ||
						loader.hasFailed()) return playlist;
				long age = now - loader.timestamp;
				// A negative age means the timestamp is later than now, and that counts as stale too.
				// For example, with maxAge 86,400,000 and a file loaded 25 hours ago, age is
				// 90,000,000, so the status is STALE and null is returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The audio service is told only after a fresh playlist exists and the status
				// reads FRESH.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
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
	 * Returns UNKNOWN when no status has ever been written, so callers can tell that nothing has
	 * run yet.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences =
		context.getSharedPreferences(
				STATUS_SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			if (statusPreferences.contains(
					STATUS_PREFERENCE_NAME)) {
				status = PlaylistStatus
				.valueOf(statusPreferences.getString(
						STATUS_PREFERENCE_NAME,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(
			Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component even while the service is not
	 * running.
	 */
	static boolean isExpanding(
			ContextWrapper context) {
		return (readStatus(context)
				== PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader stored in the shared field, so cancel and onDestroy act
	 * on the save in progress.
	 */
	private void savePlaylist(
			Playlist playlist,
			String fileName) {
		if (playlist == null
				|| fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * LOADING and EXPANDING both count, because either one may soon replace the current playlist.
	 */
	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(
				context);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(
				context);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Keeps the field and the preference in step; broadcastError reads the field, so the status
	 * must be set before an error is broadcast.
	 */
	private void setStatus(
			PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_PREFERENCE_NAME,
				status);
	}
	
	private void writeStatus(
			String preferenceName,
			PlaylistStatus status) {
		SharedPreferences statusPreferences =
		getSharedPreferences(
				STATUS_SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor editor =
			statusPreferences.edit();
			if (editor != null) {
				editor.putString(preferenceName,
						status.name());
				// commit writes synchronously, so a static reader called right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(
			String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(
				Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,
				fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(
			String fileName,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(
				Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS,
				status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME,
					fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
		.getInstance(this);
	}
	
	/**
	 * A loader is left alone while the status is SAVING, so a save under way is not marked
	 * cancelled; any other load or save and a running or pending expander are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading()
						|| loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader
			.LoaderState.CANCELLED;
		}
		if (builder != null
				&& (builder.isRunning()
						|| builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
		// Cancel is handled here so it takes effect while another intent is still being processed
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader
					.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The CANCEL intent still reaches the queue through the super call, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(
				intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(
			Intent intent) {
		if (intent == null) return;
		Intent broadcast;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent
			.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day; createLoadIntent passes 0 instead, which
			// disables the check.
			long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName,
					maxAge);
			// Checked after loading because a cancel can arrive on the main thread while
			// loadPlaylist is running.
			if (cancelled || (loader != null
					&& loader.isCancelled())
					|| (builder != null
							&& builder.isCancelled())) {
				setStatus(PlaylistStatus
						.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is stored before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME,
							fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else {
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader failed or was cancelled.
				broadcast.putExtra(EXTRA_STATUS,
						status.name());
				broadcast.putExtra(EXTRA_FILENAME,
						fileName);
				broadcaster.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Resource ids default to 0 when the extras are absent; each must name a string array
			// for getStringArray to succeed.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name still makes this true when the extra is set; savePlaylist then
			// rejects the name with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					builder = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.name
							);
					if (builder != null) {
						String[] newFiles = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Metadata is copied from the old playlist, so the expanded one keeps its
						// folder, description, author and genre, along with the id and name passed
						// above.
						builder.folder = playlist.folder;
						builder.description = playlist.description;
						builder.author = playlist.author;
						builder.genre = playlist.genre;
						newPlaylist = builder.expand(
								newFiles, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after building because a cancel may have reached the expander during
			// expand().
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is given the old playlist, before the static field is switched
				// to the new one.
				AudioService.onPlaylistExpanded(
						playlist);
				playlist = null;
				if (newPlaylist != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					playlist = newPlaylist;
					setCurrentPlaylist(playlist);
					// Expanded broadcasts carry only the playlist id, with no file name.
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					// On success the status then moves from EXPANDED through SAVING to SAVED and a
					// saved broadcast follows; a failed save ends at ERROR_SAVING.
					savePlaylist(playlist, fileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at the time; if none has been loaded or expanded,
			// the save fails with ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
