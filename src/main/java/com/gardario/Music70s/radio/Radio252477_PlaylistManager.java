/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step goes through setStatus, which
 * keeps the status in a volatile field and also writes it to shared preferences, so the static
 * getStatus helpers can read it without a service instance. The loaded or expanded playlist is
 * kept in a static field. EXPAND and SAVE read that field, so a successful LOAD or a
 * setCurrentPlaylist call must come first for them to have input. A cancel intent is acted on in
 * onStartCommand, where it flags the running loader or expander.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252477_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio252477.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.gardario.Music70s.radio.Radio252477.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing in this class sets it back to false.
     */
    private volatile boolean                                cancelled;
    /**
     * Last value given to setStatus. broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus                         status     = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager    broadcastManager;
    /**
     * Replaced by each load and each save, so it always refers to the most recent one. onDestroy
     * and a cancel intent set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives the service instance between intents. Other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio252477_PlaylistManager() {
        super("Radio252477_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still in progress is marked cancelled, except while status is SAVING. In
        // that case the save is left to run.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs as soon as the intent arrives.
        // onHandleIntent would only see it after the queued work, including the load or expand
        // being cancelled, had finished.
        if ((intent != null) && (Radio252477_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
         String action = intent.getAction();
        if (Radio252477_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra(Radio252477_PlaylistManager.EXTRA_FILENAME);
            // Defaults to 86400000 ms (24 hours) when the extra is absent. createLoadIntent always
            // sends 0, which turns the age check off in loadPlaylist.
            long maxAgeInMillisec = intent.getLongExtra(
                    Radio252477_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeInMillisec);
                // Cancellation is checked after loadPlaylist returns, so a playlist that finished
                // loading despite a cancel is dropped and never becomes currentPlaylist.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(Radio252477_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success. The broadcast carries just the
                        // filename and id, so receivers fetch the playlist itself through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra(Radio252477_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Radio252477_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays
                    // LOADING if the loader reported failure without throwing, because
                    // loadPlaylist then sets no status.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(Radio252477_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio252477_PlaylistManager.EXTRA_STATUS,
                            status.name());
                    broadcastIntent
                            .putExtra(Radio252477_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (Radio252477_PlaylistManager.ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a setCurrentPlaylist call during the expand does not
            // change the source.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String sourcePlaylistId = playlist.id;
                // Each resource id defaults to 0. Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all four
                // ids.
                int filesResId = intent
                        .getIntExtra(Radio252477_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        Radio252477_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        Radio252477_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        Radio252477_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String destinationFilename = intent
                        .getStringExtra(Radio252477_PlaylistManager.EXTRA_FILENAME);
                // Saving needs the flag set and a filename other than the empty string. A null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean savePlaylist = !"".equals(destinationFilename)
                        && intent.getBooleanExtra(
                                Radio252477_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field, not only in the local below, so that onDestroy and a
                        // cancel intent can reach it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // The expander's own cancel flag is checked before the result, so a cancel during
                // expand wins even if a playlist was built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the source playlist here, not expandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(Radio252477_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Radio252477_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread after the expanded broadcast, so
                    // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, destinationFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (Radio252477_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. A null playlist or filename ends as
            // ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(Radio252477_PlaylistManager.EXTRA_FILENAME));
        } else if (Radio252477_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 accepts a stored playlist
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio252477_PlaylistManager.ACTION_LOAD, null, context,
                Radio252477_PlaylistManager.class);
        intent.putExtra(Radio252477_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio252477_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the stored
     * timestamp is fresh. Otherwise it returns null with the status set as the reason.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMillisec) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long diff = now - playlistStore.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 25 hours old, diff is
                    // 90000000, which exceeds the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative diff and is also stale. A max age
                    // of 0 or less skips the check.
                    if ((maxAgeInMillisec > 0) && ((diff < 0) || (diff > maxAgeInMillisec))) {

                        // Not-fresh
                        setStatus(PlaylistStatus.STALE);
                    } else { // Fresh
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist. Stale, failed and
                        // cancelled loads never reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from preferences, so it works from any component and after the service has
     * gone. The stored name must match a PlaylistStatus constant, because valueOf throws
     * otherwise. If nothing is stored, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                Radio252477_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            status = PlaylistStatus
                    .valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces playlistStore. This lets onDestroy see
            // a save in progress, which it leaves alone while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Always update the field and preferences together, so that the broadcasts and the static
     * getStatus helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio252477_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio252477_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(
                Radio252477_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so a getStatus call made
                // right after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always set from the current status. The filename and playlist id are added
     * only when they are not null, so receivers must allow for either one being missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio252477_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio252477_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio252477_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio252477_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, not a running instance. A
     * status left as EXPANDING by an interrupted run still reads as expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio252477_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio252477_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio252477_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
