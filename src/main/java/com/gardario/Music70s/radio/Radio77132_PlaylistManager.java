/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step calls setStatus, which writes the
 * status both to a field and to shared preferences, so the static query methods can read it from
 * other components without the service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and EXPAND and SAVE work on that value, so a LOAD or a
 * setCurrentPlaylist call has to come first. CANCEL is handled in onStartCommand on the main
 * thread: it flags the service, cancels any running loader or expander, and stops the service.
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
 * IntentService queues intents and hands them to onHandleIntent one at a time on a single worker
 * thread, in arrival order, while onStartCommand and onDestroy run on the main thread.
 */
public class Radio77132_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy; setStatus keeps it in step with the STATUS preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes that write visible across threads.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives the service instance that stops once its queue is empty,
     * and later LOAD, EXPAND and SAVE instances share it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced for every load and save, and kept in a field so that onStartCommand and onDestroy
     * can mark the running loader cancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set just before an expansion runs, so that a CANCEL arriving during expand can call cancel
     * on it.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Radio77132_PlaylistManager() {
        super("Radio77132_PlaylistManager");
    }

    /**
     * Sets up an {@link android.content.Intent} for
     * {@link Radio77132_PlaylistManager#onHandleIntent(android.content.Intent)}.
     *
     * This intent loads a given playlist.
     *
     * @param context application context.
     * @param filename the playlist file to be loaded.
     *
     * @return initialized intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The action string must match the LOAD check in onHandleIntent exactly, or the intent is
        // ignored.
        final Intent intent = new Intent("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.LOAD", null, context, Radio77132_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the freshness check.
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     *
     * Called from {@link Radio77132_PlaylistManager#onHandleIntent(android.content.Intent)}
     *
     * @param filename the file to load the playlist from.
     * @param maxAgeMillis the file is at most this many ms old. Pass &lt;= 0 to disable
     *               freshness checking.
     *
     * @return the playlist read, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null on a cancelled or failed read, a stale file or an exception, and
        // onHandleIntent treats null as "not loaded".
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before the read, so the age below measures the file timestamp against the
                // moment loading began, not against when the read finished.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // A cancelled or failed read leaves playlist null and sets no status here. The
                // LOADING status from onHandleIntent stays until the caller checks the cancel
                // flags.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // Loading was stopped; nothing to return.
                }
                else if (maxAgeMillis <= 0) {
                    // Freshness checking is disabled.
                    playlist = fileLoader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // Freshness checking is enabled.
                    final long age = now - fileLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before
                    // now, age is 3,600,000 and the playlist is FRESH; a timestamp later than now
                    // gives a negative age and counts as STALE.
                    if (age < 0L || age > maxAgeMillis) {
                        // Playlist file needs to be reloaded.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component holding a ContextWrapper can query
     * it; returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = contextWrapper.getSharedPreferences("com.gardario.Music70s.radio.Radio77132.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // The stored string is the enum name written by putStatus, and valueOf turns it
                // back into the constant.
                s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return s;
    }

    public static String getPreferencePrefix() {
        // The shared preferences file name used by readStatus and putStatus, followed by a dot.
        return "com.gardario.Music70s.radio.Radio77132.PlaylistManager.";
    }

    /**
     * Sets the playlist as the current playlist.
     *
     * @param playlist the playlist to set as current.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Only replaces the shared playlist used by later EXPAND and SAVE requests; no status
        // change or broadcast happens.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given local file.
     *
     * Called from {@link Radio77132_PlaylistManager#onHandleIntent(android.content.Intent)}
     *
     * @param playlist the playlist to be saved.
     * @param filename the local file to store the playlist in.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is created, so onDestroy leaves a save in progress
            // running.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be written and replaces the field, so a CANCEL can
            // reach this save.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below, which is reached only on bad input or
                // when save throws an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores a status value under the given key in shared preferences.
     *
     * @param name the preference key.
     * @param value the status to store.
     */
    private void putStatus(final String name, final PlaylistStatus value) {
        // Uses the same file name as readStatus, so the static queries see what is written here.
        final SharedPreferences sp = getSharedPreferences("com.gardario.Music70s.radio.Radio77132.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so the value is on disk before
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Updates the field first, which feeds broadcast extras and onDestroy, and then the
     * preference, which feeds the static status queries.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastError(final String filename, final String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at call time, and each caller sets the specific error or cancel
        // status just before calling.
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        // The broadcaster is assigned in onCreate, which the service lifecycle runs before any
        // onHandleIntent call.
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers which file was written; the status at that point is already SAVED.
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether the playlist is being expanded.
     *
     * @param contextWrapper for reading the status from shared preferences.
     *
     * @return true if the playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final boolean ret;

        // Goes through the persisted preference, not the field, so it works without a service
        // instance.
        final PlaylistStatus status = readStatus(contextWrapper);
        ret = (status == PlaylistStatus.EXPANDING);

        return ret;
    }

    /**
     * Determines whether the playlist is being loaded or expanded.
     *
     * @param contextWrapper for reading the status from shared preferences.
     *
     * @return true if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final boolean ret;

        final PlaylistStatus status = readStatus(contextWrapper);
        // True during LOAD, and during EXPAND up to the point where the result status is set.
        ret = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return ret;
    }

    /**
     * Determines whether the playlist is being saved or expanded.
     *
     * @param contextWrapper for reading the status from shared preferences.
     *
     * @return true if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final boolean ret;

        final PlaylistStatus status = readStatus(contextWrapper);
        // Also true while an EXPAND with save-after-expanding is writing, because savePlaylist
        // sets SAVING.
        ret = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return ret;
    }

    /****************************************************************************************************/
    /********** methods overridden from base class                                              *********/
    /****************************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers every broadcast of this service only to receivers inside
        // the app process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a file loader that is still running, unless a save is in progress,
        // and stop an expansion that is still running.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileLoader != null) {
                if (this.fileLoader.isLoading() || this.fileLoader.isSaving()) {
                    // Marks the loader cancelled by writing its state field directly, the same way
                    // a CANCEL in onStartCommand does.
                    this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                // Only a pending or running expansion is cancelled, so a finished expander is left
                // as it is.
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole file
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
                // When the caller gives no max age, the default is 24*60*60*1000 = 86,400,000 ms,
                // one day.
                final long maxAgeMillis = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is thrown away and CANCELLED_LOADING replaces the FRESH
                    // status loadPlaylist set.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // User cancelled loading the file.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new one.
                            Radio77132_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when the FILENAME extra is missing or empty; no load is tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist stored by an earlier LOAD or setCurrentPlaylist; without
                // one the request ends in ERROR_EXPANDING with no playlist id.
                final Playlist playlist = Radio77132_PlaylistManager.currentPlaylist;

                if (playlist != null) {
                    boolean saveAfterExpanding = false;

                    // Each id names a string array resource, and the four arrays are read together
                    // and passed to expand.
                    final int filesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");

                    // A missing FILENAME extra is null, which passes this check, and savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before expansion started ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // on the main thread can stop it during the expansion.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The source playlist's metadata is copied onto the expander, so
                                // the built playlist carries it over.
                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.author = playlist.author;

                                this.expander.genre = playlist.genre;

                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is never
                    // stored or broadcast, even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // User cancelled expanding the file.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers and a later SAVE see the expanded version.
                            Radio77132_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the status then moves to
                            // SAVING and ends at SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    broadcastError(null, null);
                }
            }
            else if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is in the static playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
                // Reads the shared static playlist, which an earlier LOAD, EXPAND or
                // setCurrentPlaylist must have set.
                final Playlist playlist = Radio77132_PlaylistManager.currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelled = true; is done in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every startService call before the intent is queued, so a CANCEL
     * acts at once instead of waiting behind the task it is meant to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Intercept the cancel operation for any PlaylistManager task (load or expand playlist).
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileLoader != null) {
                    this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop; onDestroy then marks any loader cancelled again,
                // unless a save is in progress, and cancels a pending or running expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
