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

/*
 * Manages data structures for playlists -- loading a playlist file into a Playlist object,
 * expanding the playlist from string-array resources, and saving a playlist object to file.
 * The progress of each job is stored as a status in shared preferences and reported
 * through local broadcasts.
 */
public class Radio266605_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTIONPREFIX = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.";
    /**
     * Every action and broadcast name starts with ACTIONPREFIX, so filtering on getActionPrefix()
     * matches all of them.
     */
    private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.action.CANCEL";

    // Broadcast action for successfully loaded playlist
    public static final String PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast action for failure to load playlist
    private static final String PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action for successfully expanded playlist
    public static final String PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast action for successfully saved playlist
    public static final String PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast action for errors from any operation
    public static final String ERROR = "com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than ACTIONPREFIX, so filtering by getActionPrefix() matches
     * actions and broadcasts but not extras.
     */
    private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    /**
     * The status is kept under the key "STATUS" in this preferences file; getStatus and setStatus
     * must agree on both.
     */
    private static final String STATUS_PREFS_FILE = "com.gardario.Music70s.radio.Radio266605.PlaylistManager";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    // The data structure with the current playlist
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread; each new service
     * instance starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The loader and expander are kept in fields so the main thread can cancel them while the
     * worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander builder;

    public Radio266605_PlaylistManager() {
        super("Radio266605_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check and load the saved data however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null ,context,
                Radio266605_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last status saved in the preferences.
     * @return the saved status, or UNKNOWN if none was saved
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read from preferences rather than from a running service, so this reports the last
        // status written by any instance, even one that has stopped.
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant, so
            // renaming a PlaylistStatus constant affects statuses already saved.
            String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio266605_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancelling happens here on the main thread because onHandleIntent handles one intent at a
     * time, so a queued CANCEL would only arrive after the running job ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    // The loader has to notice the CANCELLED state itself; nothing here waits for
                    // it to stop.
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader that is working or pending is
        // cancelled.
        if (status != PlaylistStatus.SAVING && (fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving()))) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400*1000 = 86,400,000 ms, one day; the int
                // product fits before widening to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400*1000);
                // A null or empty name ends the job with ERROR_LOADING; for null the error
                // broadcast carries no file name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // The loaded playlist is dropped if the cancelled flag is set, the loader reports
                // done, or an earlier expander was cancelled.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    // Send broadcast for new playlist
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist; the status stays FRESH as set by loadPlaylist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                else {
                    // Send broadcast playlist not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or still
                    // LOADING when load left the loader done or failed.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // source during expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Get other parameters
                    final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name; a null name passes here, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(targetPlaylistName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    // Expand the current playlist from the string-array resources. On success
                    // PLAYLIST_EXPANDED is sent and, if requested, the new playlist is saved.
                    if (playlist != null) {
                        // Get resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] fileNames = resources.getStringArray(filesResource);
                                String[] titleStrings = resources.getStringArray(titlesResource);
                                String[] descStrings = resources.getStringArray(descriptionsResource);
                                String[] trackTypes = resources.getStringArray(typesResource);
                                // Expand the playlist
                                builder.name = playlist.name;
                                builder.source = playlist.source;
                                builder.folder = playlist.folder;
                                builder.description = playlist.description;
                                newPlaylist = builder.expand(fileNames, titleStrings, descStrings, trackTypes).build();
                            }
                        }
                        // Checked before the result so a cancelled expansion never replaces
                        // currentPlaylist.
                        if (builder != null && builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                            return;
                        }
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            // Send broadcast for new playlist
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, as on load, so receivers see the
                                // expanded playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                            return;
                        }
                        // Saving runs after PLAYLIST_EXPANDED is sent and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, targetPlaylistName);
                        }
                    }
                    return;
                }
                // Reached only when there is no current playlist; playlistId is null, so the error
                // broadcast carries only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no file name this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in the status; on success the status is
     * FRESH and AudioService already has the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;

        // Get a new instance of the playlist loader, and if it cannot be created then exit
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler == null) {
            return newPlaylist;
        }

        // The first call to the loader only prepares it with the file. If the loader is
        // cancelled or has failed, nothing is loaded. If maxAge is positive and the
        // saved data is older than maxAge, the status becomes STALE and nothing is loaded;
        // with maxAge = 0 the data is always loaded.
        try {
            // The time is taken before load so the age does not include time spent loading.
            long currentTime = System.currentTimeMillis();
            fileHandler.load(this, filename);
            if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                return newPlaylist;
            }
            // Example: a timestamp one hour ago gives age 3,600,000 ms, which loads under the one-day
            // default; a negative age, from a save time ahead of the clock, counts as stale.
            long age = currentTime - fileHandler.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }
            // Call the file handler to load the playlist from storage
            newPlaylist = fileHandler.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException fx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }
    
    /**
     * Every path that does not save ends in ERROR_SAVING and an error broadcast naming the target
     * file.
     */
    private void savePlaylist(Playlist playlist, String targetPlaylistName) {
        if (playlist != null && targetPlaylistName != null && !"".equals(targetPlaylistName)) {
            setStatus(PlaylistStatus.SAVING);
            // Get a new instance of the playlist loader, and if it cannot be created then exit
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, targetPlaylistName);
                setStatus(PlaylistStatus.SAVED);
                // Send broadcast for playlist saved
                sendSavedBroadcast(targetPlaylistName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(targetPlaylistName, null);
    }

    /**
     * The field and preferences change together; error broadcasts read the field, so the status
     * must be set before sending them.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendSavedBroadcast(String targetPlaylistName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, targetPlaylistName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String targetPlaylistName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (targetPlaylistName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, targetPlaylistName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatus(String propertyName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(propertyName, status.name());
                // commit writes synchronously on the worker thread, so getStatus callers see the
                // new value once setStatus returns.
                editor.commit();
            }
        }
    }
}
