/*
 * Loads, expands and saves playlists as an IntentService, so each request runs on one worker
 * thread, one after another. Progress is kept in the volatile status field and copied into private
 * shared preferences, where the static helpers read it back. Results go out as local broadcasts.
 * The loaded and expanded broadcasts replace the static currentPlaylist, which is the playlist the
 * expand and save actions work on. A cancel intent is caught in onStartCommand on the main thread,
 * which flags the live loader and expander; onHandleIntent checks those flags after each long
 * step.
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

public class Radio165790_PlaylistManager extends IntentService {
    /**
     * The worker thread replaces this for every load and save, while onStartCommand and onDestroy
     * read it on the main thread; volatile makes the newest instance visible to both.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; every broadcast reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing resets it, so every later request in this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance. Expand and save read it; the loaded and
     * expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Radio165790_PlaylistManager() {
        super("Radio165790_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age. Without this extra
     * the default would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio165790_PlaylistManager.ACTION_LOAD, null, context, Radio165790_PlaylistManager.class);
        intent.putExtra(Radio165790_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio165790_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.gardario.Music70s.radio.Radio165790.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio165790.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none was stored. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix. The EXTRA_ and PREFS_NAME
     * strings do not, because they lack the Radio165790 segment.
     */
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio165790.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Radio165790_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio165790_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so getStatus already sees the new value when the broadcast
     * that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a running load is marked cancelled; a loader in the middle of a save is left alone
        // so the file is still written.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that has already finished is not touched; only a pending or running one is
        // cancelled.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Android may pass a null intent when it restarts the service; there is then nothing to
        // do.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // An empty or null filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // onStartCommand() may have cancelled the work while the playlist was loading
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return;
            }

            // A null result without cancellation means the file was stale, not found or
            // unreadable. loadPlaylist has already set that status, and the not-loaded broadcast
            // carries it.
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy, so a change to the static field during expansion does not affect this
            // run.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            final String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // The four resource ids default to 0, which is no valid resource; getStringArray then
            // throws Resources.NotFoundException. Callers must therefore supply all four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving here. A null filename still passes, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before this request started ends it before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources r = getResources();

                if (r != null) {
                    // Stored in the field, not a local, so onStartCommand and onDestroy can cancel
                    // it while expand runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);

                        // The expander starts with only id and name; the rest of the metadata is
                        // copied across so the built playlist keeps it.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander can be cancelled from onStartCommand or onDestroy while
            // expand/build is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

                return;
            }

            // AudioService receives the playlist as it was before expanding; the expanded one
            // reaches listeners only through the broadcast.
            AudioService.onPlaylistExpanded(playlist);

            if (expandedPlaylist != null) {
                // This broadcast also makes the expanded playlist the current one, so a later save
                // action writes the expanded version.
                broadcastPlaylistExpanded(expandedPlaylist);
            }

            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist may replace this status with ERROR_SAVING straight away if the playlist
            // or filename is missing.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

            return;
        }

        // onStartCommand already handled the cancel when it was delivered; nothing is left to do
        // once it reaches the queue.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy; the flags set above let the worker see
                // the cancel once its current step ends.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. In every other case it
     * returns null with the status already set, except after a cancel, where no status is set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the measured age does not include the time
                // the load itself takes.
                final long currentTimeMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null without setting a status. onHandleIntent then sees
                // the loader state and reports CANCELLED_LOADING. A failed load sets ERROR_LOADING.
                if (loader.hasFailed() || loader.isCancelled()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: now = 100,000,000 and timestamp = 10,000,000 give an age of 90,000,000
                // ms. That exceeds the default 86,400,000, so the playlist is STALE. A timestamp
                // in the future gives a negative age, which is also STALE.
                final long playlistAgeMilliseconds = currentTimeMilliseconds - loader.timestamp;

                // a positive maximum age marks older playlists as stale; otherwise any age is accepted
                if (maxAgeMilliseconds > 0L && (playlistAgeMilliseconds < 0L || playlistAgeMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;

            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    /**
     * The shared loader field is replaced with one that wraps the playlist. This lets onDestroy
     * see that a save is under way and leave it to finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries only the id. Receivers get the playlist itself through
     * getCurrentPlaylist, which is set just before sending.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); // status should already have been set by this point
        // Filename and playlist id are added only when known, so receivers must check for them
        // before use.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without an IOException, when the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
