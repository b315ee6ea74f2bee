/*
 * Runs playlist load, save and expand jobs as an IntentService, one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Each job records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so static helpers such as getStatus
 * can answer from other components without binding. The static currentPlaylist links the jobs:
 * LOAD and EXPAND replace it, SAVE writes it out and EXPAND reads it as its source. CANCEL is
 * acted on in onStartCommand on the calling thread by flagging the running loader or expander,
 * while the queued CANCEL intent itself does nothing.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio165789_PlaylistManager extends IntentService {
    
    /**
     * Action and broadcast names share INTENT_ACTION_PREFIX; PREFS_NAME is that prefix without its
     * trailing dot, giving "com.gardario.Music70s.radio.Radio165789.PlaylistManager".
     */
    private static final String
        INTENT_ACTION_PREFIX = "com.gardario.Music70s.radio.Radio165789.PlaylistManager.",
        EXTRA_PREFIX               = "com.gardario.Music70s.radio.PlaylistManager.",
        CATEGORY_DEFAULT           = "android.intent.category.DEFAULT",
        BROADCAST_ACTION_PREFIX    = INTENT_ACTION_PREFIX + "broadcast.",
        ERROR_INTENT_ACTION        = BROADCAST_ACTION_PREFIX + "ERROR",
        PLAYLIST_LOADED_ACTION     = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
        PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
        PLAYLIST_SAVED_ACTION      = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
        PLAYLIST_EXPANDED_ACTION   = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
        PREFS_NAME                 = INTENT_ACTION_PREFIX.substring (0, INTENT_ACTION_PREFIX.length () - 1),
        
        ACTION_LOAD   = INTENT_ACTION_PREFIX + "action.LOAD",
        ACTION_SAVE   = INTENT_ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL",
        ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND",
        
        KEY_STATUS                         = "STATUS";
    
    /**
     * Extras use the shorter EXTRA_PREFIX rather than the action prefix, so senders must build
     * keys from these constants.
     */
    private static final String
            EXTRA_FILENAME                     = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID          = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID           = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_STATUS                       = EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Set by a CANCEL intent in onStartCommand; nothing here resets it for the life of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirrors the value last persisted; sendError and the not-loaded broadcast read it, so the
     * specific status must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives each intent and is shared by LOAD, SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    
    public Radio165789_PlaylistManager () {
        super ("Radio165789_PlaylistManager");
    }
    
    // Convenience method for scheduling LOAD actions.
    static Intent createLoadIntent (Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        Intent intent = new Intent (ACTION_LOAD, null, context, Radio165789_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // Convenience method for checking PlaylistManager.status.
    
    static PlaylistStatus getStatus (ContextWrapper context) {
        // Reads the persisted value, so it works from any component; UNKNOWN is returned when no
        // job has stored a status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences (PREFS_NAME,
                                                                   Context.MODE_PRIVATE);
        if (settings != null && settings.contains (KEY_STATUS)) {
            result = PlaylistStatus.valueOf (settings.getString (KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name ()));
        }
        return result;
    }
    
    static boolean isExpanding (ContextWrapper context) {
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving (ContextWrapper context) {
        PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix () { return INTENT_ACTION_PREFIX; }
    
    static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }
    
    static Playlist getCurrentPlaylist () { return currentPlaylist; }
    
    /**
     * Updates the field and persists it with commit, which writes synchronously, so getStatus sees
     * the new value once this returns.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        putStatus (KEY_STATUS, status);
    }
    
    // SharedPreferences.
    
    private void putStatus (String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit ();
            if (editor != null) {
                editor.putString (key, status.name ());
                editor.commit ();
            }
        }
    }
    
    // Loading.
    
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the load finished and the file is fresh enough; otherwise
        // null, with the reason left in status.
        Playlist playlist = null;
        loader = new PlaylistLoader ();
        if (loader != null) {
            try {
                // now is taken before loading, so age counts from the start of the load.
                long now = System.currentTimeMillis ();
                loader.load (this, filename);
                // On cancel no status is set here, so it stays LOADING and null is returned. A
                // failure stores ERROR_LOADING and returns null.
                if (!loader.isCancelled () && !loader.hasFailed ()) { // Skip loads that were cancelled or failed.
                    long age = now - loader.timestamp;
                    // Example with the default max of 86,400,000 ms: a file saved 10 hours earlier
                    // gives FRESH, one saved 25 hours earlier gives STALE; with max 0 both are
                    // FRESH. A timestamp later than now gives a negative age, which is stale
                    // unless max is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist (this);
                        // Status is FRESH before AudioService is told about the new playlist.
                        setStatus (PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded (playlist);
                    } else setStatus (PlaylistStatus.STALE);
                } else if (loader.hasFailed ()) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from other read errors.
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
        // broadcast; a successful save returns early after broadcasting PLAYLIST_SAVED.
        if (playlist != null && filename != null && !"".equals (filename)) {
            setStatus (PlaylistStatus.SAVING);
            loader = new PlaylistLoader (playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save (this, filename);
                setStatus (PlaylistStatus.SAVED);
                sendPlaylistSaved (filename);
                return;
            } catch (IOException e) {
                e.printStackTrace ();
            }
        }
        setStatus (PlaylistStatus.ERROR_SAVING);
        sendError (filename, null);
    }
    
    // Broadcasting.
    
    private void sendPlaylistSaved (String filename) {
        Intent intent = new Intent ();
        intent.setAction (PLAYLIST_SAVED_ACTION);
        intent.addCategory (CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (intent);
    }
    
    private void sendError (String filename, String playlistId) {
        Intent intent = new Intent ();
        intent.setAction (ERROR_INTENT_ACTION);
        intent.addCategory (CATEGORY_DEFAULT);
        // Carries the current status field, so callers set the specific error status before
        // calling.
        intent.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null) intent.putExtra (EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast (intent);
    }
    
    // Service.
    
    @Override
    public void onCreate () {
        super.onCreate ();
        // Needed before any intent is handled, since every result goes out through this manager.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }
    
    @Override
    public void onDestroy () {
        // While status is SAVING the loader is left running so the save can finish; otherwise a
        // loader still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading () || loader.isSaving ())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending () || expander.isRunning ())) {
            expander.cancel ();
        }
        super.onDestroy ();
    }
    
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction ();
        if (ACTION_LOAD.equals (action)) {
            // LOADING is stored first so isLoading reports true for the whole load, even if the
            // filename check then fails.
            setStatus (PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            // An intent without this extra uses 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
            // createLoadIntent always passes 0.
            final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);
            if (filename == null || "".equals (filename)) {
                setStatus (PlaylistStatus.ERROR_LOADING);
                sendError (filename, null);
                return;
            }
            Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
            // Cancellation wins over the result: even a playlist that loaded is dropped and
            // CANCELLED_LOADING is broadcast, though loadPlaylist may already have passed it to
            // AudioService.
            if (cancelled || (loader != null && loader.isCancelled ()) ||
                    (expander != null && expander.isCancelled ())) {
                setStatus (PlaylistStatus.CANCELLED_LOADING);
                sendError (filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent ();
                    broadcast.setAction (PLAYLIST_LOADED_ACTION);
                    broadcast.addCategory (CATEGORY_DEFAULT);
                    // The loaded playlist becomes the source for later SAVE and EXPAND intents.
                    currentPlaylist = playlist;
                    broadcast.putExtra (EXTRA_FILENAME, filename);
                    broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast (broadcast);
                }
            } else {
                final Intent broadcast = new Intent ();
                broadcast.setAction (PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory (CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra (EXTRA_STATUS, status.name ());
                broadcast.putExtra (EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast (broadcast);
            }
        } else if (ACTION_SAVE.equals (action)) {
            setStatus (PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            // Saves whatever LOAD or EXPAND last stored; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist (currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals (action)) {
            // Do nothing.
        } else if (ACTION_EXPAND.equals (action)) {
            setStatus (PlaylistStatus.EXPANDING);
            // Expanding needs a current playlist from an earlier LOAD or EXPAND.
            final Playlist original = currentPlaylist;
            if (original == null) {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                sendError (null, null);
                return;
            }
            final String originalId = original.id;
            Playlist playlist = null;
            String[] files = null, titles = null, descriptions = null, trackTypes = null;
            Resources resources;
            
            // Each extra names a string-array resource holding one column of track data; absent
            // extras read as 0.
            int filesId         = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
            int titlesId        = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
            int descriptionsId  = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId    = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename     = intent.getStringExtra (EXTRA_FILENAME);
            // Saving after expanding needs the flag; an empty filename turns it off, and a null
            // filename is left for savePlaylist to reject.
            boolean saveResult  = !"".equals (filename) &&
                                  intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
            
            if (cancelled) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                sendError (null, original.id);
                return;
            } else if (original != null && (resources = getResources ()) != null) {
                // Copies the original's metadata onto the expander so the expanded playlist keeps
                // it.
                expander = new PlaylistExpander (original.id, original.name);
                if (expander != null) {
                    files = resources.getStringArray (filesId);
                    titles = resources.getStringArray (titlesId);
                    descriptions = resources.getStringArray (descriptionsId);
                    trackTypes = resources.getStringArray (trackTypesId);
                    expander.description = original.description;
                    expander.author = original.author;
                    expander.category = original.category;
                    expander.genre = original.genre;
                    playlist = expander.expand (files, titles, descriptions, trackTypes).build ();
                }
            }
            // A cancel arriving during expand() is caught here and overrides any built playlist.
            if (expander != null && expander.isCancelled ()) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                sendError (null, originalId);
            } else if (playlist != null) {
                setStatus (PlaylistStatus.EXPANDED);
                // AudioService receives the original playlist, while the broadcast and
                // currentPlaylist use the expanded one.
                AudioService.onPlaylistExpanded (original);
                if (playlist != null) {
                    final Intent broadcast = new Intent ();
                    broadcast.setAction (PLAYLIST_EXPANDED_ACTION);
                    broadcast.addCategory (CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast (broadcast);
                }
                // The save runs after the expanded broadcast, so receivers learn of the expansion
                // before any saved or error result.
                if (saveResult) savePlaylist (playlist, filename);
            } else {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                sendError (null, originalId);
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the job now
        // running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction ();
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel ();
                }
                // stopSelf asks the service to stop; onDestroy then cancels a loader or expander
                // that is still active.
                stopSelf ();
                return super.onStartCommand (intent, flags, startId);
            }
        }
        return super.onStartCommand (intent, flags, startId);
    }
    
}
