/*
 * Runs playlist work for a radio station on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with track data from string-array resources, and saving a
 * playlist to a file. Each request arrives as an Intent whose action picks the branch in
 * onHandleIntent and whose extras carry the filename, maximum age and resource IDs. Results go out
 * as local broadcasts, and a loaded or expanded playlist is kept in a static field that other
 * classes read through getCurrentPlaylist. Every status change is also committed to shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. A CANCEL intent is caught on the main thread in onStartCommand, which flags the running
 * loader or expander so the worker's later checks stop the operation.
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

public class Radio81505_PlaylistManager extends IntentService {
	
	
	/**
	 * Shared by every instance and by the static accessors; it changes only after a successful
	 * load or expansion, or through setCurrentPlaylist, and no failure path touches it.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Mirrors the value last stored in shared preferences; broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;			// To load or save a playlist file.
	private volatile Playlist.PlaylistExpander expander;			// To expand a playlist.
	/**
	 * Set on the main thread in onStartCommand and never cleared, so once true every later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;								// Used to cancel
	
	
	public Radio81505_PlaylistManager() {
		super("Radio81505_PlaylistManager");
	}

	
	@Override public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every branch of onHandleIntent may
		// send a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Cancels any ongoing file loading or expansion.
	 */
	@Override public void onDestroy() {
		// Cancel any ongoing file loading or expansion
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				(playlistFile.isLoading() || playlistFile.isSaving())) {
			// With status SAVING the loader is left alone, so a save in progress is not flagged as
			// cancelled.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so the branches never
	 * overlap; only onStartCommand and onDestroy, on the main thread, can touch the loader or
	 * expander while a branch runs.
	 */
	@Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ( ACTION_LOAD.equals(action) ) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename_ = intent.getStringExtra(EXTRA_FILENAME);
        	// When the extra is missing the maximum age defaults to 86,400,000 ms (24 hours);
        	// createLoadIntent always sends 0, which turns the age check in loadPlaylist off.
        	final long maxAgeMillisecs_ = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
        	// Load the playlist file into a Playlist
        	if ((filename_ == null) || "".equals(filename_)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename_,null);
        		return;
        	}
        	// Returns null on cancel, loader failure, stale file, missing file or I/O error;
        	// loadPlaylist sets STALE, NOT_FOUND or ERROR_LOADING for the last three, while cancel
        	// and loader failure leave LOADING in place.
        	final Playlist newPlaylist = loadPlaylist(filename_,maxAgeMillisecs_);
        	
        	/* If cancelled, don't do any more operations.  Just send a broadcast
        	 * saying that the load operation failed.
        	 */
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename_,null);
    			return;
    		}
    		// These checks catch a cancel that arrived during the load, whether it reached the
    		// flag, the loader, or an expander still held from an earlier EXPAND.
    		if ((playlistFile != null) && playlistFile.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename_,null);
    			return;
    		}
    		if ((expander != null) && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename_,null);
    			return;
    		}
    		
            // If we loaded the playlist successfully, tell other objects about it.
    		if (newPlaylist != null) {
    	        if (newPlaylist != null) {
    	        	// Tell other objects in the app that a new playlist has been loaded.
    	            Intent broadcast = new Intent();
    	            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            // Put the loaded playlist in currentPlaylist so other methods can read it.
    	            currentPlaylist = newPlaylist;
    	            broadcast.putExtra(EXTRA_FILENAME, filename_);
    	            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    	            // Sent after currentPlaylist is assigned, so a receiver calling
    	            // getCurrentPlaylist already gets the new playlist; status stays FRESH as set
    	            // by loadPlaylist.
    	            broadcastManager.sendBroadcast(broadcast);
    	        }
    		}
    		else {
    			// Carries the status name so receivers can tell STALE and NOT_FOUND apart from
    			// ERROR_LOADING; for example, a file older than the maximum age arrives here with
    			// STALE.
    			Intent broadcast = new Intent();
	            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_STATUS, status.name());
	            broadcast.putExtra(EXTRA_FILENAME, filename_);
	            broadcastManager.sendBroadcast(broadcast);
    		}
        }
        else if ( ACTION_EXPAND.equals(action) ) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expand the current playlist into a new Playlist
        	final Playlist oldPlaylist = currentPlaylist;
        	// Expansion works on the playlist already loaded; with none, it fails at once, before
        	// any extras are read.
        	if (oldPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null,null);
        		return;
        	}
        	Playlist newPlaylist = null;
        	String playlistId = oldPlaylist.id;
        	// Each ID must name a string-array resource; the four arrays are handed to the
        	// expander in this order: files, titles, descriptions, track types.
        	final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing filename passes the empty-string test here, but savePlaylist then rejects
        	// it with ERROR_SAVING; an empty filename skips the save entirely.
        	final boolean saveAfterExpanding = !("".equals(filename)) &&
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	if (cancelled) {
        		/* If cancelled, don't do any more operations.  Just send a broadcast
            	 * saying that the expand operation failed.
            	 */
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null,oldPlaylist.id);
        		return;
        	}
        	else if (oldPlaylist != null) {
        		Resources res = getResources();
        		if (res != null) {
        			// Kept in the field before the arrays are read, so a CANCEL on the main thread
        			// can reach it during expand and build.
        			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
        	        if (expander != null) {
        	        	final String[] filesArray = res.getStringArray(filesResID);
        	        	final String[] titlesArray = res.getStringArray(titlesResID);
        	        	final String[] descriptionsArray = res.getStringArray(descriptionsResID);
        	        	final String[] trackTypesArray = res.getStringArray(trackTypesResID);
        	        	// Metadata is copied from the old playlist so the expanded one keeps its
        	        	// description, author, genre and image; the id and name go in through the
        	        	// constructor.
        	        	expander.description = oldPlaylist.description;
        	        	expander.author = oldPlaylist.author;
        	        	expander.genre = oldPlaylist.genre;
        	        	expander.imageUrl = oldPlaylist.imageUrl;
        	        	newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
        	        }
        		}
        	}
        	
        	// If cancelled, don't do any more operations.
        	if (expander == null) {
        		/* do nothing */
        	}
        	else if (expander.isCancelled()) {
        		// A cancel that reached the expander during expand or build wins over any result,
        		// so no expanded broadcast is sent and currentPlaylist keeps the old playlist.
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null,playlistId);
        		return;
        	}
        	
            // If we expanded the playlist successfully, tell other objects about it.
        	if (newPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// Tell the audio service where to find the tracks for the radio station's playlist.
    	        AudioService.onPlaylistExpanded(oldPlaylist);
    	        if (newPlaylist != null) {
    	        	// Tell other objects in the app that a new expanded playlist is available.
    	            Intent broadcast = new Intent();
    	            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            currentPlaylist = newPlaylist;
    	            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    	            broadcastManager.sendBroadcast(broadcast);
    	        }
    	        // The save runs on the same worker thread right after the expanded broadcast,
    	        // moving status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
    	        if (saveAfterExpanding) {
    	        	savePlaylist(newPlaylist, filename);
    	        }
    		}
    		else {
    			// Reached when getResources returned null or the expander produced no playlist.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null,playlistId);
    		}
        }
        else if ( ACTION_SAVE.equals(action) ) {
        	setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saves whatever playlist is current when this intent is handled, which may be an
        	// expanded one from an earlier EXPAND.
        	final Playlist playlist_ = currentPlaylist;
        	savePlaylist(playlist_,filename);
        }
        else if ( ACTION_CANCEL.equals(action) ) {
        	// The cancelled flag is set in onStartCommand().
        }
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	// Cancel any loading or expansion that is in progress
        	if (playlistFile != null) {
        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// Loads playlist file into a Playlist
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist plist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the load so the age compares the file's timestamp with the moment
				// loading began.
				final long loadStartTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Stop if loading was cancelled or failed.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
		    		return plist;
		    	}
	            // Example: a file stamped 3,600,000 ms before loadStartTime has age 3,600,000,
	            // fresh under the 86,400,000 default; a timestamp later than loadStartTime gives a
	            // negative age and also counts as stale. A maxAge of 0 or less skips this test.
	            final long fileAge = loadStartTime - playlistFile.timestamp;
	            if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
	            	setStatus(PlaylistStatus.STALE);
	            	return plist;
	            }
	            plist = playlistFile.createPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
				// Only a fresh playlist reaches the audio service; stale, missing or failed loads
				// return before this call.
				AudioService.onPlaylistLoaded(plist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return plist;
	}
	
	
	/**
	 * Every status change goes through here so the field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	
	private void saveStatus(String statusKey, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		    	editor.putString(statusKey, value.name());
		    	// commit writes synchronously, so readStatus sees the new value as soon as
		    	// setStatus returns.
		    	editor.commit();
			}
		}
	}
	
	
	/**
	 * Reads the status last committed by setStatus, or UNKNOWN when none is stored. The stored
	 * value outlives the service and the process, so it shows the last step recorded, not
	 * necessarily work still running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(Radio81505_PlaylistManager.prefFile, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
			else {
				status = PlaylistStatus.UNKNOWN;
			}
		}
		return status;
	}
	
	
	/**
	 * Both checks run before status turns SAVING, so a null playlist or missing filename reports
	 * ERROR_SAVING with the filename, if any, in the error broadcast.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		// Save the playlist to a file
		if (plist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
    	}
		if ((filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
    	}
		setStatus(PlaylistStatus.SAVING);
		// Held in the field so onDestroy sees a loader while the save runs; the SAVING status set
		// just before keeps onDestroy from cancelling it.
		playlistFile = new Playlist.PlaylistLoader(plist);
		if (playlistFile == null) {
			return;
		}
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
	
	
	/**
	 * True for EXPANDING as well as LOADING; like the other checks it reads the stored status, so
	 * it needs only a context, not a running service.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus stat = readStatus(contextWrapper);
		return ((stat == PlaylistStatus.LOADING) ||
				(stat == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
    	return stat == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * True for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
    	return ((stat == PlaylistStatus.SAVING) ||
				(stat == PlaylistStatus.EXPANDING));
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist directly; the next SAVE or EXPAND handled will work on it.
	 */
	static void setCurrentPlaylist(Playlist plist) {
		currentPlaylist = plist;
	}
	
	
	private void broadcastPlaylistSaved(String filename_) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename_);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	
	/**
	 * Broadcast that an error occurred loading, expanding or saving the playlist.
	 */
	private void broadcastError(String filename_, String playlistId_) {
        // Callers set the status first, since its name is sent as the STATUS extra; filename and
        // playlist id are added only when not null.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename_ != null) broadcast.putExtra(EXTRA_FILENAME, filename_);
        if (playlistId_ != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId_);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	
	// Creates the intent that, passed to startService(), loads a playlist file.
	static Intent createLoadIntent(Context context, String filename) {
        // The maximum age of 0 disables the staleness check, so a playlist loaded through this
        // intent is accepted however old its file is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio81505_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	
	/**
	 * Matches the start of the broadcast and action strings below, but not the extra keys, which
	 * lack the Radio81505 part.
	 */
	public static String getPackagePrefix() { return "com.gardario.Music70s.radio.Radio81505.PlaylistManager."; }
	/*
	 * Broadcast intent actions.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.broadcast.ERROR";
	/*
	 * Used as a key in the Intent passed to startService().  The Intent action tells what to
	 * do and the extras tell where to find data needed to perform the action.
	 */
	private static final String ACTION_LOAD =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.gardario.Music70s.radio.Radio81505.PlaylistManager.action.CANCEL";
	/**
	 * Public so receivers can read the status, filename and playlist id from the broadcasts.
	 */
	public static final String EXTRA_STATUS =
			"com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Shared preferences file that stores the service status
	private static final String prefFile = "com.gardario.Music70s.radio.Radio81505.PlaylistManager";
}
