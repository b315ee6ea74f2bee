/*
 * Runs playlist work on IntentService's worker thread, one queued intent at a time: it loads a
 * playlist from a file, expands the loaded playlist using string-array resources, and saves a
 * playlist back to a file. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so other components can query it through readStatus and the is* helpers.
 * Outcomes go out as local broadcasts. The current playlist lives in a static field shared across
 * intents, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND, or
 * setLoadedPlaylist, left there. CANCEL is caught on the main thread in onStartCommand and raises
 * flags that the worker checks.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio207168_PlaylistManager extends IntentService {

	// PlaylistManager-related actions

    public static String getActionPrefix()
    {
		// Prefix for the action and broadcast names below; the extra names use their own literal
		// prefix instead.
		return "com.gardario.Music70s.radio.Radio207168.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_URLS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	
	/**
	 * Used only when a LOAD intent carries no max-age extra; createLoadIntent always sets 0, which
	 * turns the age check off.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;	// 24 hrs in milliseconds
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// PlaylistManager-related status information
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// These may remain in memory in the service, but would normally be referenced through the Playlist-related
	// getter/setters methods.
	
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only CANCEL sets this, and nothing clears it, so later LOAD and EXPAND intents handled by
	 * this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the value saveStatus writes, using the same preferences name and key; it returns
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
	 * is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.gardario.Music70s.radio.Radio207168.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}

		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (Radio207168_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio207168_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio207168_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	 
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio207168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
    public Radio207168_PlaylistManager()
    {
        super("Radio207168_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate(); 

    	// Fetched here because it needs the service context, and onCreate runs before any intent
    	// reaches onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy()
    {
    	// While a save is under way the loader is left alone; otherwise a loader that is still
    	// loading or saving is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    	
    	super.onDestroy();
    }

	// ***********************************************************************
	// * Core: onHandleIntent(), handles the queued action intents
	// ***********************************************************************
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action))
	        {
	    		// Set before the file name is checked, so observers see LOADING even when the
	    		// request turns out to be invalid.
	    		setStatus(PlaylistStatus.LOADING);

	        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist;

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(fileName, null);
	        	}
	        	else {
	
		    		playlist = loadPlaylist(fileName, maxAgeMs);

			    	// The expander field survives from an earlier EXPAND on this instance, so an
			    	// expansion cancelled earlier also makes this load report CANCELLED_LOADING.
			    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(fileName, null);
			    	}
			    	else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The shared playlist is replaced only when a playlist was actually
				    		// produced.
				    		loadedPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);			
						}
					}
	    			else {
				    	Intent broadcastIntent = new Intent();
		    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
		    	        // or still LOADING if the loader reported failure without throwing.
		    	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		    	    	broadcastManager.sendBroadcast(broadcastIntent);
	    	    	}
		    	}
	        } else if (ACTION_EXPAND.equals(action)) {

	    		setStatus(PlaylistStatus.EXPANDING);

	    		Playlist playlist;
	        	// Takes a snapshot of the static field, so a later setLoadedPlaylist call does not
	        	// change the source mid-expansion.
	        	Playlist sourcePlaylist = loadedPlaylist;
				String basePlaylistId = "";

	    		if (sourcePlaylist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
	    		}
	    		else {
	    			basePlaylistId = sourcePlaylist.id;
	            	// A missing resource-id extra becomes 0, and Resources.getStringArray(0)
	            	// throws Resources.NotFoundException.
	            	int urlsResId = intent.getIntExtra(EXTRA_URLS_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// With no filename extra, fileName is null and !"".equals(null) is true, so
					// the flag can be set; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, sourcePlaylist.id);
			        	return;
			    	}
			    	else if (sourcePlaylist != null)
			    	{
						Playlist newPlaylist = null;

						Resources resources = getResources();

						if (resources != null) {

			        		// Stored in the field so that CANCEL and onDestroy can reach the
			        		// running expansion.
			        		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null) {
					        	String[] urls = resources.getStringArray(urlsResId);
					        	String[] titles = resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carries the source playlist's metadata over to the expanded
								// playlist.
								expander.description = sourcePlaylist.description;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.author = sourcePlaylist.author;

								newPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}

			        	playlist = newPlaylist;
					} else playlist = null;

					// A cancel that arrived during expand() is caught here, after the work
					// returns, and no result is published.
					if (expander != null && expander.isCancelled()) {	// If expansion was cancelled, exit
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, basePlaylistId);
			        	return;
			    	}

					if (playlist == null)
	    			{
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, basePlaylistId);
	    			}
	    			else {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService receives the source playlist, before the expanded one
	    				// replaces loadedPlaylist.
	    				AudioService.onPlaylistExpanded(sourcePlaylist);

	    				if (playlist != null) {
							Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// From here on, SAVE writes the expanded playlist rather than the
				    		// loaded one.
				    		loadedPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);			
						}

	    				if (saveAfterExpanding)
	    				{
	    					// Status then moves from EXPANDED to SAVING, then to SAVED or
	    					// ERROR_SAVING.
	    					savePlaylist(playlist, fileName);
	    				}
	    			}
	    		}
	        	
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
	        	
	        	Playlist sourcePlaylist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// If no playlist has been loaded, sourcePlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sourcePlaylist, fileName);	        	
	        	
			} else if (ACTION_CANCEL.equals(action)) {
				// Intercepted directly by the onStartCommand() method
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// onStartCommand runs on the main thread before the intent is queued, so
	        	// cancelling takes effect while the worker is busy. The intent still goes to super
	        	// and later reaches onHandleIntent, where it does nothing.
	        	cancelled = true;
	        	
			    if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    if (expander != null) expander.cancel();

			    // onDestroy runs after this and repeats the cancellation checks.
			    stopSelf();
			} 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Keeps the in-memory field and the persisted copy in step; broadcastError reads the field, so
     * call this before broadcasting.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
		// Also store the playlist status values in shared preferences, so that
		// other components without a direct link can inspect/query them
    	
		saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String basePlaylistId)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status in force at send time, so callers set the error status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (basePlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

	// ===============================================================================
	// Private helper methods
	// ===============================================================================

	private void saveStatus(String statusKey, PlaylistStatus status) {

		SharedPreferences preferences = getSharedPreferences("com.gardario.Music70s.radio.Radio207168.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}

	}

	/**
	 * Creates a fresh loader in the field so CANCEL can reach it, loads the file, then rejects it
	 * as STALE if it is too old. It returns null on any failure, with the reason left in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs)
	{
		loader = new Playlist.PlaylistLoader();

    	Playlist playlist = null;

		if (loader != null) {
			try {
				// Captured before loading, so the age is measured from when the request began.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, fileName);

				if ( !(loader.isCancelled() || loader.hasFailed()) ) {
					long lastModifiedTimeMillis = loader.timestamp;

					long ageMs = currentTimeMillis - lastModifiedTimeMillis;

					// Example: with maxAgeMs 86,400,000 and a timestamp 25 hours old, ageMs is
					// 90,000,000, so the result is STALE and null is returned. A timestamp in the
					// future gives a negative age and is also STALE. A maxAgeMs of 0 or less skips
					// the check.
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

					    // Initialise playlist in service as soon as possible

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

	private void savePlaylist(Playlist sourcePlaylist, String fileName)
	{
		// Reports an error for a null playlist or an empty or null filename without touching the
		// loader.
		if (sourcePlaylist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    	else {

			setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field; onDestroy will not cancel this loader while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(sourcePlaylist);

        	if (loader != null) {

        		try {
    				loader.save(this, fileName);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(fileName);
    			} catch (IOException e) {
    	  			e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(fileName, null);
    			}
        	}
    	}
	}
	
	// ***********************************************************************
	// * Playlist getters/setters
	// ***********************************************************************
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	/**
	 * Lets other components supply the playlist that later EXPAND and SAVE intents will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
}
