/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Each step's
 * status is mirrored into private SharedPreferences, and each outcome is reported through local
 * broadcasts. A LOAD intent goes through loadPlaylist, which rejects failed, cancelled or too-old
 * data. An EXPAND intent builds a full playlist from the static currentPlaylist and four resource
 * string arrays, and may chain into savePlaylist. A SAVE intent writes currentPlaylist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, where it sets volatile flags that the
 * busy worker thread checks. The static readers read status back from preferences, so other
 * components can poll it through any ContextWrapper.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio81506_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances. It is replaced by a successful LOAD or
	 * EXPAND and by setCurrentPlaylist. EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and all of them read or write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL in onStartCommand sets this flag, and nothing here clears it. It stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public Radio81506_PlaylistManager() {
    	
        super("Radio81506_PlaylistManager");
    }

    /**
     * Max age 0 means loadPlaylist skips the age check, so a file of any age is accepted. The
     * 24-hour default in onHandleIntent applies only when this extra is missing.
     */
    static Intent loadIntent(Context c, String filename) {
 		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, c, Radio81506_PlaylistManager.class);
 		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
       	intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
         
        return intent;
    }


   /**
    * Returns null on failure, on cancellation or when the data is stale, with the status set to
    * say which. Example: with max_age_ms 3,600,000 and a file stamped two hours ago, age_ms is
    * 7,200,000, which exceeds the limit, so the status becomes STALE and the method returns null.
    */
   private Playlist loadPlaylist(String full_filename, long max_age_ms) {
    	
   	 	Playlist pl = null;
   	 	
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
        	
        	try {
    
        		// The time is taken before the load, so the time spent loading is not counted in
        		// the file's age.
        		long now = System.currentTimeMillis();
        		loader.load(this, full_filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load leaves the status at LOADING. The caller then sees
					// loader.isCancelled() and reports CANCELLED_LOADING.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;  // the load was cancelled or failed
				}
				long load_time = loader.timestamp;
				long age_ms = now - load_time;
				// A negative age, meaning a timestamp in the future, is also treated as stale.
				if (max_age_ms > 0 && (age_ms < 0 || age_ms > max_age_ms)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				
				pl = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before currentPlaylist is updated; onHandleIntent
				// assigns it afterwards.
				AudioService.onPlaylistLoaded(pl);

			} catch (FileNotFoundException e) {
		        
				setStatus(PlaylistStatus.NOT_FOUND);
				
				return pl;
				
			} catch (IOException e) {
				
				e.printStackTrace();
		        
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        
				return pl;
			}
        	
        }
        
        return pl;
    }
   
    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
   	 	// Drops the prefix's trailing dot to form the preferences file name. This must match the
   	 	// name used in saveStatus, or readers never see the written status.
   	 	SharedPreferences pref = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
   	 	
   	 	if (pref != null) {
   	 		
   	 		if (pref.contains("STATUS")) {
   	 			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
   	 		}
   	 	}
   	 	
   	 	return status;
    }
    
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio81506.PlaylistManager.";
    }
  
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
    
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING before any loader is
	 * created. An IOException during the write ends the same way.
	 */
	private void savePlaylist(Playlist pl, String full_filename) {
		
		if (pl == null || full_filename == null || "".equals(full_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(full_filename, null);
			return;
		}
		
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces the shared loader field, so onDestroy and CANCEL act on this save's loader from
        // here on.
        loader = new Playlist.PlaylistLoader(pl);
        
        if (loader == null)
        	return;
        
    	try {

			loader.save(this, full_filename);
			// SAVED is set only after save returns without throwing, and only then is the success
			// broadcast sent.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(full_filename);
			return;

		} catch (IOException e) {
			
			e.printStackTrace();
		}
    	
       	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(full_filename, null);
	}


    /**
     * The field and the preferences are updated together, so the in-process value and the value
     * seen by readStatus agree.
     */
    private void setStatus(PlaylistStatus s) {
    	
        status = s;
        
    	saveStatus("STATUS", s);
    }
	
    private void broadcastPlaylistSaved(String full_filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", full_filename);
        broadcaster.sendBroadcast(msgIntent);
    }
    
	private void saveStatus(String key, PlaylistStatus value) {
		
  	 	SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
  	 	
  	 	if (pref != null) {
  	 		
  	 		SharedPreferences.Editor edit = pref.edit();
  	 		
  	 		if (edit != null) {
	  	 		
	 			edit.putString(key, value.name());
	 			// commit writes synchronously on the worker thread, so the status is stored before
	 			// any broadcast that follows.
	 			edit.commit();
  	 		}
  	 	}
  	 	
    }
    
    /**
     * Sends the current status field, so each caller sets the status before calling this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String full_filename, String playlist_id) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
        
        if (full_filename != null)
        	msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", full_filename);
        
        if (playlist_id != null)
        	msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        
        broadcaster.sendBroadcast(msgIntent);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static boolean isExpanding(ContextWrapper cw) {
    	
     	PlaylistStatus status = readStatus(cw);
    	
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper cw) {
    	
    	PlaylistStatus status = readStatus(cw);
    	
    	// EXPANDING counts as loading here, and isSaving counts it as saving too.
    	return (status == PlaylistStatus.LOADING ||	status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper cw) {
    	
    	PlaylistStatus status = readStatus(cw);
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {

    	super.onCreate();
    	    	
        // Every broadcast goes through this instance, so it must exist before any intent is
        // handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an in-flight load or save as cancelled. The loader is left alone while the status
        // is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
        // A null intent is ignored without changing the status.
        if (intent == null)
        	return;
        
        final String action = intent.getAction();
        
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            
        	// LOADING is stored before the filename is checked, so a bad filename goes LOADING
        	// then ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);	
        	
            final String full_filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
            // The default of 1000 × 60 × 60 × 24 ms gives 86,400,000 ms, or one day, used only
            // when the extra is absent.
            final long max_age_ms = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
            
            if (full_filename == null || "".equals(full_filename)) {
            	
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		
        		broadcastError(full_filename, null);
        			
             	return;
            }
            
            Playlist stored = loadPlaylist(full_filename, max_age_ms);
            
            // Checks all three cancel sources after the load returns, because a CANCEL may arrive
            // on the main thread while the load runs.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
            
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		
        		broadcastError(full_filename, null);
             	
             	return;
            }
            
            if (stored != null) {

        		if (stored != null) {
                	
                    final String broadcastAction = (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(broadcastAction);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // currentPlaylist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = stored;
                      
                    msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", full_filename);
                    msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", stored.id);
                    
                    broadcaster.sendBroadcast(msgIntent);             
               }
        		
            } else {
                 
          	  	final String broadcastAction = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
          	  	
                Intent msgIntent = new Intent();
                msgIntent.setAction(broadcastAction);
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers the reason for the failure, such as NOT_FOUND,
                // STALE or ERROR_LOADING.
                msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
                msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", full_filename);
                broadcaster.sendBroadcast(msgIntent);             
            }
            
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            
            // Expands whatever currentPlaylist holds at this moment. If it is null, the branch
            // ends with ERROR_EXPANDING and an error broadcast with no filename or id.
            Playlist original = currentPlaylist;
            
            Playlist expanded = null;
            
            String original_playlist_id = "";
            String filename = "";
            boolean save_after_expand = false;
            
            if (original != null) {
            
            	original_playlist_id = original.id;
            
	            int files_res_id = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
	            
	            int titles_res_id = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);	            
	            
	            int descriptions_res_id = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            
	            int track_types_res_id = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            
	            filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
	            
	            // "".equals(null) is false, so a missing filename with the flag set still enables
	            // the chained save. savePlaylist then reports ERROR_SAVING.
	            if (!"".equals(filename) && intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
	            	save_after_expand = true;
	            
	            if (cancelled) {
	            	
		       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		       		
		       		broadcastError(null, original.id);
		       		return;
	            	   		 
	            } else {
            
		            if (original != null) {
		            	
		                Resources res = getResources();

		                if (res != null) {
	            
		                    // expands the playlist stub with the track data held in resource arrays
		                    expander = new Playlist.PlaylistExpander(original.id, original.name);
		                            
		                    if (expander != null) {

		                        String[] files = res.getStringArray(files_res_id);
		                        String[] titles = res.getStringArray(titles_res_id);
		                        String[] descriptions = res.getStringArray(descriptions_res_id);
		                        String[] track_types = res.getStringArray(track_types_res_id);
		                            
							    // The expander is constructed with only the id and name, so the
							    // remaining metadata is copied over from the original.
							    expander.author = original.author;
							    expander.source = original.source;
							    expander.description = original.description;
							    expander.category = original.category;
		                            
		                        expanded = expander.expand(files, titles, descriptions, track_types).build();
		                    }
		                
		                }
		            }
	            }
            } else {
            	
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	
            	broadcastError(null, null);
            	
            	return;
            }
            
            // Catches a cancel that reached the expander during expand/build, which the
            // `cancelled` check above cannot see.
            if (expander != null && expander.isCancelled()) {
            	
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		
        		broadcastError(null, original_playlist_id);
        		
             	return;
            }
            
            if (expanded != null) {
            	
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService receives the original stub, and currentPlaylist still points at it
        		// until the assignment below.
        		AudioService.onPlaylistExpanded(original);

        		if (expanded != null) {
                	
                    final String broadcastAction = (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(broadcastAction);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    currentPlaylist = expanded;
                      
                    msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    
                    broadcaster.sendBroadcast(msgIntent);               
               }
        		
        		// The chained save runs on the same worker thread. The status moves from EXPANDED
        		// through SAVING to SAVED or ERROR_SAVING, with its own broadcast.
        		if (save_after_expand)
        			savePlaylist(expanded, filename);

            } else {
            	
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		
        		broadcastError(null, original_playlist_id);
             }

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

            // savePlaylist may replace this with ERROR_SAVING if currentPlaylist is null or the
            // filename is null or empty.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        	
        	// cancelling is handled in onStartCommand
        }
   
    }
    
    /**
     * Runs on the main thread for every start request, before super queues the intent for the
     * worker. A CANCEL can therefore reach a load or expansion that is already running. The CANCEL
     * intent is still queued and later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
        	
            final String action = intent.getAction();
            
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
   
            	cancelled = true;
            	
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();

            	// Asks the service to stop, which leads to onDestroy and its own cancellation of
            	// the loader and expander.
            	stopSelf();
            }           
        }

        return super.onStartCommand(intent, flags, startId);
    }
        
}
