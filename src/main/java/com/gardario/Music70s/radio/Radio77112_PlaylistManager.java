/*
 * Runs playlist loading, expansion from string-array resources and saving as queued intents on one
 * worker thread, and reports each outcome as a local broadcast. A LOAD intent reads a file and, on
 * success, makes the result the shared static current playlist. EXPAND builds a new playlist from
 * that current one, publishes it as the new current playlist and can save it; SAVE writes the
 * current playlist. Every step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, and the static readers query the persisted copy. CANCEL is acted on in
 * onStartCommand, which flags the running loader or expander.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio77112_PlaylistManager extends IntentService {
    /**
     * Action of the error broadcast sent by broadcastError; receivers read STATUS for the reason
     * and may also get FILENAME or PLAYLIST_ID.
     */
    public static final String BROADCAST_ACTION = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.ERROR";

    private static final String PlaylistNotLoadedAction = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PlaylistLoadedAction = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PlaylistExpandedAction = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PlaylistSavedAction = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio77112.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
     * them.
     */
    private static final String MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";

    private static final String SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private SharedPreferences file where setStatus persists the status under the key
     * "STATUS", read back by readStatus.
     */
    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77112.PlaylistManager";

    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist; set
     * by the loaded and expanded broadcasts and by setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Common prefix of all the action and broadcast strings above, but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio77112.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(Radio77112_PlaylistManager.ACTION_LOAD, null,
                        context, Radio77112_PlaylistManager.class);
        result.putExtra(FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        result.putExtra(MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    public Radio77112_PlaylistManager() {
        super("Radio77112_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME);
                // Without the extra a file older than one day is treated as stale.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty file name skips the loader entirely and is reported as
                // ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A result is reported only if no cancel arrived and neither the loader nor
                    // the expander reports cancelled. Otherwise the load is reported as cancelled,
                    // even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                                    && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null); // status is
                                                        // CANCELLED_LOADING
                    }
                } else {
                    // setStatus must come before broadcastError, which copies the current status
                    // field into the intent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null); // status is
                                                    // ERROR_LOADING
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist was last loaded, expanded or set; with
                // none, it fails at once with ERROR_EXPANDING and no ids.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = unexpandedPlaylist.id;
                    // Missing resource-id extras default to 0 and are passed to expandPlaylist as
                    // they are.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                                    DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID,
                                    0);
                    String fileName = intent.getStringExtra(FILENAME);
                    // A null file name passes this test, so with SAVE_AFTER_EXPANDING set
                    // savePlaylist is reached and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                                                    false);
                    // Checked before the expander exists, because a cancel that arrived earlier
                    // could not reach it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id); // status
                                                                             // is
                                                                             // CANCELLED_EXPANDING
                        return;
                    } else {
                        playlist = (unexpandedPlaylist != null ? expandPlaylist(
                                        unexpandedPlaylist, filesResId, titlesResId,
                                        descriptionsResId, trackTypesResId)
                                        : null);
                    }
                    // The expander can be cancelled from onStartCommand or onDestroy while expand
                    // runs, so its state is checked before a result is trusted.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); // status is
                                                          // CANCELLED_EXPANDING
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        broadcastPlaylistExpanded(playlist);

                        // The save runs only after the expanded broadcast, and a save failure
                        // sends a separate error broadcast without undoing the EXPANDED report.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); // status is
                                                          // ERROR_EXPANDING
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // status is
                                                // ERROR_EXPANDING
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(FILENAME);
                // Saves the static current playlist; if none exists or the file name is null or
                // empty, an ERROR_SAVING broadcast follows.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job the
        // worker is still running instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader state is set directly, which loadPlaylist later sees through
                // isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager
                        .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not interrupted; otherwise an
        // active load or save is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file loads without failure or cancel and its age fits
     * maxAge; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // On failure or cancel no status is set here, so status stays LOADING and a failed
                // load is broadcast as not loaded with that status.
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge is one day and the file timestamp is two hours old, so age =
                    // 7,200,000 ms ≤ 86,400,000 ms and the playlist is FRESH. A timestamp in the
                    // future gives a negative age and counts as STALE unless maxAge ≤ 0.
                    if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reports success with a saved broadcast; a null playlist, a null or empty name or an
     * IOException all end in one ERROR_SAVING error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and onStartCommand now act on this save
            // loader instead of the last load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    saved = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null); // status is ERROR_SAVING
        }
    }

    /**
     * Reads four parallel string arrays by resource id and builds a new playlist that keeps the
     * id, name, author, description, genre and category of the initial one; returns null only if
     * no resources were obtained.
     */
    private Playlist expandPlaylist(Playlist initialPlaylist, int filesResId, int titlesResId,
                    int descriptionsResId, int trackTypesResId) {
        Playlist result = null;

        Resources resources = initialPlaylist != null ? getResources() : null;
        if (resources != null) {
            expander = new Playlist.PlaylistExpander(initialPlaylist.id,
                            initialPlaylist.name);
            if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The metadata is copied onto the expander before expand and build, so the built
                // playlist carries it.
                expander.author = initialPlaylist.author;
                expander.description = initialPlaylist.description;
                expander.genre = initialPlaylist.genre;
                expander.category = initialPlaylist.category;

                result = expander
                                .expand(files, titles, descriptions,
                                                trackTypes).build();
            }
        }

        return result;
    }

    /**
     * The status is committed synchronously to preferences, so readStatus in other components sees
     * it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
                            .setAction(Radio77112_PlaylistManager.PlaylistLoadedAction);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing a loaded playlist also makes it the current playlist that later EXPAND
            // and SAVE intents use.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(FILENAME, fileName);
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                        .setAction(Radio77112_PlaylistManager.PlaylistNotLoadedAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND,
        // ERROR_LOADING or LOADING after a failed load.
        broadcastIntent.putExtra(STATUS, status.name());
        broadcastIntent.putExtra(FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                        .setAction(Radio77112_PlaylistManager.PlaylistSavedAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
                            .setAction(Radio77112_PlaylistManager.PlaylistExpandedAction);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one as current, so a following SAVE writes
            // the expanded version.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(PLAYLIST_ID,
                            expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Null arguments are left out of the intent, so receivers must check for FILENAME and
     * PLAYLIST_ID before reading them.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                        .setAction(Radio77112_PlaylistManager.BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, which here is the worker
                // thread or the caller of onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Static accessors let other classes in the package read or replace the shared playlist
     * without starting the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio77112_PlaylistManager
                        .readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                        || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio77112_PlaylistManager
                        .readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                        || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN until a status has been written. The stored string is always an enum name
     * written by setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

}
