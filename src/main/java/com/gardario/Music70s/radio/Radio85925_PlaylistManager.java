package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists and reports the results
 * through local broadcasts. The current status is also stored in the shared preferences.
 */
public class Radio85925_PlaylistManager extends IntentService {

    /**
     * Assigned on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * so every thread sees the current loader.
     */
    private volatile

    Playlist.PlaylistLoader
            loader;

    private volatile

    Playlist.PlaylistExpander
            expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread. onDestroy reads it on the main thread, and sendErrorBroadcast
     * copies it into the EXTRA_STATUS extra.
     */
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by the cancel action and checked on the worker thread.
     */
    private volatile boolean
            cancelled = false;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist
            lastPlaylist;

    /**
     * Extra keys below do not share these prefixes.
     */
    private static final String
    // Prefix of every action string this service handles.
            ACTION_PREFIX = "com.gardario.Music70s.radio.Radio85925.PlaylistManager.action.",
            BROADCAST_PREFIX = "com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.",
    // Action strings:
            ACTION_LOAD = ACTION_PREFIX + "LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Broadcast actions sent by this service.
     */
    private static final String
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED", // carries the status
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // carries the status

    /**
     * Extras of the incoming intents and of the broadcasts.
     */
    private static final String
            EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", // pass this to load or save
            EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", // pass this to load, default: 24 hrs
            EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID",   // comes with broadcast
            EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS",
            EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", // for expanding
            EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     *
     * @return The common prefix of this service's strings, without a specific action.
     */
    public static String getActionPrefix() {
        // Matches the start of both ACTION_PREFIX and BROADCAST_PREFIX, so one startsWith test
        // covers actions and broadcasts. The extra keys start differently.
        return "com.gardario.Music70s.radio.Radio85925.PlaylistManager.";
    }

    /**
     * Reads the status last stored by this service.
     *
     * @return The stored STATUS value, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must stay identical to the one in putStatusPref, or the stored status is
        // never found here.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.gardario.Music70s.radio.Radio85925.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a current
            // PlaylistStatus name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates an intent to send to this service with the action LOAD.
     *
     * @param context The current context.
     * @param filename A file name.
     * @return The intent, with action, filename and a maximum age of 0 set.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio85925_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of
        // any age is accepted. Without this extra, onHandleIntent falls back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Names the worker thread of the IntentService.
     */
    public Radio85925_PlaylistManager() {

        super("Radio85925_PlaylistManager");
    }

