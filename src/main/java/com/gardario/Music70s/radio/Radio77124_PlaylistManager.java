/*
 * Runs playlist loading, expanding and saving as queued background work, driven by action intents
 * and reported as local broadcasts. onHandleIntent handles each LOAD, EXPAND or SAVE intent on the
 * service's worker thread, while onStartCommand sees every intent first on the main thread and
 * uses CANCEL to flag and cancel the active loader or expander. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, which the static read helpers query from
 * other components. The last loaded or expanded playlist is kept in a static field, and EXPAND and
 * SAVE work on it, so a LOAD or setCurrentPlaylist must come first.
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

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so a
 * LOAD, EXPAND and SAVE never overlap; only onStartCommand runs concurrently with them.
 */
public class Radio77124_PlaylistManager extends IntentService {

    /**
     * Shared root of the action names and, through BROADCAST_PREFIX, of the broadcast names, so
     * senders and receivers match on the same strings.
     */
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio77124.PlaylistManager.";
    }
    private static final String PACKAGE = "com.gardario.Music70s.radio";
    private static final String PREFS_NAME = PACKAGE + ".Radio77124.PlaylistManager";
    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Key under which storeStatus writes and readStatus reads the enum name in the PREFS_NAME
     * preferences.
     */
    private static final String STATUS = "STATUS";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Set in onCreate; every broadcast helper depends on it, and the broadcasts stay within the
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it;
     * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save so onStartCommand and onDestroy can reach the loader of the
     * operation in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by a CANCEL in onStartCommand; this code never resets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances; written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio77124_PlaylistManager() {
        super("Radio77124_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio77124_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so any successfully read
        // playlist is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    // A negative age (clock moved back) also counts as stale
    private static boolean isStale(long checkedAt, long refreshStarted, long maxAgeMSecs) {
        // For example, checkedAt 10000, refreshStarted 4000 and maxAgeMSecs 5000 give an age of
        // 6000, which is stale.
        long age = checkedAt - refreshStarted;
        return (age < 0 || age > maxAgeMSecs);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an IOException.
     * Status records which case, except cancel, where it stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist playlist = null;
        // The new loader is published to the field before loading so a CANCEL arriving meanwhile
        // marks this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader!=null){
            try{
                // Taken before load starts, then compared against the loader's timestamp.
                long beforeLoad = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed load is recorded before the early return; a cancelled one returns
                // without touching status.
                if (playlistLoader.hasFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
                    return playlist;
                // A maxAgeMSecs of 0 or less disables the age test.
                if((maxAgeMSecs <= 0) || (!isStale(beforeLoad, playlistLoader.timestamp, maxAgeMSecs))){
                    playlist = playlistLoader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the in-memory status and the stored copy in step; the field feeds broadcasts, the
     * stored value feeds readStatus in other components.
     */
    private void updateStatus(PlaylistStatus s) {
        status = s;
        storeStatus(STATUS,s);
    }

    /**
     * Yields UNKNOWN when no status was ever stored; the stored string always comes from name(),
     * so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs!=null) if(prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING; a
     * thrown IOException ends the same way, and only a completed save yields SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        Playlist p = playlistToSave;
        String fn = filenameToSave;
        if(p!=null && fn!=null && !"".equals(fn)){
            updateStatus(PlaylistStatus.SAVING);
            // Published to the field so a cancel or onDestroy can reach the loader doing this
            // save.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if(playlistLoader!=null) try {
                playlistLoader.save(this, fn);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(fn);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fn,null);
    }

    /**
     * commit writes synchronously, so once updateStatus returns, readStatus on any thread sees the
     * new value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if(prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before validating the filename, so isLoadingOrExpanding reports true for
                // the whole load.
                updateStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // 1000*60*60*24 is 86,400,000 ms, which fits in an int; it applies only when the
                // intent has no max-age extra, which createLoadIntent always sets.
                long defaultTime = 1000*60*60*24; //default 24 hours
                long time = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultTime);
                if(fn==null || "".equals(fn)){
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn,null);
                    return;
                }
                Playlist p = loadPlaylist(fn,time);
                // Checked after loading and overriding whatever status loadPlaylist set; any of
                // the service flag, the loader or the expander being cancelled turns the result
                // into CANCELLED_LOADING.
                if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled())
                    || (playlistBuilder!=null && playlistBuilder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fn, null);
                    return;
                }
                if (p != null)
                    broadcastLoaded(fn, p);
                else {
                    // The status sent can be STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fn);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist; without one the intent fails at once with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                updateStatus(PlaylistStatus.EXPANDING);
                String plId;
                Playlist p = null;
                // A local copy, so the same playlist is used for the whole expansion even though
                // broadcastExpanded later replaces the static field.
                Playlist current = currentPlaylist;
                if (current == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                plId = current.id;
                // Each id must name a string-array resource; 0 is what getIntExtra returns when
                // the extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename keeps saveAfterExpanding false; savePlaylist also rejects a
                // null or empty name.
                if(!"".equals(fn)){
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                }
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,current.id);
                    return;
                } else {
				    Resources res = getResources();
				    if (res!=null){
                        playlistBuilder = new Playlist.PlaylistExpander(current.id, current.name);
                        if(playlistBuilder!=null){
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The id and name go through the constructor; the remaining metadata
                            // is copied from the current playlist.
                            Playlist.PlaylistExpander builder = playlistBuilder;
                            builder.description = current.description;
                            builder.author = current.author;
                            builder.genre = current.genre;
                            builder.image = current.image;
                            p = builder.expand(files, titles, descs, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation during expand wins over a result, so a built playlist is dropped
                // when the expander reports cancelled.
                if(playlistBuilder!=null && playlistBuilder.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,plId);
                    return;
                }
                if(p==null){
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,plId);
                    return;
                } else {
                    // The status becomes EXPANDED before the broadcast; an optional save
                    // afterwards replaces it with SAVED or ERROR_SAVING and writes the newly built
                    // playlist under fn.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);
                    if (p != null) broadcastExpanded(p);
                    if (saveAfterExpanding) {
                        savePlaylist(p, fn);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null one leads savePlaylist to
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p,fn);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void broadcastSaved(String fn) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fn);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * currentPlaylist is set before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist gets the playlist just loaded.
     */
    private void broadcastLoaded(String fn, Playlist pl) {
        if (pl!=null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            i.putExtra(EXTRA_FILENAME, fn);
            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Like broadcastLoaded, makes the expanded playlist current before announcing it, so a later
     * SAVE writes the expanded version.
     */
    private void broadcastExpanded(Playlist pl) {
        if (pl!=null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Reads EXTRA_STATUS from the status field, so callers set the failure status first; null
     * filename or id are simply left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null)
            i.putExtra(EXTRA_FILENAME,fileName);
        if (playlistId!=null)
            i.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader!=null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
				stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // An active load or a loader save is marked cancelled unless the service status is SAVING,
        // in which case the loader is left to finish writing.
        if(status!=PlaylistStatus.SAVING)
            if(playlistLoader != null?
                    playlistLoader.isLoading() || playlistLoader.isSaving()
                    : false) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        // A pending or running expander is cancelled so it does not keep working after the service
        // is gone.
        if(playlistBuilder!=null?playlistBuilder.isPending() || playlistBuilder.isRunning()
                : false){
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lets other components choose the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
