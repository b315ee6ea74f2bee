/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. A load reads
 * a file through Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and stores
 * the result in the static currentPlaylist. An expand builds a larger playlist from four
 * string-array resources with Playlist.PlaylistExpander and can save it afterwards, while a save
 * writes currentPlaylist to a file. Each status change is written to a field and to private
 * SharedPreferences, so the static helpers can report progress to other components. A cancel
 * intent is caught on the main thread to stop a running loader or expander.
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

public class Radio77126_PlaylistManager extends IntentService
{
	// IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.action.CANCEL";
	
	// Extra fields for passing as part of an intent
	public static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by load: 0 turns the age check off, and when the extra is absent the load uses one
	 * day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read only by expand, together with EXTRA_FILENAME as the target file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	
	// Response broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.gardario.Music70s.radio.Radio77126.PlaylistManager.broadcast.ERROR";
	
	// Actions:
	
	static Intent createLoadIntent(Context context, String fileToLoad)
	{
		// Loads started from this intent are never rejected as stale, because a max age of 0 skips
		// the age check in loadPlaylist.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77126_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileToLoad);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so the playlist is shared with the package through the accessors below and outlives
	 * a single service instance; load and expand replace it only on success.
	 */
	static private Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the value last written to SharedPreferences; volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader; // set on the worker thread, cancelled in onDestroy()
	private volatile Playlist.PlaylistExpander expander; // set on the worker thread, cancelled in onDestroy()
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads preferences rather than a field, so callers without a service instance see the last
	 * committed state; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = ctx.getSharedPreferences("com.gardario.Music70s.radio.Radio77126.PlaylistManager", Context.MODE_PRIVATE);
		if(p != null && p.contains("STATUS"))
		    status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	public Radio77126_PlaylistManager()
	{
        super("Radio77126_PlaylistManager");
	}
	
	public static String getActionPrefix() { return "com.gardario.Music70s.radio.Radio77126.PlaylistManager."; }
	
	@Override
    public void onCreate()
	{
        super.onCreate();
    	// Created here because every handler and helper below sends through it; local broadcasts
    	// stay inside the app process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
        // Handled here on the main thread because IntentService would otherwise queue the cancel
        // behind the intent it is working on; the worker sees the change through the volatile
        // fields.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true; // will be checked in onHandleIntent()
        	if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if(expander != null)
        		expander.cancel();
        	stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	// This will be called on a non-main thread.
	@Override
    protected void onHandleIntent(Intent intent)
	{
    	if(intent == null)
    		return;
    	final String action = intent.getAction();
		
    	if(ACTION_LOAD.equals(action))
    	{
    		setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is missing: 24*60*60*1000 =
			// 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        	if(filename == null || "".equals(filename))
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        	
			// Checked after the blocking load returns, so a cancel that arrived during the load
			// wins over any result.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why the load gave nothing.
				if(loadedPlaylist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if(loadedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver that calls getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
    	}
    	else if(ACTION_EXPAND.equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expand works on whatever the last load or expand left in currentPlaylist, so it
    		// needs an earlier successful load.
    		Playlist playlistBeforeExpanding = currentPlaylist;
			if(playlistBeforeExpanding == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
    		Playlist playlistAfterExpanding = null;
    		String playlistId = playlistBeforeExpanding.id;
    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        	// A save follows only when the caller asked for one and the filename is not empty.
        	final boolean expandThenSave = !("".equals(saveFilename))
        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistBeforeExpanding.id);
				// keep playlistAfterExpanding == null
				return;
			}
			else
			{
				Resources resources = getResources();
				if(resources == null)
				{
					// error expanding
				}
				else
				{
					// Kept in the field so onStartCommand and onDestroy can cancel it while expand
					// blocks.
					expander = new Playlist.PlaylistExpander(playlistBeforeExpanding.id, playlistBeforeExpanding.name);
					if(expander != null)
					{
						// The four arrays come from the resource ids in the intent; the original
						// playlist's metadata is copied over so the expanded playlist keeps it.
						String[] fileList = resources.getStringArray(filesResId);
						String[] titleList = resources.getStringArray(titlesResId);
						String[] descriptionList = resources.getStringArray(descriptionsResId);
						String[] trackTypeList = resources.getStringArray(trackTypesResId);
						expander.description = playlistBeforeExpanding.description;
						expander.author = playlistBeforeExpanding.author;
						expander.imageUrl = playlistBeforeExpanding.imageUrl;
						expander.genre = playlistBeforeExpanding.genre;
						playlistAfterExpanding = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
					}
				}
			}
			
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if(playlistAfterExpanding != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the playlist from before the expansion, before currentPlaylist
				// is swapped.
				AudioService.onPlaylistExpanded(playlistBeforeExpanding);
				if(playlistAfterExpanding != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlistAfterExpanding;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistAfterExpanding.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saves the expanded playlist, not the old one; its status and broadcast come
				// after the EXPANDED broadcast.
				if(expandThenSave)
					savePlaylist(playlistAfterExpanding, saveFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
    	}
    	else if(ACTION_SAVE.equals(action))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist reports
    		// ERROR_SAVING.
    		Playlist playlistBeforeSaving = currentPlaylist;
    		final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlistBeforeSaving, saveFilename);
    	}
    }

	@Override
	 public void onDestroy()
	 {
		// Cancel a loader or expander that is still running
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
	    super.onDestroy();
	 }
	
	// Blocking; works on same thread that IntentService runs on (which is not the UI thread)
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// Kept in the field so a cancel can mark its state while the load blocks.
		loader = new Playlist.PlaylistLoader(); if(loader == null) return playlist;
 		PlaylistStatus errorStatus;
 		
		// FileNotFoundException is caught before IOException, its superclass, so a missing file
		// yields NOT_FOUND rather than ERROR_LOADING.
		try
		{
			// The time is read before loading, so a slow read does not count toward the file's
			// age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed())
			{
				// With maxAge 86,400,000, a file stamped 90,000,000 ms ago is STALE. A timestamp
				// in the future gives a negative age and is STALE too, while maxAge 0 accepts any
				// age.
				long timeAgoMillisecs = currentTimeMillis - loader.timestamp;
				if(maxAge > 0L && (timeAgoMillisecs < 0L || timeAgoMillisecs > maxAge)) { setStatus(PlaylistStatus.STALE); return playlist; }
				
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if(loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load leaves the status at LOADING, and onHandleIntent then reports
			// CANCELLED_LOADING.
			return playlist;
		}
		catch(FileNotFoundException e) { errorStatus = PlaylistStatus.NOT_FOUND; }
		catch(IOException e) { e.printStackTrace(); errorStatus = PlaylistStatus.ERROR_LOADING; }
		setStatus(errorStatus);
		
		return playlist;
	}

	// Blocking; works on same thread that IntentService runs on (which is not the UI thread)
	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast that carries
		// the filename.
		if(playlist == null || saveFilename == null || saveFilename.equals(""))
		{
			setStatus( PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigning the field replaces any loader left from an earlier load, so onDestroy's check
		// applies to this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try
		{
			loader.save(this, saveFilename);
			setStatus(PlaylistStatus.SAVED);
			// Returns here, so the error path below runs only when the save threw an IOException.
			broadcastPlaylistSaved(saveFilename);  return;
		}
		catch(IOException e) { e.printStackTrace(); }
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}
	
	// A "status" indicates that an event has occurred, e.g. a playlist was loaded
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Both copies change together: the field feeds the broadcast extras and the preference
		// feeds getStatus.
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String saveFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, saveFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences p = getSharedPreferences("com.gardario.Music70s.radio.Radio77126.PlaylistManager", Context.MODE_PRIVATE);
	    if(p == null) return;
	    SharedPreferences.Editor editor = p.edit();
	    if(editor == null) return;
	    editor.putString(key, status.name());
	    // commit writes synchronously, so the status is stored before the broadcast that follows,
	    // and a receiver calling getStatus reads it.
	    editor.commit();
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before tells receivers which failure or cancellation this is; the
		// filename and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
