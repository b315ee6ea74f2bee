/*
 * Runs playlist work on a single background worker thread: loading a saved playlist, expanding one
 * from string-array resources, and saving one to a file. Each request arrives as an Intent and is
 * dispatched in onHandleIntent to loadPlaylist, an inline expand step or savePlaylist. Every step
 * records its PlaylistStatus through setStatus, both in a volatile field and in private shared
 * preferences, so the static readStatus helpers can query progress from a Context without the
 * service instance. Results go out as local broadcasts, and the loaded or expanded playlist is
 * kept in the static sharedPlaylist, where later EXPAND and SAVE requests pick it up. A CANCEL
 * intent is caught in onStartCommand on the main thread and sets flags that the worker checks
 * after each step.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a background thread. Results are reported through local broadcasts,
 * and the current status is kept in shared preferences.
 */
public class Radio77133_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread creates these workers while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private static Playlist sharedPlaylist;
    /**
     * Set once by a CANCEL intent and never reset, so every later request on the same instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    private static final String ACTION_PREFIX =
            "com.gardario.Music70s.radio.Radio77133.PlaylistManager.";

    // Extras use a prefix without the "Radio77133." part
    private static final String EXTRA_PREFIX =
            "com.gardario.Music70s.radio.PlaylistManager.";

    /**
     * BROADCAST_ERROR is built from this, which gives the same ACTION_PREFIX + "broadcast." form
     * as the other broadcast actions.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * The name passed to IntentService names its worker thread; the in-memory status starts as
     * UNKNOWN while the stored preference is left unchanged until setStatus runs.
     */
    public Radio77133_PlaylistManager() {
        super("Radio77133_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set as a side effect of the loaded and expanded broadcasts and read by the EXPAND and SAVE
     * branches, so its value depends on the order in which requests ran.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * saveStatus writes this key with status.name(), so valueOf maps it back to the same constant;
     * a missing file or key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers only read the last persisted status, so they reflect the most recent setStatus
     * from any instance, not whether a service is still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader's state is left untouched; otherwise a loader still
        // loading or saving, and an expander that is pending or running, are marked cancelled as
        // the service goes away.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel must be seen here because IntentService queues intents and hands them to
     * onHandleIntent one at a time, so a CANCEL routed there would only run after the current job
     * had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio77133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (long) 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The service flag and both workers are checked because a cancel can arrive
                    // from the main thread at any point during the load; a cancelled load is
                    // reported as an error with status CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The not-loaded broadcast carries the status loadPlaylist left behind,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expand stored; with none,
                // the request fails at once as ERROR_EXPANDING.
                Playlist playlistToExpand = sharedPlaylist;
                String playlistID = null;
                if (playlistToExpand != null) {
                    playlistID = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                int filesResID;
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int namesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one leaves the extra's value in
                // force, and savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        "".equals(saveFilename) ? false : intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist returnedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id,
                                playlistToExpand.name);
                        if (expander != null) {
                            String[] fileList = resources.getStringArray(
                                    filesResID);
                            String[] titlesList = resources.getStringArray(
                                    namesResID);
                            String[] descriptionsList = resources.getStringArray(
                                    descriptionsResID);
                            String[] trackTypesList = resources.getStringArray(
                                    typesResID);
                            // The metadata is copied onto the expander before expand so that the
                            // built playlist keeps the source playlist's description, category,
                            // genre and author.
                            expander.description = playlistToExpand.description;
                            expander.category = playlistToExpand.category;
                            expander.genre = playlistToExpand.genre;
                            expander.author = playlistToExpand.author;
                            returnedPlaylist = expander
                                    .expand(fileList, titlesList, descriptionsList, trackTypesList)
                                    .build();
                        }
                    }
                }
                // Checked after expand returns because a cancel from the main thread may have
                // stopped it partway; that takes priority over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (returnedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, while the broadcast and
                    // sharedPlaylist get the newly built one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    broadcastPlaylistExpanded(returnedPlaylist, playlistID);
                    if (saveAfterExpanding) {
                        savePlaylist(returnedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current shared playlist; a null playlist or a null or empty filename
                // ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled open leaves the status at LOADING and a failed one sets
                // ERROR_LOADING. Both return null.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms before now is STALE and null is returned; a stamp later than now gives a
                    // negative age and is also STALE.
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        // The saved playlist is older than allowed
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load builds the playlist and notifies AudioService; every
                        // other path returns null.
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist to write it, replacing any loader left from a load,
            // so a later cancel acts on this save.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every path that skipped or failed the write ends here, including a rejected filename,
        // which may be null and is then left out of the error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String PREFS_NAME =
            "com.gardario.Music70s.radio.Radio77133.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * The field serves this instance's broadcasts and onDestroy, and the preference serves the
     * static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String keyString, PlaylistStatus status) {
        // MODE_PRIVATE, on the same file readStatus opens.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(keyString, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before sending, so a receiver calling getSharedPlaylist
        // from the broadcast gets this playlist.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancellation caused the error; filename
        // and ID are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, this stores the new playlist before sending, so a following SAVE
     * or EXPAND works on the expanded version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent only after storage.save returned without an IOException and the status became SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

}
