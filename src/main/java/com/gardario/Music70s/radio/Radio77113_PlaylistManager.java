/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. All three actions share the current playlist, which
 * is held in a static field. LOAD reads a file through Playlist.PlaylistLoader, checks the file's
 * age and stores the result. EXPAND builds a new playlist from four string-array resources plus
 * the stored playlist's metadata, replaces the stored one and can save it. SAVE writes the stored
 * playlist. Every status change passes through setStatus, which also persists it so the static
 * readers can query it from other contexts.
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
 * An {@link IntentService} subclass for handling asynchronous load, expand and save
 * requests for playlists in a service on a separate handler thread.
 */
public class Radio77113_PlaylistManager extends IntentService {
    /**
     * Prefix shared by action and broadcast names; getActionPrefix exposes it so receivers can
     * build matching filters.
     */
    static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77113.PlaylistManager.";
    // actions
    static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    /**
     * Intercepted in onStartCommand on the main thread, so it can interrupt work already running
     * in onHandleIntent.
     */
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    // broadcasts
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast for failures of any action; it carries the STATUS extra and, when known, FILENAME
     * or PLAYLIST_ID.
     */
    static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extras
    private static final String FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus constant's name() rather than the enum itself.
     */
    private static final String STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    // Default maximum age of a cached Playlist before refreshing (stale):
    // 24 hours in milliseconds.  (It's 86400000 ms.)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Static so it outlives one service instance; LOAD writes it, EXPAND reads and replaces it,
     * SAVE reads it, and setLoadedPlaylist/getLoadedPlaylist give outside access.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the status; setStatus mirrors every change to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to the IntentService worker thread.
     */
    public Radio77113_PlaylistManager() {
        super("Radio77113_PlaylistManager");
    }

    /**
     * Builds an intent that starts this service to perform action LOAD.
     * If the service is already performing a task this action will be queued.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio77113_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Uses the current context (either an Activity or a Service) to load the playlist file
     * and deserialize it into a Playlist.
     *
     * @param filename        the filename of the playlist file
     * @param maxAgeMillisecs if this is greater than zero, then if the loaded playlist file is
     *                        more than this many milliseconds old (or its age is negative),
     *                        the {@link PlaylistStatus#STALE} status will be set
     *                        and {@code null} returned;
     *                        set to zero to read it no matter how old it is
     * @return the loaded playlist, or {@code null} if it is stale, not found, or
     * some other error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before loading, so the age is measured from the moment the load began.
                final long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled or failed without throwing, status keeps the LOADING
                // value set by onHandleIntent and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with a timestamp 3,600,000 ms before start and a maximum of
                    // 86,400,000, the age is within range and the file is FRESH. A timestamp after
                    // start gives a negative age, which counts as STALE whenever the maximum is
                    // above zero.
                    long fileAgeMillisecs = start - playlistLoader.timestamp;
                    if ((maxAgeMillisecs <= 0L)
                            || (fileAgeMillisecs >= 0L
                            && fileAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in the
                        // static field.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value saveStatus persisted under the same preferences name and key, so any
     * activity or service can poll the worker's state. A stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.gardario.Music70s.radio.Radio77113.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on without a LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlistToLoad) {
        loadedPlaylist = playlistToLoad;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the same field as a loading loader; onDestroy leaves it running while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error handling below, which is reached only on invalid
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Single source of truth for the status of the current task.
        // Saved in a private SharedPreferences.
        this.status = status;
        // The key must match the "STATUS" key read by readStatus.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        // Delivered only to receivers registered with this process's LocalBroadcastManager.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.gardario.Music70s.radio.Radio77113.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another context sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // This can be used for Load, Expand, Save errors.
        // It transmits its own status.
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the failure status just before calling, so this extra names the
        // specific error.
        intent.putExtra(STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Relies on the persisted value, so it reflects the worker's state even when called from
     * another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so either check reports an
        // expansion as busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Request cancellation of any loading or expanding still in progress.
        if (status != PlaylistStatus.SAVING) {
            // But pending save should still finish.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                // The loader is cancelled by setting its state directly, while the expander below
                // is cancelled whatever the status.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Set first so status readers see the service as busy even if validation fails
                // next.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The 24-hour default applies only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation by flag, by loader or by an expander left from an earlier EXPAND
                // turns the outcome into CANCELLED_LOADING, even if a playlist was read.
                if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on this path, a successful load
                            // that was not cancelled.
                            Radio77113_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent.putExtra(STATUS, this.status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already stored by LOAD or setLoadedPlaylist.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before the shared playlist is replaced, so error broadcasts
                // name the original playlist.
                final String playlistId = loadedPlaylist.id;
                // Missing extras default to 0, which is not a valid resource id for
                // getStringArray, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                Playlist expandedPlaylist = null;
                final String filename = intent.getStringExtra(FILENAME);
                // A null filename passes this test, because "".equals(null) is false. With the
                // flag set it reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] filesRes = resources.getStringArray(filesResId);
                            final String[] titlesRes = resources.getStringArray(titlesResId);
                            final String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesRes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist; only the track data
                            // comes from the resource arrays.
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.genre = loadedPlaylist.genre;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.category = loadedPlaylist.category;
                            expandedPlaylist = playlistExpander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
                        }
                    }
                }
                // Cancellation is checked again after expansion, because expand may be cancelled
                // from the main thread while it runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, because the shared field
                    // is replaced only inside the block below.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so status then moves on to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // Saves whatever is stored in the shared field; if nothing is stored, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // The cancel action arrives twice: once in onStartCommand,
                // where it is handled, and once here.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set the flag requesting cooperative cancellation, cancel the running
        // loader and expander, and stop the service.
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before queuing, so it reaches a task in progress
            // instead of waiting behind it.
            if (CANCEL_ACTION.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still active.
                stopSelf();
            }
        }
        // The superclass queues every intent, which is why CANCEL also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
