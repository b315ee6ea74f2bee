/*
 * Loads, expands and saves a playlist on an IntentService worker thread. Each phase is recorded as
 * a PlaylistStatus in private shared preferences, and each result is announced through local
 * broadcasts. onHandleIntent picks the work from the intent action: load reads a file through
 * PlaylistLoader and checks its age, expand rebuilds the static current playlist from four
 * string-array resources through PlaylistExpander and may then save it, and save writes the
 * current playlist. Cancellation arrives on the main thread in onStartCommand, which sets a
 * volatile flag and cancels the active loader or expander so the worker can see it.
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
import com.gardario.Music70s.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio102828_PlaylistManager extends IntentService {
    /**
     * Serves both as the preferences file name and, with a trailing dot, as the prefix that
     * getActionPrefix returns; every action and broadcast name below begins with that prefix.
     */
    private static final String PKG_PREF = "com.gardario.Music70s.radio.Radio102828.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name; readStatus turns it back into a constant
     * with valueOf.
     */
    private static final String STATUS_PREF = "STATUS";
    private static final String EXTRA_FILENAME =  "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =  "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =  "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =  "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio102828.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio102828.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio102828.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio102828.PlaylistManager.action.CANCEL";

    /**
     * createLoadIntent puts 0 here, which turns off the freshness check; when the extra is absent,
     * onHandleIntent uses 86400000 ms instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_SAVED =
        "com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED =
        "com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED =
        "com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
        "com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR =
        "com.gardario.Music70s.radio.Radio102828.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist lives beyond this service instance and is shared by load, expand and
     * save requests and by the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile; nothing in this class resets it once it is set.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last value passed to setStatus; the broadcasts send status.name() from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the operation the worker is running.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Radio102828_PlaylistManager() {
        super("Radio102828_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, so any file that reads without error becomes the
     * playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio102828_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the load is cancelled, fails, is stale, is missing
     * or cannot be read; status records which. If the loader reports cancelled or failed without
     * throwing, status keeps the value the caller set (LOADING).
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Replaces any earlier loader so that a cancel reaches this load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                loader.load(Radio102828_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Milliseconds since the file was saved. For example, saved 3600000 ms ago
                    // with maxAge 86400000 falls inside the limit and the playlist is built. A
                    // negative value (timestamp ahead of the clock) counts as stale unless maxAge <=
                    // 0.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(Radio102828_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status and returns UNKNOWN when the key has never been written. valueOf
     * throws IllegalArgumentException if the stored text matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PKG_PREF, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            final String str = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(str);
        }
        return status;
    }

    public static String getActionPrefix() {
        return PKG_PREF + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio102828_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * failed starts true, so every path that does not finish the save ends in ERROR_SAVING and an
     * error broadcast. For example, filename "" skips the block, and the error broadcast still
     * carries the empty filename because it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio102828_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    failed = false;
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together, so the instance and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREF, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PKG_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, val.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows on this thread.
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell which phase failed; the filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent err = new Intent();
        err.setAction(PLAYLIST_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            err.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(err);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the instance field, so callers need no
     * service instance, and they report whatever value was written last.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so a file write is allowed to finish; only a
        // load or save the loader reports as running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles one request at a time; each branch sets a status before doing work, so the
        // static helpers can see that the request is running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // Success needs all three cancel signals clear. A cancel that arrives after
                    // the file was read still ends in CANCELLED_LOADING, and currentPlaylist is
                    // then not replaced.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if ( playlist != null ) {
                                Intent loaded = new Intent();
                                loaded.setAction(PLAYLIST_LOADED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, filename);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loaded);
                            }
                        }
                        else {
                            // The attached status tells why, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader stopped without
                            // throwing.
                            Intent notloaded = new Intent();
                            notloaded.setAction(PLAYLIST_NOT_LOADED);
                            notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notloaded.putExtra(EXTRA_STATUS, status.name());
                            notloaded.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notloaded);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static currentPlaylist, so a successful load or a call to
                // setCurrentPlaylist must come first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws NotFoundException for an id of 0, so all
                    // four extras are needed.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, since "".equals(null) is
                    // false. With the flag true this yields savePlaylist true, and
                    // savePlaylist(expanded, null) then ends in ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts returns at once, skipping the
                    // resource reads and the result checks below.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if ( playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so onStartCommand can cancel
                            // it partway through.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files =
                                    res.getStringArray(filesResId);
                                final String[] titles =
                                    res.getStringArray(titlesResId);
                                final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                // Copies the source metadata so the built playlist keeps the
                                // author, genre, description and category.
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expanded =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel seen by the expander takes precedence over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent explanded = new Intent();
                            explanded.setAction(PLAYLIST_EXPANDED);
                            explanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static, so this replaces the shared playlist; it
                            // is done before the broadcast so receivers read the expanded one.
                            this.currentPlaylist = expanded;
                            explanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(explanded);
                        }
                        // Saving runs after PLAYLIST_EXPANDED is sent, so listeners get the
                        // expanded broadcast first and then PLAYLIST_SAVED or an error.
                        if (savePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // no-op, already handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still running on the worker; stopSelf then asks the system to stop
        // the service, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass queues the intent for the worker thread; a cancel intent is queued too,
        // and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
