/*
 * Loads, expands and saves playlists as an IntentService, one queued intent at a time on a worker
 * thread, and reports each outcome as an app-local broadcast. Loading reads a file through
 * Playlist.PlaylistLoader and rejects results older than a maximum age. Expanding rebuilds the
 * shared static currentPlaylist from four string-array resources through
 * Playlist.PlaylistExpander, and can then save it. Every status change is stored in a field and in
 * shared preferences, so the static is*() helpers can query progress without a service instance.
 * Cancel intents are handled in onStartCommand on the main thread, which sets flags that the
 * worker checks between steps.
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
 * Clients start work with intents whose action and extras use the constants below, and listen
 * through LocalBroadcastManager for the broadcast constants.
 */
public class Radio77100_PlaylistManager extends IntentService
{

    // Playlist-related actions
    private static final String ACTION_PLAYLIST_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Built from getActionPrefix(), which returns a constant, so static initialisation order among
     * these fields does not matter.
     */
    private static final String ACTION_PLAYLIST_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_PLAYLIST_CANCEL = getActionPrefix() + "action.CANCEL";

    // Parameters for actions
    private static final String EXTRA_PLAYLIST_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    /**
     * Carried by the loaded, expanded and error broadcasts to say which playlist the result
     * concerns.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    // Maximum age of a playlist file before it is treated as stale
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // To indicate whether playlists should be saved after expanding
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // For passing in resource ids for expanding playlists
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each of these four ids is read with a default of 0 and passed straight to
     * Resources.getStringArray, so an expand intent needs all four to name real string-array
     * resources.
     */
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // For returning the current playlist status
    private static final String EXTRA_PLAYLIST_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    // Broadcasts that can be sent by this service
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Loaded and expanded broadcasts are sent only after currentPlaylist has been replaced, so
     * receivers can call getCurrentPlaylist() immediately.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts carry the current status name, plus the filename and playlist id when these
     * are non-null.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Loads and saves playlist files
    volatile private Playlist.PlaylistLoader playlistFile;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these objects while onHandleIntent uses them on the worker thread.
     */
    volatile private Playlist.PlaylistExpander playlistExpander;

