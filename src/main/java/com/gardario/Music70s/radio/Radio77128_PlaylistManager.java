/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting each
 * outcome through local broadcasts and recording a status in private SharedPreferences.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a new playlist from the last one plus four string-array resources, and
 * SAVE writes the last playlist to a file. The static lastPlaylist carries each result to the next
 * request and to callers, so EXPAND and SAVE need an earlier LOAD, EXPAND or setLastPlaylist call.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the current loader and
 * expander and stops the service.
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

public class Radio77128_PlaylistManager extends IntentService {
    
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each holds the object of the current or
     * latest request so a cancel can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; once true, the LOAD and EXPAND branches report a
     * cancelled status for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value last written by setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and callers can fetch the result through
     * getLastPlaylist after a broadcast.
     */
    private static Playlist lastPlaylist;

    /**
     * The status is kept here so other components can query it through readStatus without binding
     * to the service.
     */
    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77128.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.extra.";
    
    private static class Action {
        static final String     LOAD = getActionPrefix() + "action.LOAD";
        static final String     EXPAND = getActionPrefix() + "action.EXPAND";
        static final String     SAVE = getActionPrefix() + "action.SAVE";
        static final String     CANCEL = getActionPrefix() + "action.CANCEL";
    }

    private static class Broadcast {
        private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    }
    
    private static class Extra {
        static final String FILENAME = EXTRA_PREFIX + "FILENAME";
        static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        static final String STATUS = EXTRA_PREFIX + "STATUS";
        static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    }
    
    private LocalBroadcastManager broadcastManager;
    
    public Radio77128_PlaylistManager() {
        super("Radio77128_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered with this LocalBroadcastManager in the
        // same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running while status is SAVING so the write is not marked
        // cancelled; a load is flagged cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        String action;
        String filename;
        String playlistId;
        Intent broadcastIntent;
        long maxAgeMillisecs;
        
        if (intent != null) {
            action = intent.getAction();
            if (Action.LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(Extra.FILENAME);
                // defaults to one day
                maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends with ERROR_LOADING and an ERROR broadcast, which
                // carries no FILENAME extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a CANCEL that arrives during the load drops any
                // playlist it produced and reports CANCELLED_LOADING instead.
                if (cancelled 
                        || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    // keep a reference
                    // we're doing this so that our caller can get access to our playlist
                    lastPlaylist = playlist;
                    broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extra.FILENAME, filename);
                    broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist, or still LOADING when the loader was cancelled or failed.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extra.STATUS, status.name());
                    broadcastIntent.putExtra(Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (Action.EXPAND.equals(action)) {
                
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean saveAfterExpanding;
                Playlist source;

                setStatus(PlaylistStatus.EXPANDING);
                
                Resources resources;
                
                // EXPAND always starts from the shared lastPlaylist; its id is kept in playlistId
                // for the later error broadcasts.
                source = lastPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = source.id;
                // Each id must name a string-array resource; the arrays go to expand in the order
                // files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(Extra.FILENAME);
                // A null filename passes this test because "".equals(null) is false, so saving is
                // attempted and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else {
                    
                    resources = getResources();
                    
                    if (resources != null) {

                        // Stored in the field before expanding so a CANCEL handled in
                        // onStartCommand can stop this expansion while it runs.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata the constructor does not take is copied across from the
                            // source playlist.
                            expander.description = source.description;
                            expander.genre = source.genre;
                            expander.author = source.author;
                            expander.imageUrl = source.imageUrl;
                            
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A CANCEL that arrives during expand or build discards the playlist that was
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the source playlist from before expansion, not the one
                    // just built.
                    AudioService.onPlaylistExpanded(source);
                    
                    broadcastIntent = new Intent();

                    // keep a reference
                    // we're doing this so that our caller can get access to our playlist
                    lastPlaylist = playlist; 

                    broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Action.SAVE.equals(action)) {
                // SAVING is set before the write so onDestroy leaves the loader alone while the
                // file is written.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (Action.CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * onStartCommand runs on the main thread before the intent joins the worker queue, so a CANCEL
     * takes effect during a running request rather than after it; the intent is still queued and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Action.CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent;
        intent = new Intent(Action.LOAD, null, context, Radio77128_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; the stored string is always written by putStatus
     * from an enum name, so valueOf finds a match.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        status = prefs != null && prefs.contains(PREF_STATUS) 
                ? PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
        return status;
    }
    
    /**
     * Updates the field and the preferences together so the in-process value and readStatus agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }
    
    /**
     * Age is measured from a time taken before load, so load time does not count. With
     * maxAgeMillisecs 86400000 and a file timestamp 90000000 ms before that start, created becomes
     * 90000000, which exceeds the limit and gives STALE; a timestamp in the future gives a
     * negative age and also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;
        long created;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                created = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns with status still LOADING, so the caller's not-loaded broadcast reports
                // LOADING in this case.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                created = created - loader.timestamp;
                if (maxAgeMillisecs > 0 && (created < 0 || (created > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists; stale or failed loads never
                    // reach it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Each call replaces the loader field with one wrapping this playlist, so onStartCommand or
     * onDestroy targets the save in progress.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null 
                && filename != null 
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * STATUS always carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Called by the static initializers of Action and Broadcast, so every action and broadcast
     * name shares this prefix.
     */
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio77128.PlaylistManager.";
    }
    
    /**
     * commit writes synchronously, so the new value is on disk before setStatus returns.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)  {
            editor = prefs.edit(); 
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Lets a caller seed the playlist that a later EXPAND or SAVE will use.
     */
    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
