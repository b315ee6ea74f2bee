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
 * IntentService handles one start intent at a time on a single worker thread, while onStartCommand
 * runs on the main thread. The status lives in a field and in shared preferences, so other
 * components can query it through readStatus.
 */
public class Radio77144_PlaylistManager extends IntentService {

    /**
     * The current playlist in memory.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /** Responsible for loading and saving playlists from storage. */
    private volatile Playlist.PlaylistLoader loader;

    /** Responsible for creating an expanded playlist from a loaded playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile. It is never reset, so once set it affects every intent this instance still
     * handles.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent for calling PlaylistManager to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.LOAD", null, context,
                Radio77144_PlaylistManager.class);
        i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check, so playlists loaded through this
        // intent are never reported STALE.
        i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    public Radio77144_PlaylistManager() {
        super("Radio77144_PlaylistManager");
    }

    /**
     * Creates a PlaylistLoader and loads the playlist from the given file.
     * If the maximum age is positive and the file is older than it (or its timestamp lies in the future),
     * the playlist is not loaded and the status is set to STALE. If the maximum age is zero, the age check
     * is skipped.
     *
     * @param filename
     *     The name of the file to load.
     * @param maxAgeMillis
     *     Maximum age of the playlist file in milliseconds.
     * @return
     *     A playlist object or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Create a PlaylistLoader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read the playlist file.
                long t = System.currentTimeMillis();
                // The reference time is taken before the read, so a slow read does not make the
                // file look older.
                loader.load(this, filename);

                // A cancelled or failed load returns null without changing the status, so it stays
                // LOADING as set in onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                if (maxAgeMillis <= 0L) {
                    // Skip check of file's age.
                }
                else {
                    // Check the file's age.
                    long age = t - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 (one day), a file stamped 90000000 ms
                    // before t is STALE. A timestamp after t gives a negative age and is STALE
                    // too.
                    if (age < 0L || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // Create the playlist from the loaded data.
                playlist = loader.createPlaylist(this);
                // The status is already FRESH when AudioService receives the playlist.
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the AudioService.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from other read errors. This catch has to precede the
                // broader IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio77144_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the last saved status from the shared preferences.
     * The status is stored as the name of a PlaylistStatus value, e.g. "EXPANDING".
     *
     * @return
     *      The saved status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus code = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.gardario.Music70s.radio.Radio77144.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name. setStatus stores code.name(), which always matches.
            code = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return code;
    }

    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio77144.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus code = readStatus(ctx);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so the two
        // checks overlap.
        return code == PlaylistStatus.LOADING || code == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus code = readStatus(ctx);
        return code == PlaylistStatus.SAVING || code == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. Loads are cancelled only when the recorded status
        // is not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist p;
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 × 60 × 60 × 1000, one day) applies only when the
                // extra is absent. createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An empty or missing filename fails before any file access. A null filename is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                p = loadPlaylist(filename, maxAgeMillis);

                // Unless loading or expanding was cancelled, broadcast whether the playlist was loaded.
                if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    // A null result covers STALE, NOT_FOUND, ERROR_LOADING and an unsuccessful
                    // loader. The STATUS extra carries whatever status loadPlaylist left.
                    if (p == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Send the status along with the event.
                        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());

                        // Send the filename along with the event.
                        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            // On the load path, currentPlaylist is replaced only here, after every
                            // check has passed.
                            broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the loaded playlist in memory.
                            Radio77144_PlaylistManager.currentPlaylist = p;
                            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // Loading was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist using the string array resources given in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                p = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (p != null) {
                    // Captured so that the error broadcasts below name the playlist that was being
                    // expanded.
                    String playlistId = p.id;
                    // Ids default to 0. getStringArray throws Resources.NotFoundException for an
                    // id with no array, so all four extras are needed.
                    int filesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
                    // Save after expanding only if requested and the filename is not empty.
                    if (!"".equals(filename)) {
                        // A null filename still passes the empty check, and savePlaylist then
                        // reports ERROR_SAVING.
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                // First, load the track data from resources into local string arrays.
                                String[] loadedFiles = res.getStringArray(filesResId);
                                String[] loadedTitles = res.getStringArray(titlesResId);
                                String[] loadedDescriptions = res.getStringArray(descriptionsResId);
                                String[] loadedTrackTypes = res.getStringArray(trackTypesResId);

                                // These settings come from the current playlist and are set before
                                // expand runs.
                                expander.description = p.description;
                                expander.author = p.author;
                                expander.genre = p.genre;
                                expander.source = p.source;

                                // Then build the expanded playlist.
                                expandedPlaylist = expander.expand(loadedFiles, loadedTitles, loadedDescriptions, loadedTrackTypes).build();
                            }
                        }
                    }

                    // Expansion was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        // A cancel that arrives during expand ends the intent here. Nothing is
                        // saved, and currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Report success or failure of playlist expansion.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(p);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the expanded playlist in memory.
                            Radio77144_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast, once currentPlaylist
                        // already points at expandedPlaylist.
                        if (saveAfterExpanding) {
                            // Save playlist was requested.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whichever playlist is current when the intent is handled, possibly
                // one expanded by an earlier intent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL does its work in onStartCommand. By the time it reaches this queue it is
                // ignored.
                return;
            }
        }
    }

    /**
     * STATUS always carries the current status field, so setStatus must run before each call.
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because onHandleIntent would see CANCEL only after the
        // running intent finished. The intent still goes to super, so it is queued and later
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Cancel the loader and the expander.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop this service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to the given file and broadcasts the result.
     *
     * @param playlist
     *      The playlist to save.
     * @param filename
     *      What to name the saved playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field lets CANCEL reach the saving loader. onDestroy leaves
                // it alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus code) {
        // The field is updated first, so broadcasts sent right after see the new status.
        status = code;
        saveStatus("STATUS", code);
    }

    /**
     * Broadcasts that the playlist has been saved successfully.
     */
    private void broadcastPlaylistSaved(String newFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the filename along with the saved event.
        broadcastIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", newFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus code) {
        SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77144.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, code.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

}