    // Static copy of the last loaded/saved/expanded playlist,
    // for retrieval by client activities
    static private Playlist currentPlaylist;
    // Current status, also persisted to preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never cleared here, so later load or expand intents handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, whereas a load intent without
     * this extra gets a one-day limit.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent ret = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Radio77100_PlaylistManager.class);
        ret.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        ret.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, (long) 0);
        return ret;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio77100_PlaylistManager() {
        super("Radio77100_PlaylistManager");
    }

    /**
     * Returns null when the loader is cancelled or fails (status left unchanged), when the file is
     * stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING). It does not set
     * currentPlaylist; onHandleIntent does that after its cancellation check.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistLoader();

        if (this.playlistFile != null) {
            PlaylistStatus newStatus = null;
            try {
                // Time is taken before load(), so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // Returns without setting a status, leaving whatever the caller set;
                // onHandleIntent then maps a cancellation to CANCELLED_LOADING.
                if (this.playlistFile.isCancelled()
                        || this.playlistFile.hasFailed()) {
                    return null;
                }
                // With maxAge 86400000 (one day) and a timestamp two days old, age is 172800000,
                // which exceeds the limit, so the result is STALE. A negative age, meaning a
                // timestamp after now, is also treated as stale.
                long age = now - this.playlistFile.timestamp;
                if (maxAgeMillisecs > 0
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Status becomes FRESH and the audio service is told only once a playlist object
                // has been built.
                playlist = this.playlistFile.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Notify audio service that a playlist has been loaded
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise be swallowed by the broader handler.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                // Only the exception paths choose a status here; the success and early-return
                // paths set their own.
                if (newStatus != null) {
                    setStatus(newStatus);
                }
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status from any context, defaulting to UNKNOWN when nothing was stored.
     * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus( ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix(), Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Also serves as the shared-preferences file name used by readStatus and writeStatus.
     */
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio77100.PlaylistManager.";
    }

    /**
     * Lets clients supply the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist( Playlist playlist) {
        Radio77100_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it moves through SAVING to SAVED plus a saved broadcast, or to
     * ERROR_SAVING when the write throws IOException.
     */
    private void savePlaylist( Playlist playlist, String filename) {
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here skips the error reporting below, which is reached only after an
            // exception.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcasts from this instance, while the preference feeds the static
     * queries, so both are updated together.
     */
    private void setStatus( PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved( String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void writeStatus( String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix(),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null and is then left out of the intent.
     */
    private void broadcastError( String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads only the persisted status and not the live field.
     */
    static boolean isExpanding( ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Must run before any intent is handled, since every broadcast uses broadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get local broadcast manager for broadcasts local to this app only
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load but leaves an in-progress save alone, checking both the status field
     * and the loader state. It cancels the expander if it is pending or running.
     */
    @Override
    public void onDestroy() {
        // Stop any asynchronous loading/expanding
        if (this.status != PlaylistStatus.SAVING
                && this.playlistFile != null
                && (this.playlistFile.isLoading()
                || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Without the max-age extra the default is one day; createLoadIntent sets it to 0,
            // which disables the check.
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // Load a playlist from disk

                setStatus(PlaylistStatus.LOADING);

                // Get the filename from the extended data
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                // Get the maximum age of the playlist from the extended
                // data
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrived during the load overrides a
                // successful result. An expander cancelled by an earlier request on this instance
                // also counts.
                if (this.cancelled
                        || (this.playlistFile != null && this.playlistFile
                        .isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander
                        .isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Only here does a load replace currentPlaylist.
                if (playlist != null) {

                    // Broadcast that we've freshly loaded new
                    // content
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                                filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast that we couldn't load new content
                    Intent broadcastIntent = new Intent();
                    // The status sent with this broadcast tells receivers why nothing loaded:
                    // STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without
                    // throwing.
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS,
                            this.status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                            filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {

                // Retrieve the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Expansion works only on a playlist already set by a load, an earlier expand, or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING.
                Playlist rawPlaylist = Radio77100_PlaylistManager.currentPlaylist;
                if (rawPlaylist != null) {
                    playlistId = rawPlaylist.id;

                    // Expand an already loaded playlist
                    int filesResId = intent.getIntExtra(
                            EXTRA_PLAYLIST_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_PLAYLIST_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_PLAYLIST_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(
                            EXTRA_PLAYLIST_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends on the
                    // extra alone. savePlaylist rejects null with ERROR_SAVING, so expanded true
                    // with a null filename ends with that status after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

                    // Tested before any resources are read, so a cancel that arrived earlier skips
                    // the expansion entirely.
                    if (this.cancelled) {
                        // Cancelled
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist

                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    rawPlaylist.id,
                                    rawPlaylist.name);

                            // Copies metadata from the loaded playlist that the constructor does
                            // not take.
                            if (this.playlistExpander != null) {
                                String[] filesArray = res
                                        .getStringArray(filesResId);
                                String[] titlesArray = res
                                        .getStringArray(titlesResId);
                                String[] descriptionsArray = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypesArray = res
                                        .getStringArray(trackTypesResId);

                                this.playlistExpander.category = rawPlaylist.category;
                                this.playlistExpander.author = rawPlaylist.author;
                                this.playlistExpander.description = rawPlaylist.description;
                                this.playlistExpander
                                        .imageUrl = rawPlaylist.imageUrl;

                                // The four resource arrays are handed to expand(), and build()
                                // produces the new playlist.
                                playlist = this.playlistExpander
                                        .expand(filesArray,
                                                titlesArray,
                                                descriptionsArray,
                                                trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel issued from onStartCommand or onDestroy while expand() was
                    // running on this thread.
                    if (this.playlistExpander != null
                            && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success the expanded playlist replaces currentPlaylist, and an optional
                    // save follows, so the final status may be SAVED or ERROR_SAVING instead of
                    // EXPANDED.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify audio service that a playlist has been
                        // expanded
                        AudioService.onPlaylistExpanded(rawPlaylist);

                        // Broadcast that we've expanded new content
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the new playlist to disk
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist, so the error broadcast has no filename or playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Save a playlist that has already been loaded or
                // expanded

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at the time; savePlaylist sets SAVING again
                // and handles a null playlist or filename.
                String filename = intent
                        .getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Do nothing. The onStartCommand() method on this
                // service will have set the cancelled variable
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy with an earlier intent. stopSelf() then leads to onDestroy, which cancels
     * whatever is still pending. super.onStartCommand queues the intent, and a cancel intent does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
