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
 * An {@link android.app.IntentService} subclass for loading, expanding and caching (saving) playlists. This service may be
 * stopped by sending it an intent with action
 * {@link com.gardario.Music70s.radio.Radio77129_PlaylistManager#ACTION_CANCEL}. If it is stopped,
 * there is no guarantee that a playlist will be saved, and, if it is being expanded,
 * there is no guarantee that a playlist will be returned.
 */
public class Radio77129_PlaylistManager extends IntentService {

    /* Properties */

    private static Playlist currentPlaylist;
    /**
     * The current status of this playlist manager (can be read by getting shared preferences).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The currently executing playlist loader. This can be interrupted if this service is stopped.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The currently executing playlist expander. This can be interrupted if this service is stopped.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The flag that will be set if this service is stopped.
     */
    private volatile boolean cancelled;

    /* Constructors */

    public Radio77129_PlaylistManager() {
        // The name labels the single worker thread; IntentService handles queued intents one at a
        // time on it, so only one load, expand or save runs at once.
        super("Radio77129_PlaylistManager");
    }

    /* Overrides: Service */

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, because every broadcast below uses
        // it. Broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel is seen while the worker is still blocked in
     * onHandleIntent. The loader and expander fields are volatile because they are read across
     * these two threads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Check if the command to cancel is passed
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Stays true for the rest of this service instance, so an expand intent handled
                // afterwards is reported as cancelled without doing any work.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without an id stops the service even with intents still queued.
                // IntentService then quits its looper, and those intents are dropped.
                stopSelf();
            }
        }

        // The cancel intent is also queued. If it reaches onHandleIntent, it matches no action and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished loader, unless the playlist is being saved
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
                // Written before the filename is checked, so getStatus() reports LOADING even for
                // an intent that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get max file age from intent if present, default to one day - 0 disables the age check
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // The default max age is 1000*60*60*24 = 86,400,000 ms, which fits in an int
                // before widening to long. A null filename sends an error with no filename extra,
                // while an empty one sends "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load and save to file are blocking methods, so no need to create a new thread here
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked only after the blocking load returns, so a cancel arriving mid-load
                    // still discards any result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed
                        // loader. The NOT_LOADED broadcast carries the status name so receivers
                        // can tell these apart.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before broadcasting, because the broadcast carries only
                                // the id and receivers fetch the playlist through
                                // getCurrentPlaylist(). The field is static, so it outlives this
                                // service while the process lives.
                                currentPlaylist = playlist;

                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or setCurrentPlaylist() left behind.
                // It is copied into a local so this run is unaffected if the field changes.
                final Playlist suppliedPlaylist = currentPlaylist;
                String playlistId = null;

                Playlist expandedPlaylist = null;

                if (suppliedPlaylist != null) {
                    playlistId = suppliedPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four ids must be supplied. The default 0 is never a valid resource id, and
                // getStringArray(0) throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename still passes this test. savePlaylist() then reports
                // ERROR_SAVING.
                final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand and save methods are blocking methods, so no need to create a new thread here
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, suppliedPlaylist.id);
                    return;
                } else if (suppliedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the blocking expand, so onStartCommand and
                        // onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(suppliedPlaylist.id, suppliedPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Playlist metadata comes from the current playlist; only the tracks
                            // come from the resource arrays.
                            expander.description = suppliedPlaylist.description;
                            expander.genre = suppliedPlaylist.genre;
                            expander.author = suppliedPlaylist.author;
                            expander.imageUrl = suppliedPlaylist.imageUrl;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel takes precedence over any result the expander returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called before currentPlaylist is replaced, with the playlist as it was
                    // before expanding.
                    AudioService.onPlaylistExpanded(suppliedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(newIntent);
                    }

                    if (shouldSave) {
                        // Saving happens after the EXPANDED broadcast, so receivers get the
                        // expanded playlist even if the save fails. The status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save method is a blocking method, so no need to create a new thread here
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /* Methods: private */

    /**
     * Load the playlist from the given file, unless it is older than the given maximum age (0 disables the check).
     * This method is blocking and must run on a worker thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading, so a cancel can reach it while load() blocks.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent loading is not counted in the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Get load age and compare against max age - note that max age 0 disables the check
                    final long ageMillis = currentTimeMillis - loader.timestamp;

                    // Example with the default age: a timestamp 25 hours ago gives 90,000,000 ms >
                    // 86,400,000, so the status is STALE and null is returned. A timestamp in
                    // the future (negative age) is also stale. A max age of 0 or less skips the
                    // check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // File was not too old, so get playlist
                    else {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * <p>Saves the given playlist to the given file if the playlist is not <code>null</code>
     * and the filename is not <code>null</code> or empty. This method should only be
     * invoked from within a worker thread, as it is blocking.</p>
     * 
     * <p>If the playlist or filename is missing or saving fails, an error will be broadcast using
     * {@link #broadcastError(String, String)}.</p>
     * 
     * @param playlist The playlist to save. If <code>null</code>, no saving will take place.
     * @param filename The filename for the playlist file to save. If
     *      <code>null</code> or empty, no saving will take place.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The SAVING status makes onDestroy leave this loader running.
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so an earlier loader can no longer be cancelled
            // through it.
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status of this playlist manager, which can be read even after it has stopped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Kept both in the field and in preferences, so getStatus() works from other components
        // and after the service stops.
        saveStatus(STATUS, status);
    }

    /**
     * Save the playlist manager's status as a shared preference, which can be read even after it has stopped.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the current status, so callers must call setStatus() before broadcastError().
        newIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        newIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(newIntent);
    }

    /* Methods: package */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio77129_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant, so
            // renaming a PlaylistStatus constant breaks reading an older stored value.
            status = PlaylistStatus.valueOf(settings.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* Methods: public */

    public static String getPackagePrefix() {
        // Action and broadcast strings are built from this prefix, and receivers match on them.
        // The extra keys use their own literal prefix.
        return "com.gardario.Music70s.radio.Radio77129.PlaylistManager.";
    }

    /* Methods: static */

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio77129_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so loads started with this intent never end as
        // STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* Constants */

    /*
     * Keys
     */

    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio77129.PlaylistManager";

    private static final String STATUS = "STATUS";

    /*
     * Actions
     */

    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    /*
     * Extras for the above actions start here
     */

    public static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource id of the string array with the track files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource id of the string array with the track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource id of the string array with the track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource id of the string array with the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * May be set to specify whether or not to save the expanded playlist afterwards. If not
     * included, does not save. The {@link #EXTRA_FILENAME} must also be set.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Broadcasts
     */

    /**
     * The broadcasted error.
     */
    public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast that will be sent if a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast that will be sent if and only if a playlist is successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that will be sent if and only if a playlist is saved successfully.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

}
