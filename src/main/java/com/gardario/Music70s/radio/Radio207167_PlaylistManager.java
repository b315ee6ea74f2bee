/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * stored playlist, expanding the current playlist from string-array resources, and saving it to a
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through the static readStatus helpers without binding to the
 * service. Results go out as local broadcasts carrying the filename, playlist id or status name,
 * and the resulting playlist is kept in a static field read through getCurrentPlaylist. Cancel
 * intents are handled on the main thread in onStartCommand by setting volatile flags that the
 * worker checks after each long step.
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

public class Radio207167_PlaylistManager extends IntentService {

    /**
     * Base for the action strings; ACTION_PREFIX appends ".PlaylistManager." to it.
     */
    private static final String PACKAGE = "com.gardario.Music70s.radio.Radio207167";
    /**
     * Name of the SharedPreferences file that readStatus and writeStatus share.
     */
    private static final String PREFS_PACKAGE = "com.gardario.Music70s.radio.Radio207167.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    
    public static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
    
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    
    private LocalBroadcastManager lbm;
    /**
     * Static so that the loaded or expanded playlist outlives this service instance and can be
     * read or replaced through the static accessors by other components.
     */
    private static Playlist playlist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Radio207167_PlaylistManager() {
        super("Radio207167_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
        this.cancelled = false;
    } 

    /**
     * Creates an intent for loading a new playlist
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio207167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns boolean true if playlist loading status == EXPANDING 
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        
        // Goes through readStatus, so it reflects the last status written by any instance of the
        // service, not just a running one.
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns boolean true if playlist loader status == LOADING or EXPANDING 
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        if (playlistStatus == PlaylistStatus.LOADING || 
                playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }
    

    /**
     * Returns boolean true if playlist loading status == SAVING or EXPANDING 
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || 
                playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read playlist loading/saving status from the shared preferences;
     * UNKNOWN if none has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Without this check a missing key yields UNKNOWN; a present key holds an enum name
            // written by writeStatus through name(), which valueOf maps back.
            if (sharedPrefs.contains(PREFS_STATUS_KEY)) {
                String statusName = sharedPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
                
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        playlist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        
        super.onCreate();
        lbm = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed; the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * Handle command to stop loading
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier load or expand is still running in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Marks the loader directly so its load or save loop can see the cancellation,
                    // and cancelled makes onHandleIntent report CANCELLED_LOADING or
                    // CANCELLED_EXPANDING afterwards.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
            
        // The cancel intent is still passed on and queued; onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    } 
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        Playlist newPlaylist = null;

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent;
                // createLoadIntent always supplies 0, meaning no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result, so a playlist that finished
                    // loading is discarded if a cancel arrived meanwhile.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || isExpanderCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            playlist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            lbm.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Sent when loadPlaylist returned null; the status carries the reason set
                        // there, such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the loader reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        lbm.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is rejected without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static playlist so a concurrent setCurrentPlaylist
                // cannot swap the base partway through expansion.
                Playlist basePlaylist = playlist;
                if (basePlaylist != null) {
                    String id = basePlaylist.id;
                    // Missing ids default to 0, so callers must supply all four resource ids for
                    // getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, leaving the decision to the boolean extra;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // The expander starts from the base id and name and copies the
                                // remaining metadata, so the expanded playlist keeps the base
                                // playlist's descriptive fields.
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.genre = basePlaylist.genre;
                                playlistExpander.category = basePlaylist.category;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (cancelled || isExpanderCancelled()) {
                        // Skips a second error broadcast when the early check above already
                        // reported CANCELLED_EXPANDING.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified before the static playlist is replaced and
                        // before the broadcast goes out.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            lbm.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens on this same worker thread, after the EXPANDED broadcast,
                        // and sends its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or empty filename ends in ERROR_SAVING through
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Load the playlist from the given file.
     * Returns null if it is stale, missing, unreadable or loading was stopped.
     * 
     * @param filename
     * @param maxAgeMillis maximum age of the stored playlist, 0 or less for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    
        Playlist playlist = null;
        
        // The loader is kept in the field so a cancel or onDestroy can set its state to CANCELLED
        // while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled()) {
                    // nothing to return
                } else if (playlistStore.hasFailed()) {
                    // nothing to return
                } else {
                    // Example: now 10000, timestamp 4000, max age 5000 gives age 6000, which
                    // exceeds the limit, so the status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age and is also treated as stale.
                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass;
                // reversing the order would report a missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Check whether playlist expander is stopped
     */
    private boolean isExpanderCancelled() {
        // Returns false when no expander has been created yet, so a load that ran without
        // expanding is not treated as cancelled.
        if (playlistExpander != null) {
            if (playlistExpander.isCancelled()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            
            // The status is set to SAVING before the loader is replaced, so onDestroy leaves this
            // save's loader uncancelled.
            setStatus(PlaylistStatus.SAVING);
            
            // Wraps the playlist in a new loader and replaces the field, so later cancels and
            // onDestroy act on this save rather than on an earlier load.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below; an IOException falls through to
                    // it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // fall through
                }
            }
        }
        
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at send time, so every caller sets the status before calling this
        // method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        lbm.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance, such as the checks in onDestroy; the stored copy serves
        // the static readers in other components.
        this.status = status;
        writeStatus(PREFS_STATUS_KEY, status);
    }
    
    /**
     * Write playlist loading/saving status
     * 
     * Note that this runs in a service thread
     * whereas most related activity goes on in the main activity thread
     * 
     * @param key
     * @param status
     */
    private void writeStatus(String key, PlaylistStatus status) {
        
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_PACKAGE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // thread sees the new value.
                editor.commit();
            }
        }
    }
}