    /**
     * Sets the current status and stores it as the STATUS value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set first. The broadcast methods read the field, so setStatus must run
        // before any send.
        putStatusPref("STATUS", status);
    }

    /**
     * Stores a status in the shared preferences.
     * The value is saved as its name.
     *
     * @param name The preference key.
     * @param status The status (enumeration value) of what the service just did.
     */
    private void putStatusPref(String name, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                "com.gardario.Music70s.radio.Radio85925.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes before returning, so readStatus elsewhere sees the new value once
                // setStatus returns. All callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. Otherwise it returns null and leaves the status as
     * STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader was cancelled or failed
     * without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

         Playlist playlist = null;

        // Start loading.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before the read, so a slow load does not add to the measured
                // age.
                final long nowTime = System.currentTimeMillis();
                loader.load(this, filename);

                // Don't proceed when cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                final long dateInMillisecs = loader.timestamp;
                // Example: maxAge 86,400,000 (24 h) and a playlist dated 25 h ago gives
                // 90,000,000, which is STALE. A date in the future makes the difference negative
                // and also counts as STALE.
                final long timeDifference = nowTime - dateInMillisecs;

                if (maxAgeMillisecs > 0 && (timeDifference < 0 || timeDifference > maxAgeMillisecs)) {
                    // The playlist is not read, so the caller later gets PLAYLIST_NOT_LOADED
                    // carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException x) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // next one, or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends an error broadcast carrying the current status.
     *
     * @param filename            The filename of the playlist, for reference, or null.
     * @param playlistId The id of the playlist the error refers to, or null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the enum name as a string and can turn it back with
        // PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null file name or an empty file name all end in ERROR_SAVING with no
        // playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel that arrives now acts on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sends a broadcast that the playlist was saved.
     *
     * @param filename            The filename the playlist was saved to.
     */
    private void sendPlaylistSavedBroadcast(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast manager is initialized here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled. Every send method uses this field.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Running loader and expander work is cancelled before the service is destroyed.
     */
    @Override
    public void onDestroy() {

        // Cancel a running loader unless it is saving.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isSaving())) {

            // Skipped while SAVING, so a save in progress is not marked cancelled here.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel a running expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist, depending on the intent's action.
     *
     * @param intent The intent with the action and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent leaves the stored status untouched.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)){

            // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports
            // true from the start.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default 1000*60*60*24 = 86,400,000 ms, which still fits in int arithmetic. A sender
            // passing 0 disables the age check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            /**
             * Load the playlist from filename:
             */
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Report a cancellation that happened while loading.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                // Checked before the result. A cancel that lands after a successful load still
                // sends only this error, even though loadPlaylist already set FRESH and told
                // AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // The NOT_LOADED broadcast carries whatever status loadPlaylist left behind.
            if (playlist != null) {
                // Inform the sender about the success of the playlist load.
                sendPlaylistLoadedBroadcast(playlist, filename);
            } else {
                // Inform the sender that there was no playlist loaded.
                sendPlaylistNotLoadedBroadcast(filename);
            }

        }
        else if (ACTION_EXPAND.equals(action)){

            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works only on a playlist that a LOAD, an earlier EXPAND or setLastPlaylist
            // left here.
            Playlist source = lastPlaylist;

            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            Playlist expandedPlaylist = null;

            // Captured up front for the error broadcasts below.
            final String sourcePlaylistId = source.id;

            /**
             * Fetch passed data out of the intent.
             */
            final int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the flag is set and the name is not empty. A null name passes this
            // test and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, source.id);
                return;
            }
            else if (source != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    /**
                     * Create an expander for the loaded playlist and run it from here.
                     */
                    expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (expander != null) {

                        // Each id must name a string array. A missing extra gives 0, and
                        // getStringArray then throws Resources.NotFoundException, which is not
                        // caught here.
                        String[] files       = resources.getStringArray(filesResId);
                        String[] titles      = resources.getStringArray(titlesResId);
                        String[] descriptions= resources.getStringArray(descriptionsResId);
                        String[] trackTypes  = resources.getStringArray(trackTypesResId);

                        expander.info = source.info;
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.genre = source.genre;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

            }

            // Expansion was cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, sourcePlaylistId);
                return;
            }
            else if (expandedPlaylist != null) {

                /**
                 * Inform about SUCCESS
                 */
                setStatus(PlaylistStatus.EXPANDED);

                // Notify the audio service.
                AudioService.onPlaylistExpanded(source);

                if (expandedPlaylist != null) {
                    // Inform the sender about the success of the expansion.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Track the new playlist.
                    lastPlaylist = expandedPlaylist;
                    // lastPlaylist now holds the expanded playlist, so a later SAVE or EXPAND uses
                    // it instead of the source.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Save the expanded playlist if requested.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, saveFilename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, sourcePlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)){

            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds when this intent is handled.
            final Playlist playlist = lastPlaylist;
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)){
            // Handled in onStartCommand.
        }
    }

    /**
     * When the cancel action arrives, running loader and expander work is cancelled
     * and the service stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so the flags can be set while onHandleIntent is still working.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){

            Radio85925_PlaylistManager.this.cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Called without a start id, so it does not wait for other queued start requests.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a broadcast that no playlist was loaded.
     *
     * @param filename            The filename from which the playlist should have been loaded.
     */
    private void sendPlaylistNotLoadedBroadcast(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the loaded playlist and sends a broadcast that it was loaded.
     *
     * @param filename            The filename from which the playlist was loaded.
     */
    private void sendPlaylistLoadedBroadcast(Playlist lastPlaylist, String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The parameter hides the static field, so the class name is needed to assign the field.
        Radio85925_PlaylistManager.lastPlaylist = lastPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // The caller passes a non-null playlist only.
        intent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Static, so the value outlives any one service instance.
     */
    static Playlist getLastPlaylist() {

        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {

        lastPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        // Reads the stored status rather than the live field, so it answers even when the service
        // is not running.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
