/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each step's
 * PlaylistStatus is kept both in a volatile field and in private SharedPreferences, so other
 * components can read progress through the static getStatus helpers. onHandleIntent dispatches on
 * the intent action. Load reads a file through Playlist.PlaylistLoader and checks its age. Expand
 * builds a new playlist from four string-array resources through Playlist.PlaylistExpander. Save
 * writes the current playlist through a fresh loader. Outcomes go out as local broadcasts carrying
 * the status name, filename or playlist id. Cancel is handled in onStartCommand on the main
 * thread, which flags the active loader and expander and stops the service.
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

public class Radio77107_PlaylistManager extends IntentService {

    /**
     * Used both as the SharedPreferences file name and, through getActionPrefix, as the prefix
     * shared by every ACTION_ and BROADCAST_ string below.
     */
    private static final String PREFERENCES_NAME = "com.gardario.Music70s.radio.Radio77107.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77107.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77107.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77107.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio77107.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.gardario.Music70s.radio.Radio77107.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), applied only when a load intent carries no
     * max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the last loaded or expanded playlist outlives each service instance and can be
     * read through getCurrentPlaylist without a running service.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these are written on the main thread by onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread. Nothing here resets cancelled to false, so
     * once set it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio77107_PlaylistManager() {
        super(Radio77107_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whose test requires
     * maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception, and the new playlist
     * otherwise. The loader is stored in a field first so that onStartCommand and onDestroy can
     * cancel it mid-load.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus newStatus = status;
            try {
                // Taken before the load starts, so the age is measured from when the request
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Status is left unchanged here, so it stays at whatever the caller set,
                    // LOADING in onHandleIntent.
                    return playlist;
                } else {
                    final long age = now - loader.timestamp;
                    // Example: with the 86400000 ms default and a file stamped 90000000 ms before
                    // now, age > maxAgeMillis and the result is STALE. A negative age, meaning a
                    // timestamp in the future, is also treated as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fnf) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only through one of the two catches; newStatus starts from the current
            // status only so it is definitely assigned.
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored value always comes from
     * putStatus, which writes an enum name, so valueOf can parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storage =
            context.getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE);

        if (storage != null && storage.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(storage.getString(
                KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled while status is SAVING, so a save in progress
        // can finish when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even an immediately rejected request passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);

                Playlist newPlaylist = null;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent pass 0 here; only intents lacking the extra
                // get the 24-hour limit.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Don't try to load without a filename.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    newPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // The expander test can also see an expander left over from an earlier expand
                    // in this same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when loading succeeds, so a failed
                            // or stale load keeps the previous playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // NB: Status is already set above.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status at this point is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the loader reported failure or
                            // cancellation without the cancel check above catching it.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current static playlist, so a load has to have
                // succeeded first.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    final String id = playlist.id;
                    // The four resource-id extras must be supplied; 0 is never a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. Example: fileName null with the flag
                    // true gives saveAfterExpanding true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // Copies the base playlist's metadata onto the expander so the
                                // built playlist carries it forward.
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                newPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before newPlaylist, so a cancelled expansion is reported as
                    // cancelled even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist the expansion started from, and is
                        // notified before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saves the expanded playlist rather than the base one. It runs after
                            // the EXPANDED broadcast, so listeners see EXPANDED before SAVING or
                            // SAVED.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }    
                } else {
                    // No playlist to expand, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist. Validation failures there overwrite it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),  intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader state is set directly rather than through a method, and only
                    // loadPlaylist and onHandleIntent check it afterwards.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even with intents still queued;
                // onDestroy then cancels whatever is still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null filename or an empty filename all give ERROR_SAVING plus an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy sees it. Because status is SAVING,
            // onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is set first because the broadcast helpers read status.name() from it. Persisting
     * the value makes it visible to getStatus callers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit rather than apply, so the value is written before the following broadcast is
     * sent. Blocking here is acceptable because callers run on the worker thread.
     */
    private void putStatus(final String key, PlaylistStatus value) {
        SharedPreferences storage =
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name. The filename and id are added only
     * when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(final String fileName, final String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
