/*
 * Runs playlist loading, expansion and saving as queued intents on an IntentService worker thread,
 * reports each outcome through local broadcasts, and stores a status value in shared preferences
 * so static helpers such as isLoading can query it from other components. A LOAD reads a file
 * through Playlist.PlaylistLoader and, when it is fresh, publishes the result as the static shared
 * playlist. An EXPAND builds a new playlist from the shared one plus four string-array resources
 * and may then save it, and a SAVE writes the shared playlist to a file. Cancellation arrives
 * through onStartCommand on the main thread and flags the running loader and expander, which
 * onHandleIntent checks after each step.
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

public class Radio77109_PlaylistManager extends IntentService {

    /**
     * Static so the result outlives this service instance; LOAD and EXPAND replace it, SAVE reads
     * it, and other classes reach it through getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read or write these fields on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the latest status, which error broadcasts read; setStatus is the only
     * place it is assigned.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader worker = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    public static final String

            ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77109.PlaylistManager.",
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

            BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",

            // extras use a shorter prefix than the actions
            EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.extra.",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",

            STORAGE_PREFIX = "com.gardario.Music70s.radio.Radio77109.PlaylistManager";

    public Radio77109_PlaylistManager() {
        super("Radio77109_PlaylistManager");
    }

    /* access */  static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Radio77109_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a load built here
        // accepts a file of any age; the one-day default in onHandleIntent applies only when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file; only the stale,
     * missing and IO cases set a status here, so a cancelled or failed load leaves the LOADING
     * status that onHandleIntent stored.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        this.worker = new Playlist.PlaylistLoader();
        if (this.worker == null) { return null; }

        try {
            // The time is taken before the load, so time spent reading the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            this.worker.load(this, filename);
            if (this.worker.isCancelled() || this.worker.hasFailed()) {
                return playlist;
            }

            long age = now - this.worker.timestamp;
            // Example: with the one-day limit of 86,400,000 ms and a file stamped 90,000,000 ms
            // before now, the age exceeds the limit and the load ends as STALE; a stamp in the
            // future gives a negative age and is treated the same way.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.worker.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told only about a successful load, and before the caller's broadcast
            // goes out.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // This catch has to come before the IOException one because FileNotFoundException is
            // its subclass, which keeps a missing file reported as NOT_FOUND rather than
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /* access */  static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the value putStatus writes under the key STATUS; if the key is absent the result
        // is UNKNOWN, and a stored string that is not a PlaylistStatus constant name makes valueOf
        // throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(STORAGE_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String value
                        = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast; an EXPAND that asked for a save without a filename ends here.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.worker = new Playlist.PlaylistLoader(playlist);
        if (this.worker == null) { return; }

        try {
            this.worker.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that checks isSaving already
            // sees the finished state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STORAGE_PREFIX, Context.MODE_PRIVATE);
        if (preferences == null) { return; }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) { return; }
        editor.putString(key, status.name());
        // commit writes synchronously, so by the time any broadcast goes out, readStatus in
        // another component returns the new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from this status name, so each caller runs setStatus before
        // calling here.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistID != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
        this.broadcastManager.sendBroadcast(intent);
    }

    /* access */ static Playlist getSharedPlaylist() {
        return Radio77109_PlaylistManager.sharedPlaylist;
    }

    /* access */  static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* access */ static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and also as saving in isSaving below.
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
        );
    }

    /* access */ static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so the broadcasts stay within the
        // app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is loading or saving and the stored status is
        // not SAVING, so destroying the service does not abort a save in progress.
        if (
                this.status != PlaylistStatus.SAVING
                && this.worker != null
                && (this.worker.isLoading() || this.worker.isSaving())) {
            this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is running or pending is cancelled, and the isCancelled check after
        // expand then discards its result.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) { return; }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation so status readers see the request at once; every
            // outcome below overwrites it, except a load that failed without an exception.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L
            );
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns because a cancel from onStartCommand can arrive
            // mid-load; the flag and the expander are never reset, so once either is cancelled,
            // every later LOAD in this service instance also ends here.
            if (
                    this.cancelled
                    || (this.worker != null && this.worker.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result carries the status loadPlaylist set (STALE, NOT_FOUND or
            // ERROR_LOADING), or LOADING when the loader failed without an exception.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers can fetch it
                // with getSharedPlaylist and match the id sent in the extra.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Resources resources = null;
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // A missing resource extra leaves the id at 0, which getStringArray cannot resolve and
            // answers with Resources.NotFoundException.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename is not equal to the empty string, so save can still be true then;
            // savePlaylist rejects it later with ERROR_SAVING.
            boolean save = (
                    !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
            );

            // This is checked before any resources are read, so a cancel that came in before this
            // point skips expansion entirely.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist == null) { }
            else if ((resources = getResources()) == null) { }

            else {
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (this.expander == null) { }
                else {
                    String[] files = resources.getStringArray(filesResID);
                    String[] titles = resources.getStringArray(titlesResID);
                    String[] descriptions = resources.getStringArray(descriptionsResID);
                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                    Playlist.PlaylistExpander expander = this.expander;
                    // The expanded playlist inherits its description, author, source and genre
                    // from the source playlist; only its tracks come from the four arrays.
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.source = playlist.source;
                    expander.genre = playlist.genre;

                    expandedPlaylist = expander.expand(
                            files, titles, descriptions, trackTypes
                    ).build();
                }
            }
            // A cancel during expand throws away the expanded result.
            if (
                    this.expander != null && this.expander.isCancelled()
            ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist becomes the expanded one before the broadcast and before
                    // any save.
                    sharedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so the stored status moves on to
                // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                if (save) { savePlaylist(expandedPlaylist, filename); }

            } else { // expandedPlaylist == null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {

            // SAVE writes whatever the shared playlist currently holds; if it is null,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(
                    sharedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
            );
            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // do nothing...
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as an intent arrives, whereas onHandleIntent takes
        // intents one at a time on the worker thread, so a CANCEL takes effect here without
        // waiting behind a running load or expand.
        if (
                intent != null
                && ACTION_CANCEL.equals(intent.getAction())
        ) {
            this.cancelled = true;
            if (this.worker != null) {
                this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // A CANCEL is still passed to super and queued; if it reaches onHandleIntent, it does
        // nothing there.
        return (super.onStartCommand(intent, flags, startId));
    }
}
