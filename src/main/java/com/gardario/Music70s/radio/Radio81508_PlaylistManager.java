/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts whose actions start with the action prefix. A load reads a
 * stored playlist through a loader and may reject it as stale. An expand builds a fuller playlist
 * from four string-array resources and can then save it. A save writes the current playlist to a
 * named file. Each step records a status both in a field and in shared preferences, so static
 * helpers can query progress from other components, while a cancel request is acted on at start
 * time instead of waiting in the queue.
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
 * An {@link IntentService} subclass for handling load, expand, and save actions in
 * a background worker thread.
 */
public class Radio81508_PlaylistManager extends IntentService {

    public Radio81508_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio81508_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist, so a
     * successfully read playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String src) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio81508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, src);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * stored timestamp passes the age check; otherwise it returns null. The local status carries a
     * stale, missing or unreadable outcome to one setStatus call at the end, while the fresh path
     * sets its status directly.
     */
    private Playlist loadPlaylist(String src, long maxAgeMS) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while the load
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, src);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or error
                } else {
                    long storedTS = loader.timestamp;
                    long age = now - storedTS;
                    // Example: with maxAgeMS 86400000, a timestamp 90000000 ms old gives an age
                    // over the limit, so the result is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. With maxAgeMS 0 neither test runs.
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Reads the value saveStatus persisted and returns UNKNOWN when none is stored; it takes a
     * context so code outside the service can call it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before any loader is made. Otherwise the status moves from SAVING to SAVED and a
     * PLAYLIST_SAVED broadcast follows, or an IOException gives ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader in the field; onDestroy leaves it running while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the preferences in step; broadcastError reads the field, so each error
     * path calls this first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the value is stored before the broadcast that follows, and a
     * receiver calling getStatus sees it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is the field's value, so it reflects the latest setStatus; the filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)   i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no reference to
     * a running service.
     */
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

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through the in-process local manager; it is set here, before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running load as cancelled unless the status is SAVING, so a save in progress is not
     * interrupted, and cancels an expander that is pending or running before the base class shuts
     * down.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time; each branch first sets an in-progress status
     * so the static query helpers report it while work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist curPlaylist = loadPlaylist(filename, maxAgeMS);
                // Checked after the load returns, because a CANCEL from onStartCommand can arrive
                // while it runs; any of the three signals takes precedence over a loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (curPlaylist != null) {
                    if (curPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist on
                        // this broadcast gets the new playlist.
                        setCurrentPlaylist(curPlaylist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, curPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // Reached when the load returned null; EXTRA_STATUS carries whatever status
                    // the load left.
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each id defaults to 0 when absent and names a string array that is read below
                // and passed to expand.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says. A null filename does
                // not, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean doSave = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Held in the field so a cancel can reach it during expand; it copies the
                        // source playlist's creator, info, description and image before expanding.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] itemLocs = resources.getStringArray(filesResId);
                            final String[] itemTitles = resources.getStringArray(titlesResId);
                            final String[] itemDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] itemTrackTypes = resources.getStringArray(trackTypesResId);

                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;

                            expandedPlaylist = expander.expand(
                                    itemLocs, itemTitles, itemDescriptions, itemTrackTypes).build();
                        }
                    }
                }
                // A CANCEL handled by onStartCommand can land during expand, so this is checked
                // after the build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as current before the
                        // broadcast and before any save.
                        setCurrentPlaylist(expandedPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or an error.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist was last loaded or expanded; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * IntentService calls this on the main thread before queueing, so a CANCEL acts at once even
     * while the worker is busy. It sets the flag, cancels the loader and expander, and asks the
     * service to stop. The intent still goes to the base class, so it is queued too, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PACKAGE = "com.gardario.Music70s.radio.Radio81508.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX, so senders and receivers must
     * use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private static final long DAY_IN_MILLIS = 86400000L;

    /**
     * volatile because the worker assigns these while onStartCommand and onDestroy read and cancel
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Starts as UNKNOWN; setStatus mirrors each change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is what getCurrentPlaylist and ACTION_SAVE
     * use.
     */
    private static Playlist currentPlaylist;

}
