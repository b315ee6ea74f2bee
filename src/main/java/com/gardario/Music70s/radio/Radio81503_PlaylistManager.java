/*
 * Loads, expands and saves playlists for the radio screen. LOAD, EXPAND and SAVE intents run one
 * at a time on the IntentService worker thread. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander. Every status change goes through setStatus,
 * which keeps the field and a SharedPreferences copy in step, so the static is… helpers can check
 * progress without this instance. Load stores its result in the static currentPlaylist, expand
 * reads and replaces it, and save writes it out. Each outcome is reported as a local broadcast.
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

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Radio81503_PlaylistManager extends IntentService {
    /**
     * The same prefix also names the SharedPreferences file that holds the status, and it starts
     * every action and broadcast name.
     */
    private static final String ACTION_PREFIX =
            "com.gardario.Music70s.radio.Radio81503.PlaylistManager";
    // Extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.gardario.Music70s.radio.PlaylistManager";

    // Playlist Load/Save Related
    private static final String STATUS_KEY = "STATUS";
    private static final String LOAD_ACTION = ACTION_PREFIX + ".action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + ".action.EXPAND";
    private static final String CANCEL_ACTION = ACTION_PREFIX + ".action.CANCEL";

    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX
            + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX
            + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX
            + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX
            + ".extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX
            + ".extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + ".extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX
            + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
     * extra; createLoadIntent always puts 0 there.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 Day
    private static final String SAVE_ACTION = ACTION_PREFIX + ".action.SAVE";
    private static final String PLAYLIST_LOADED_BROADCAST =
            ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR_BROADCAST =
            ACTION_PREFIX + ".broadcast.ERROR";

    // Data
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status last passed to setStatus; error broadcasts and onDestroy read
     * this field rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any one service instance and is shared by load, expand and
     * save requests as well as the static accessors.
     */
    private static Playlist currentPlaylist;

    public Radio81503_PlaylistManager() {
        super("Radio81503_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio81503_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
     * failed; the matching status is already stored when it returns.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The age is checked and data read only while the loader is neither cancelled nor
                // failed. Otherwise the playlist stays null and the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long deltaMillisecs = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // the delta exceeds the limit and the result is STALE. A negative delta,
                    // meaning a timestamp in the future, is also treated as stale.
                    if (maxAgeMillisecs > 0
                            && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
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

    /**
     * Reads the persisted status and returns UNKNOWN when nothing has been written yet. The stored
     * text always comes from writeStatus as an enum name, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix with a trailing dot, ready for a suffix to be appended.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * with an error broadcast. A successful save returns early so that error path is skipped. An
     * IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (   null != playlist
            && null != filename
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;  // OK
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change must go through here so the field and the stored preference never
     * disagree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously, so the new status is visible to readStatus callers as
        // soon as setStatus returns.
        final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and
     * playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so other components can call them without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return   status == PlaylistStatus.LOADING
              || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return   status == PlaylistStatus.SAVING
              || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager must exist before any broadcast. The framework calls onCreate before
     * any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, for example after stopSelf from a CANCEL. The loader is marked
     * cancelled directly, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished loader work unless a save is in progress.
        if (    status != PlaylistStatus.SAVING
             && loader != null
             && (   loader.isLoading()
                 || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (   expander != null
            && (   expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, so the LOAD, EXPAND and SAVE
     * branches never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // LOADING is stored before the filename is checked, so a bad request moves briefly
            // through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                                       DEFAULT_MAX_AGE_MILLISECS);
            if (    filename == null
                    || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancellation signal takes precedence, and the result becomes CANCELLED_LOADING
            // even if a playlist was built.
            if (   cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Report the status that kept the playlist from loading.
                Intent broadcastIntent = new Intent();
                // The status at this point may be STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader failed without throwing.
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            // A local snapshot keeps the whole expansion working on one playlist even if
            // setCurrentPlaylist replaces the static meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
                // Each array id defaults to 0, so the caller has to supply all four for
                // getStringArray to resolve real resources.
                int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResourceId =
                        intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int typesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The flag needs both the extra and a filename other than "". A null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =    !("".equals(filename))
                                             && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                                                       false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                 sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResourceId);
                            String[] types = res.getStringArray(typesResourceId);
                            // The expanded playlist inherits description, author, genre and
                            // category from the source playlist.
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.genre = sourcePlaylist.genre;
                            expander.category = sourcePlaylist.category;
                            playlist = expander.expand(files,
                                                       titles,
                                                       descriptions,
                                                       types).build();
                        }
                    }
                }
                // A cancel that arrives during expansion overrides a built playlist, which is then
                // discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist; currentPlaylist is replaced by
                    // the expanded one just below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the stored status moves on
                    // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Without a current playlist there is no id to report, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // Saves whatever currentPlaylist holds when this intent is handled.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can interrupt work already
     * running on the worker thread. The CANCEL intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // work that is still unfinished.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
