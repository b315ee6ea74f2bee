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
 * An {@link IntentService} subclass for handling the loading, expanding and saving
 * of playlist files in a background thread.
 */
public class Radio77115_PlaylistManager extends IntentService {

    /**
     * Static so the static accessors and other components share one playlist. It is replaced only
     * by setCurrentPlaylist or after a successful load or expansion.
     */
    private static Playlist currentPlaylist;                //reference to the currently active playlist object

    /**
     * Volatile because onStartCommand, on the main thread, cancels these while onHandleIntent uses
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;        //responible for loading and saving the playlist files
    private volatile Playlist.PlaylistExpander expander;    //responsible for expanding the playlist files
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;                     //indicates whether or not a request to interrupt has been received
    private android.support.v4.content.LocalBroadcastManager broadcastManager;  //used in broadcasting messages internally within the application
    /**
     * In-memory copy. setStatus also persists it, so the static is* checks can answer without an
     * instance of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   //tracks the manager's current status at any given time

    public Radio77115_PlaylistManager() {
        super("Radio77115_PlaylistManager");
    }

    //helper method for creating an Intent that will load an existing playlist file
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.LOAD", null, context,
                Radio77115_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);

        //automatically set the max age to 0 so that the playlist is not considered stale
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return intent;
    }

    //load a playlist from a local file
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Taken before the read, so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    //has the playlist expired?
                    long age = now - loader.timestamp;
                    // A max age of 0 or less turns the age check off. Example: maxAge 86,400,000
                    // (24 h) and a file stamped 25 h ago give age 90,000,000 > maxAge, so the
                    // result is STALE and null is returned. A timestamp in the future (age < 0)
                    // also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        //playlist successfully loaded; re-instantiate it as a Playlist
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        //let the audio service know about the new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless the file was read and is fresh. Status says why, except when the loader was
        // cancelled, which leaves it as it was.
        return playlist;
    }

    //read the status persisted by setStatus
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as putStatus, or this only ever returns UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.gardario.Music70s.radio.Radio77115.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name, so
            // renaming a PlaylistStatus constant breaks reading values persisted earlier.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Prefix of every action and broadcast action here. The extras use a different prefix without
     * "Radio77115".
     */
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio77115.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //helper method for saving a playlist to a local file
    private void savePlaylist(Playlist playlist, String filename) {

        // Checked before SAVING is set, so a bad request never shows as saving.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                //broadcast that the playlist was successfully saved
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    //helper method for maintaining the manager's current status
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting every change lets isLoading, isSaving and isExpanding answer from any
        // component, even while this service is not running.
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        //create an Intent that will be broadcast internally within the application
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    //persist data so that it can be retrieved later using readStatus
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77115.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until written, so readStatus sees the new value once setStatus
                // returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    //broadcast an error message in which the caller has supplied the filename, playlist id, or both
    private void broadcastError(String filename, String playlistID) {

        //create an Intent that will be broadcast internally within the application
        Intent broadcast = new Intent();
        broadcast.setAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError for the
        // broadcast to carry the right status.
        broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    //use this method to retrieve the currently loaded playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //use this method before starting this service in order to determine whether or not a playlist is currently being
    //loaded or saved
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        //unless an attempt is currently being made to save a playlist file, cancel the loader
        if (!(status == PlaylistStatus.SAVING)) {

            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        //always cancel any in-progress expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Null intents are ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.LOAD".equals(action)) {

            //load an existing playlist file
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
            // Without this extra the max age is 86,400,000 ms (24 hours). createLoadIntent always
            // sends 0, which turns the age check off.
            long maxAge = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {

                Playlist playlist = loadPlaylist(filename, maxAge);

                //report a cancellation if this service, the loader or the expander was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation wins even when a playlist was read; it is then not made
                    // current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {

                        //broadcast the fact that a playlist was loaded, so that any interested parties are notified
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers calling getCurrentPlaylist get this
                        // playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {

                    //broadcast the fact that a playlist was not loaded, so that any interested parties are notified
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.EXPAND".equals(action)) {

            //expand the current playlist with track metadata from resources
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();

            if (playlist != null) {

                String playlistID = playlist.id;
                // These default to 0, and getStringArray(0) throws Resources.NotFoundException, so
                // all four resource IDs must be supplied.
                int filesRsrcID = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRsrcID = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRsrcID = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesRsrcID = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Playlist expandedPlaylist = null;

                // A CANCEL received earlier stops here before any resources are read.
                if (cancelled) {

                    //the user has requested that the operation be cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        //instantiate a PlaylistExpander for this playlist
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {

                            //read the track metadata from resources
                            files = resources.getStringArray(filesRsrcID);
                            titles = resources.getStringArray(titlesRsrcID);
                            descriptions = resources.getStringArray(descriptionsRsrcID);
                            trackTypes = resources.getStringArray(trackTypesRsrcID);

                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;

                            //expand the playlist with the track metadata
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel during expansion discards the result.
                if (expander != null && expander.isCancelled()) {

                    //we were interrupted while doing the expansion
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else {

                    //the playlist has been expanded
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        //let the AudioService know that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {

                            //broadcast the fact that a playlist was expanded, so that any interested parties are notified
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending so receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        //optionally save the expanded playlist to a local file
                        if (save) {
                            // Runs after EXPANDED is broadcast. A failed save sets ERROR_SAVING
                            // but leaves the expanded playlist current.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else {
                // No current playlist, so an EXPAND needs an earlier LOAD or setCurrentPlaylist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.SAVE".equals(action)) {

            //save the current playlist to a file
            setStatus(PlaylistStatus.SAVING);
            // May be null, which savePlaylist reports as ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.CANCEL".equals(action)) {

            //currently a no-op
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
        // takes effect while another request is still running on the worker thread instead of
        // waiting behind it.
        if (intent != null && "com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            //mark that an attempt to cancel the service has been made
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            //request that this service be stopped at the first opportunity
            this.stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
