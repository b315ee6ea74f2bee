/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers can query progress from
 * any context. A static playlist field carries data between requests: LOAD fills it, EXPAND reads
 * and replaces it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier LOAD or
 * setSharedPlaylist. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * loader and builder that the worker thread is using.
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

public class Radio77116_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are built from this prefix too, so receivers can match them with
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77116.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77116.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Obtained in onCreate, which must run before any broadcast helper is called.
     */
    private LocalBroadcastManager lbm;

    /**
     * Static, so the playlist outlives each request and each service instance within the process.
     */
    private static Playlist playlist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    volatile private Playlist.PlaylistExpander builder;
    volatile private Playlist.PlaylistLoader loader;
    volatile private boolean cancelled;
    /**
     * In-process copy of the status; every change also goes through setStatus into
     * SharedPreferences.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets receivers register for broadcasts by the prefix that every broadcast action starts
     * with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio77116_PlaylistManager() {
        super("Radio77116_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expansion can end by calling savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the next step runs and a
     * readStatus from elsewhere sees it at once.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Radio77116_PlaylistManager.playlist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return playlist;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the moment of failure, so a receiver can tell a load error from a
        // save or expand error.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        lbm.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(intent);
    }

    /**
     * Builds the intent that starts a LOAD with the age check switched off; callers pass it to
     * startService.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Radio77116_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  /* never expire */
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; in every other case it returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING, as set by
                // onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    /* leave the status as it is */
                } else {
                    // The age is measured from just before the load started. With the default
                    // limit of 86,400,000 ms and a file stamped 25 hours earlier, the age is
                    // 90,000,000, so the result is STALE and no playlist is returned. A negative
                    // age, from a timestamp later than now, also counts as stale.
                    long age = (now - loader.timestamp);
                    // A limit of zero or less turns the age check off.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        /* Hand the loaded playlist to the audio service */
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Stays true on every path except a finished save, so null input, an empty name and an
        // IOException all end in ERROR_SAVING and an error broadcast.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because this is also reached from EXPAND, where the status is
            // EXPANDED at this point.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    error = false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not flagged, so tearing down the service does not mark a
        // write in progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            // Only a builder that is still pending or running is cancelled.
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) { return; }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            Playlist playlist;
            Intent bintent;
            String filename;
            long maxAgeMillisecs;

            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the age limit defaults to 24 hours; buildLoadIntent
            // always sets it to 0.
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
            // even if loading already produced a playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver that reacts by calling
                    // getSharedPlaylist sees the new playlist.
                    Radio77116_PlaylistManager.playlist = playlist;

                    bintent.putExtra(EXTRA_FILENAME, filename);
                    bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    lbm.sendBroadcast(bintent);
                }
            } else {
                bintent = new Intent();
                bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader failed without an exception.
                bintent.putExtra(EXTRA_STATUS, status.name());
                bintent.putExtra(EXTRA_FILENAME, filename);
                lbm.sendBroadcast(bintent);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            Intent bintent;
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            String identifier;
            String filename;
            Playlist playlist;
            Playlist expandedPlaylist;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            boolean saveAfterExpanding;

            setStatus(PlaylistStatus.EXPANDING);

            expandedPlaylist = null;
            saveAfterExpanding = false;
            // EXPAND works on whatever a previous LOAD or setSharedPlaylist left here.
            playlist = Radio77116_PlaylistManager.playlist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept apart from the playlist so that later error broadcasts still carry the id.
            identifier = playlist.id;

            // A missing extra gives 0, which is not a valid resource id, so getStringArray below
            // throws Resources.NotFoundException; callers must supply all four ids.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The expander is built from only the id and name, so the other metadata
                        // is copied onto it below before expanding.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (builder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = builder;
                            expander.creator = playlist.creator;
                            expander.description = playlist.description;
                            expander.info = playlist.info;
                            expander.image = playlist.image;
                            expandedPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
            }

            // A cancel that arrives during expansion wins over any result, in the same way as for
            // LOAD.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, identifier);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the shared playlist, so a later SAVE writes the expanded
                        // version.
                        Radio77116_PlaylistManager.playlist = expandedPlaylist;

                        bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        lbm.sendBroadcast(bintent);
                    }
                    // A chained save sends its own saved or error broadcast after the expanded
                    // broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);  /* will broadcast */
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, identifier);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {

            Playlist playlist;

            setStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist; if none has been loaded, savePlaylist receives null and
            // reports ERROR_SAVING.
            playlist = Radio77116_PlaylistManager.playlist;
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));  /* will broadcast */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so CANCEL takes effect at once instead of waiting behind the
        // request the worker is handling.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /* Cancel any in-progress operations */
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService and queued;
        // onHandleIntent matches no branch for CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
