/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so that the static
 * query helpers can read progress from any component. A static current playlist links the actions:
 * a load or an expand stores it, and ACTION_EXPAND and ACTION_SAVE read it. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the loader and expander that the
 * worker thread may be using at that moment.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread
 * <p/>
 */
public class Radio81504_PlaylistManager extends IntentService{

    /**
     * Action strings are built from getActionPrefix(); calling a static method inside a static
     * initializer is fine here because it reads no other field.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Package-visible so broadcast receivers can read the PlaylistStatus name that the service
     * attaches to error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in an int. It is only used when a
     * load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so it outlives this service instance. Both broadcastPlaylistLoaded/Expanded and
     * setCurrentPlaylist write it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    private static final String STATUS_KEY = "STATUS";
    private static final String STATUS_SP_NAME = "com.gardario.Music70s.radio.Radio81504.PlaylistManager";

    public Radio81504_PlaylistManager() {
        super("Radio81504_PlaylistManager");
    }

    /**
     * This method returns an Intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename){
        // The max age is set to 0, which turns off the staleness check in loadPlaylist, so a file
        // with any timestamp is accepted.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio81504_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, was stale, was
     * missing or could not be read. In each non-cancelled case the status records the reason.
     * Example: with maxAge 86,400,000 and loadTime minus loader.timestamp equal to 90,000,000, the
     * status becomes STALE and null is returned. A timestamp later than loadTime (negative age) is
     * treated as stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist pl = null;
        // The loader is stored in the field before loading so a cancel request or onDestroy can
        // mark it CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();
        if(null != loader){
            try{
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure the status is left as the caller set it (LOADING), and
                // onHandleIntent decides what to report.
                if(loader.isCancelled() || loader.hasFailed()){
                    // This load was not successful (post condition not met); do nothing
                }else{
                    long age = loadTime - loader.timestamp;
                    if(maxAge > 0 && (age < 0 || age > maxAge)){
                        setStatus(PlaylistStatus.STALE);
                    }else {
                        // The playlist is built first and FRESH is recorded before AudioService is
                        // told. AudioService is called on the worker thread.
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Store this playlist in AudioService
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            }catch(FileNotFoundException fnfe){
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get the distinct NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the last persisted status and returns UNKNOWN when none was stored yet. A stored
     * string that names no PlaylistStatus constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(STATUS_SP_NAME, Context.MODE_PRIVATE);
        if(null != sp){
            if(sp.contains(STATUS_KEY)){
                final String sVal = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(sVal);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context){
        if(readStatus(context) == PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING){
            return true;
        }
        return false;
    }

    /**
     * Public so that receivers can build or match the same action names that the constants above
     * use.
     */
    public static String getActionPrefix() {
        return "com.gardario.Music70s.radio.Radio81504.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that a following ACTION_EXPAND or ACTION_SAVE will work
     * on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio81504_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Created before any intent is handled, so every broadcast method can use it without a
        // null check.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        boolean load = true;
        // Checks the in-memory status, not the persisted one. While a save is running, the loader
        // is not cancelled, so the file write can finish.
        if(this.status == PlaylistStatus.SAVING){
            // Do not cancel this step
            load = false;
        }
        if(null != loader && load){
            if(loader.isLoading() || loader.isSaving()){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(null != expander){
            if(expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. Intents from
                // createLoadIntent carry 0, which disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLISECS);
                if(null == filename || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is detected through the service flag and through the state of
                    // both worker objects. The expander field may still hold one from an earlier
                    // expand in this instance.
                    if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if(null == pl){
                        // Let listeners know that the playlist has not been loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The attached status tells listeners why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcast the "not loaded" result
                        localBroadcaster.sendBroadcast(broadcastIntent);

                    }else{
                        broadcastPlaylistLoaded(filename, pl);
                    }
                }
            }else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist, so the whole expansion works on the
                // same parent even if currentPlaylist is replaced meanwhile.
                final Playlist parentPl = currentPlaylist;
                String plId = null;
                Playlist pl = null;
                if(null != parentPl){
                    plId = parentPl.id;
                    // Each resource id falls back to 0 when its extra is absent, and
                    // getStringArray needs a valid array id for each of the four.
                    final int filesRId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesRId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save after expanding. A null filename passes
                    // this test, so if the extra is true, savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read, so a request
                    // cancelled while queued does no work.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPl.id);
                        return;
                    }else if(null != parentPl) {
                        Resources res = getResources();
                        if(null != res){
                            // This local shadows the field. It is assigned to the field at once so
                            // that onStartCommand and onDestroy can cancel it while expand runs.
                            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(parentPl.id, parentPl.name);
                            this.expander = expander;
                            if(null != this.expander){
                                String[] files = res.getStringArray(filesRId);
                                String[] titles = res.getStringArray(titlesRId);
                                String[] descriptions = res.getStringArray(descriptionsRId);
                                String[] tracktypes = res.getStringArray(tracktypesRId);
                                // The expanded playlist inherits the parent's metadata, and only
                                // its tracks come from the resource arrays.
                                expander.description = parentPl.description;
                                expander.author = parentPl.author;
                                expander.genre = parentPl.genre;
                                expander.category = parentPl.category;
                                pl = this.expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // From here on, expander refers to the field, because the local one went out
                    // of scope.
                    if(null != expander && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    }else{
                        if(null != pl){
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the parent playlist, while the broadcast and
                            // currentPlaylist get the new expanded one.
                            AudioService.onPlaylistExpanded(parentPl);
                            broadcastPlaylistExpanded(pl);
                            // The save runs after the expanded broadcast, so listeners see
                            // EXPANDED before SAVING and then SAVED or ERROR_SAVING.
                            if(saveAfterExpanding){
                                savePlaylist(pl, filename);
                            }
                        }else{
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plId);
                        }
                    }
                }else{
                    // Reached when no current playlist exists. plId is still null, so the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
            }else if(ACTION_SAVE.equals(action)){
                // If currentPlaylist is null or the filename extra is missing or empty,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistSaved(String filename){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast the result
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the status last passed to setStatus, so callers must set the status before calling
     * this. A null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String plId){
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if(null != filename){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != plId){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
        }

        localBroadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistExpanded(Playlist pl){
        if(null != pl){
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so a receiver that calls
            // getCurrentPlaylist gets the expanded playlist.
            currentPlaylist = pl; // Store the new playlist for global use
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            // Broadcast the result
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist pl){
        if(null != pl){
            // Announce the playlist that has been loaded
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The same ordering holds: the shared playlist is set before listeners are told.
            currentPlaylist = pl; // Store the new playlist for global use
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            // Broadcast the loaded result
            localBroadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Writes pl to filename. A null playlist, a null or empty filename, or an IOException each
     * lead to ERROR_SAVING and an error broadcast. Success leads to SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist pl, String filename){
        boolean error = false;
        if(null == pl){
            error = true;
        }else if(null == filename || "".equals(filename)){
            error = true;
        }else{
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces the loader field, so onDestroy can see the save through isSaving
            // and leave it running.
            loader = new Playlist.PlaylistLoader(pl);
            if(null == loader){
                return;
            }
            try{
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }catch(IOException ioe){
                ioe.printStackTrace();
                error = true;
            }
        }
        if(error){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * An in-memory copy of the persisted status, read by onDestroy on the main thread and by the
     * broadcast methods.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void storeStatus(String key, PlaylistStatus value){
        final SharedPreferences sp = getSharedPreferences(STATUS_SP_NAME, Context.MODE_PRIVATE);
        if(null != sp){
            final SharedPreferences.Editor editor = sp.edit();
            if(null != editor){
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            if(ACTION_CANCEL.equals(intent.getAction())){
                cancelled = true;
                if(null != loader){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null != expander){
                    expander.cancel();
                }
                stopSelf();

            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated before the value is persisted, and the broadcast methods read the
     * field, so the status they send matches what was just set.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        // Persist the status so that it can be read back with readStatus()
        storeStatus(STATUS_KEY, status);
    }
}
