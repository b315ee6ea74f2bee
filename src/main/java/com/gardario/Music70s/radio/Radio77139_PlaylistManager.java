/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a named file,
 * expanding the current playlist from four resource string arrays, saving the current playlist,
 * and cancelling. Each step sets a status that is also written to SharedPreferences, so other
 * components can query it later through readStatus() and the isBusy helpers. Results are announced
 * with local broadcasts carrying the status name, file name and playlist id. A loaded or expanded
 * playlist is kept in a static field shared with the process and passed to AudioService. A cancel
 * request is handled in onStartCommand on the main thread, which sets volatile flags and loader or
 * builder state; the worker thread checks these after each stage.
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
 * An {@link IntentService} that loads playlists so that they're ready to be supplied to
 * a {@link AudioService} instance in the same process.
 */
public class Radio77139_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ constant begins with the string returned by getActionPrefix().
     */
    private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through the LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_ERROR = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77139.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are package-visible so that broadcast receivers can read
     * them; the extra keys do not share the action prefix.
     */
    static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check; a load intent without this extra is treated
     * as one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * SharedPreferences file whose only key, as used here, is PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77139.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // resources with playlist content
    private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * The loader for the current load or save, kept so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander for the current expand, kept for the same cancellation purpose as loader.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by an ACTION_CANCEL intent; nothing shown ever clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    // the current playlist, shared with the rest of the process
    private static Playlist currentPlaylist;


    /**
     * The in-memory status starts as UNKNOWN; the persisted value does not change until the first
     * setStatus call.
     */
    public Radio77139_PlaylistManager() {
        super("Radio77139_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // builds an intent that loads a playlist from the file passed in
    static Intent createLoadIntent(Context context, String strPlaylistFileName) {
        // An explicit intent aimed at this service, carrying ACTION_LOAD and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77139_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, strPlaylistFileName);
        // a max age of zero ignores the playlist age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the header was read and the age check passed; otherwise
     * returns null with status FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader was
     * cancelled, status is left as set by the caller; if it failed, status is ERROR_LOADING. The
     * loader is kept in a field so onStartCommand() can cancel it.
     */
    private Playlist loadPlaylist(String strPlaylistFileName, long nMaxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                Playlist playlist = null;

                // The time is captured before loading, so age is measured from when the load
                // began. Example: with a max age of 86400000 and a file timestamp 90000000 ms old,
                // the age exceeds the limit and the result is STALE.
                long nCurrentMillisecs = System.currentTimeMillis();

                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported instead of ERROR_LOADING.
                loader.load(this, strPlaylistFileName);
                // read the playlist unless the loader was cancelled or has failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // make sure that the playlist is not too old
                    long nPlaylistAgeMillisecs = nCurrentMillisecs - loader.timestamp;
                    // ignore playlist age if specified age is not positive
                    final boolean bIgnorePlaylistAge = nMaxAgeMillisecs <= 0;
                    // A negative age, meaning a timestamp later than now, also counts as STALE
                    // unless the age check is off.
                    if (bIgnorePlaylistAge || (nPlaylistAgeMillisecs >= 0 && nPlaylistAgeMillisecs <= nMaxAgeMillisecs))
                    {
                        // create playlist
                        playlist = loader.createPlaylist(this);

                        // Only the status is set here; onHandleIntent stores currentPlaylist and
                        // broadcasts once this method returns.
                        setStatus(PlaylistStatus.FRESH);

                        // tell service to start using this playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Still null when the playlist was stale, cancelled or failed.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status, so any component can call it with its own context. It returns
     * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
     * text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return "com.gardario.Music70s.radio.Radio77139.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist; the next EXPAND or SAVE intent acts on it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an error
     * broadcast. Only success returns early and skips that path.
     */
    private void savePlaylist(Playlist playlist, String strPlaylistFileName) {
        if (playlist != null && strPlaylistFileName != null && !"".equals(strPlaylistFileName)) {
            setStatus(PlaylistStatus.SAVING);

            // this needs to be retained in an instance variable, so we can cancel it if needed
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try {
                    loader.save(this, strPlaylistFileName);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(strPlaylistFileName);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(strPlaylistFileName, null);
    }

    /**
     * Each transition is persisted at once, so readStatus() from another component sees the same
     * value. A status such as LOADING stays stored until a later call overwrites it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // persist the status so it can be read after the intent has been handled
        writeStatus(PREF_STATUS, status);
    }

    /**
     * A success broadcast that carries only the file name.
     */
    private void broadcastPlaylistSaved(String strPlaylistFileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, strPlaylistFileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses commit(), which writes synchronously on the calling thread, here the worker thread. Its
     * boolean result is not checked.
     */
    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed. The file name
     * and playlist id are added only when non-null, so receivers must allow for either to be
     * missing.
     */
    private void broadcastError(String strDesiredFileName, String strPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (strDesiredFileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, strDesiredFileName);
        }
        if (strPlaylistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the busy helpers below, this checks the persisted status rather than the in-memory
     * field, so it works without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) { return readStatus(wrapper) == PlaylistStatus.EXPANDING; }
    /**
     * EXPANDING counts as busy loading; it counts as busy saving too, because an expand can end in
     * a save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isBusyLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts from this service go through this process-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so the file write can finish. In any other state,
        // an active load or save is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            // no risk of corruption if we aren't in the middle of writing to a file
            if (loader != null &&
                    (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (builder != null &&
                (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on a single worker thread, so load, expand
        // and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String strPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms (one day) when the extra is missing; createLoadIntent
                // always sets it to 0.
                final long nMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty file name fails here, before any loader is created.
                if (strPlaylistFileName == null || "".equals(strPlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(strPlaylistFileName, null);

                    return;
                }

                Playlist playlist = null;

                playlist = loadPlaylist(strPlaylistFileName, nMaxAgeMillisecs);

                // check whether loading or expanding was cancelled
                final boolean cancelled = this.cancelled || ((loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled()));
                if (cancelled) {
                    // This replaces whatever status loadPlaylist set, including FRESH.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(strPlaylistFileName, null);
                } else if (playlist == null) {
                    // the status tells why the playlist was not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                    // loader stopped without failing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, strPlaylistFileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is set before the broadcast, so a receiver that
                        // calls getCurrentPlaylist() sees the new one.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, strPlaylistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // announce the loaded playlist
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the current playlist is the one to expand
                Playlist playlist = currentPlaylist;
                // Null when no load has succeeded and setCurrentPlaylist was never called with a
                // playlist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final String strPlaylistId = playlist.id;

                // Each ID defaults to 0, which is not a valid resource, and getStringArray throws
                // Resources.NotFoundException for it. Callers must therefore supply all four.
                int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String strPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null file name does not block the flag.
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                final boolean bSaveAfterExpanding = !"".equals(strPlaylistFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // The cancelled flag is checked only once, before building; after that only
                // builder.isCancelled() is checked.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, strPlaylistId);

                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so onStartCommand or onDestroy can
                        // cancel it while expand() runs.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (builder != null) {
                            final String[] files = res.getStringArray(nFilesResId);
                            final String[] titles = res.getStringArray(nTitlesResId);
                            final String[] descriptions = res.getStringArray(nDescriptionsResId);
                            final String[] trackTypes = res.getStringArray(nTrackTypesResId);

                            // The id and name come from the constructor; the remaining metadata is
                            // copied from the current playlist.
                            builder.author = playlist.author;
                            builder.genre = playlist.genre;
                            builder.description = playlist.description;
                            builder.source = playlist.source;

                            expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // stop here if expanding was cancelled
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, strPlaylistId);

                    return;
                }

                // Null when getResources() returned null or the builder produced nothing.
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, strPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // tell service to replace the current playlist
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Updated before the broadcast, so receivers see the expanded playlist
                        // through getCurrentPlaylist().
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        // announce the expanded playlist
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // save the expanded playlist if asked to
                    if (bSaveAfterExpanding) {
                        // The PLAYLIST_EXPANDED broadcast has already gone out. Saving then moves
                        // the status from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, strPlaylistFileName);
                    }

                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String strPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);

                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, strPlaylistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android calls this on the main thread for each start request. A cancel therefore takes
        // effect while the worker thread is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // terminate as soon as possible
                if (loader != null) {
                    // Marks the active loader CANCELLED; onHandleIntent then sees
                    // loader.isCancelled() once loadPlaylist returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }

        // The super call still queues every intent, ACTION_CANCEL included, for onHandleIntent,
        // where a cancel does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
