/*
 * Runs playlist load, save, expand and cancel requests as queued intents on a background worker,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static readStatus and is… helpers can
 * answer from any ContextWrapper without a reference to a running service. A successful load or
 * expansion replaces the static currentPlaylist, which later expand and save requests take as
 * their input, so a load (or setCurrentPlaylist) must come first. Cancellation arrives through
 * onStartCommand, which sets flags and cancels the active loader or expander that the queued work
 * then checks.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77143_PlaylistManager extends IntentService {
    /**
     * The loader and expander fields hold the latest worker objects so that onStartCommand and
     * onDestroy, running on the main thread, can cancel them; volatile makes a newly assigned
     * reference visible to that thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL request and never cleared in this instance, so afterwards every load
     * here ends as CANCELLED_LOADING and every expand as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts and onDestroy read this field, so setStatus must run before each broadcast that
     * reports a status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared across service instances and readable through getCurrentPlaylist;
     * written by a successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast method depends on it, which works because Android
     * calls onCreate before delivering any intent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These strings start with the value returned by getActionPrefix; CANCEL is acted on in
     * onStartCommand, the other three in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String KEY_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private static final String KEY_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
    private static final String KEY_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this app's
     * process receive them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.gardario.Music70s.radio.Radio77143.PlaylistManager.broadcast.ERROR";

    /**
     * The status is stored under PREF_KEY_STATUS as the enum constant's name.
     */
    private static final String PREFERENCES_FILENAME = "com.gardario.Music70s.radio.Radio77143.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * A convenience method to create an Intent that asks this service to load a playlist.
     * @param context the context used to address this service
     * @param filename the playlist file to load
     * @return the load Intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Naming this class makes the Intent explicit, so it is delivered to this service once the
        // caller passes it to startService.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio77143_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);   // 0 disables the age check

        return intent;
    }

    /**
     * Returns null after cancellation, loader failure, a stale file or an I/O error; on success it
     * sets FRESH and notifies AudioService before onHandleIntent broadcasts. Cancellation and
     * loader failure leave the status as the caller last set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);

                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return null;
                }

                // Example: with maxAgeMillis 5000 and a timestamp 7000 ms before now, age is 7000
                // > 5000, giving STALE and null; a timestamp ahead of the clock gives a negative
                // age and is also STALE.
                final long lastModified = this.playlistLoader.timestamp;
                final long age = now - lastModified;
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // The playlist is built only after the age test passes, so a stale file never
                // replaces currentPlaylist.
                playlist = this.playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so callers need no service
     * instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper radio) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = radio.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                // valueOf needs an exact constant name, which putStatus supplies by writing
                // value.name().
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, so receivers can build or filter
     * those strings.
     */
    public static String getActionPrefix() {  return "com.gardario.Music70s.radio.Radio77143" + ".PlaylistManager."; }

    static void setCurrentPlaylist(Playlist playlist) { Radio77143_PlaylistManager.currentPlaylist = playlist; }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any I/O.
     * Otherwise it wraps the playlist in a new loader kept in the field, so a cancel request can
     * reach it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                // On success the return skips the error tail; an IOException falls through to
                // ERROR_SAVING and an error broadcast.
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then the preferences, so both readers agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    public Radio77143_PlaylistManager() {
        super(Radio77143_PlaylistManager.class.getSimpleName());
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void putStatus(String keyName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load still in progress (unless saving) and any running expansion.
     */
    @Override
    public void onDestroy() {

        // While saving, the loader is left running so the file write is not cut off; otherwise the
        // loader's state is set to CANCELLED directly.
        final boolean saving = (this.status == PlaylistStatus.SAVING);

        if (!saving) {
            if ((this.playlistLoader != null)  &&
                    (this.playlistLoader.isLoading() || (this.playlistLoader.isSaving()))) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.playlistBuilder != null)  &&
                (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))
            this.playlistBuilder.cancel();
        super.onDestroy();

    }

    /**
     * Load and save failures pass a filename and expand failures pass a playlist id; a null
     * argument is left out of the extras, and the status name is always included.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers query the persisted status, so they reflect the last step of whichever
     * instance ran most recently.
     */
    static boolean isExpanding(android.content.ContextWrapper radio) {
        return (readStatus(radio) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper radio) {
        final PlaylistStatus status = readStatus(radio);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper radio) {
        final PlaylistStatus status = readStatus(radio);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so load, expand and
        // save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // This default applies only when the extra is absent; createLoadIntent always sets
                // 0, which skips the age test.
                final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns: a cancel flag from onStartCommand or a
                    // cancelled loader overrides whatever status loadPlaylist set.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(KEY_FILENAME, filename);
                            broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // Reached when loadPlaylist returned null without cancellation; the status
                    // extra (for example STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(KEY_STATUS, this.status.name());
                    broadcastIntent.putExtra(KEY_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the id and metadata all come from the same playlist even if
                // the static field changes.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String oldPlaylistId = sourcePlaylist.id;

                    // All four extras must name string-array resources; together they are the
                    // parallel arrays passed to expand.
                    final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveMe = (!"".equals(filename)) &&
                            intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);

                    Playlist builtPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the source id and name, and the lines below copy
                            // the remaining metadata before expansion.
                            this.playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (this.playlistBuilder != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.playlistBuilder.description = sourcePlaylist.description;
                                this.playlistBuilder.category = sourcePlaylist.category;
                                this.playlistBuilder.source = sourcePlaylist.source;
                                this.playlistBuilder.author = sourcePlaylist.author;

                                builtPlaylist = this.playlistBuilder.expand(fileNames, titles,
                                        descriptions, trackTypes).build();

                            }
                        }
                    }
                    // Checked after expansion, so a cancel that arrived during expand discards the
                    // built playlist and reports the old id.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (builtPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (builtPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast.
                            // When saveMe holds, the save that follows ends with SAVED or
                            // ERROR_SAVING, overwriting EXPANDED.
                            currentPlaylist = builtPlaylist;
                            broadcastIntent.putExtra(KEY_PLAYLIST_ID, builtPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveMe) {
                            savePlaylist(builtPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again unless it
                // rejects its input.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the flags are set even while
        // the worker is busy with a load or expansion. stopSelf then leads to onDestroy, and the
        // intent is still passed to super, where it is queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
