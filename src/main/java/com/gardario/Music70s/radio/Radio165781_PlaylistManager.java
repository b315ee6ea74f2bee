/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling
 * queued intents one at a time and reporting each outcome as a local broadcast. The current
 * playlist lives in the static sharedPlaylist, which outlives each service instance. LOAD stores
 * its result there. EXPAND reads it as the source and replaces it with the built result. SAVE
 * writes it out. Every step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so the static readStatus and is* helpers can query progress from elsewhere.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the running loader or
 * expander.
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

public class Radio165781_PlaylistManager extends IntentService
{

    /**
     * Each ACTION_ constant begins with this prefix; it is exposed only through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio165781.PlaylistManager.";
    /**
     * Private preferences file that holds the persisted status under STATUS_PREF_KEY.
     */
    private static final String PREFS_NAME = "com.gardario.Music70s.radio.Radio165781.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";


    public static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio165781.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio165781.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio165781.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio165781.PlaylistManager.action.SAVE";

    public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, and each broadcast carries BROADCAST_CATEGORY.
     */
    public static final String BROADCAST_PREFIX = "com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The LOAD file's maximum age in milliseconds; zero or a negative value accepts any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so a playlist loaded by one service instance is still there for the next EXPAND or
     * SAVE handled by a later instance in the same process.
     */
    private static Playlist sharedPlaylist;

    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile; nothing
     * in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every expand, and cancelled from the main thread by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last status set; sendErrorBroadcast and the NOT_LOADED broadcast report it to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio165781_PlaylistManager()
    {
        super("Radio165781_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the file however old its timestamp is; an intent without
     * this extra gets the handler's default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165781_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or in error. The
     * exception paths, the fresh/stale outcome and a failed loader set a status; a cancelled
     * loader leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null){
            return playlist;
        }

        try
        {
            // The current time is taken before reading, so time spent loading does not add to the
            // file's age.
            long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if(!loader.isCancelled() && !loader.hasFailed()){
                // Example: timestamp 1000 and now 5000 give an age of 4000; with a max of 3000
                // that yields STALE, with 5000 FRESH. A timestamp after now gives a negative age,
                // which also yields STALE when the max is positive.
                long actualAgeMillis = nowMillis - loader.timestamp;
                // A non-positive maximum age accepts the file regardless of its age
                if(maxAgeMillis <=0L || (actualAgeMillis>=0L && actualAgeMillis<=maxAgeMillis)){
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // sharedPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }else{
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }else if(!loader.isCancelled()){
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;

        }catch (FileNotFoundException e){
            newStatus = PlaylistStatus.NOT_FOUND;
        }catch (IOException e){
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Only reached from a catch block, because every path through the try returns.
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Static so that other components can query progress without a service instance. The "STATUS"
     * key equals STATUS_PREF_KEY, which writeStatus uses. Returns UNKNOWN when nothing was ever
     * written; valueOf throws for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")){
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }else{
            return status;
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setSharedPlaylist(Playlist playlist){
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast,
     * whose filename extra is left out only when the name is null. Success ends in SAVED plus
     * PLAYLIST_SAVED. Assigning loader here lets onDestroy see this save.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist == null || filename ==null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }else{
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null){
                return;
            }else{
                try{
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }

    }

    /**
     * Every status change goes through here, so the field and the persisted copy read by
     * readStatus stay equal.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatus(STATUS_PREF_KEY, status);
    }

    private void sendSavedBroadcast(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String prefName, PlaylistStatus status){
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(sharedPreferences == null)
        {
            return;
        } else
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor == null){
                return;
            }else{
                editor.putString(prefName, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows it.
                editor.commit();
                return;
            }
        }
    }

    /**
     * The current status goes into the broadcast so that receivers can tell which operation
     * failed; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist(){
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Set up before any intent is handled; every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-progress load or save is flagged cancelled, except while the status is SAVING.
        // Both SAVE and savePlaylist set SAVING before the loader is created, so a save in flight
        // is left to finish.
        if(status!=PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander!=null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null){
            return;
        }
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            // LOADING is recorded before the filename is checked, so isLoading is true from the
            // start of the request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent; createLoadIntent always supplies
            // 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because cancellation arrives from the main thread while
            // loadPlaylist runs. Any of the instance flag, a cancelled loader or a cancelled
            // expander left from an earlier EXPAND gives CANCELLED_LOADING, and whatever was read
            // is not stored.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // Here the status is the one loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), and
            // it is passed on so receivers know why.
            if(playlist == null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(BROADCAST_CATEGORY);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if(playlist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                broadcastIntent.addCategory(BROADCAST_CATEGORY);
                // Stored before the broadcast, so receivers calling getSharedPlaylist get the new
                // playlist.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist resultPlaylist = null;
            Resources resources = null;
            Playlist expandSourcePlaylist = sharedPlaylist;
            if(expandSourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String sourcePlaylistId = expandSourcePlaylist.id;
            // A missing id extra gives 0, which names no resource, and getStringArray then throws
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String resultPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpand = false;
            // A null filename also passes this test; savePlaylist then rejects it with
            // ERROR_SAVING.
            if(!"".equals(resultPlaylistFileName))
                saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // The flag is checked only once, before expanding; a cancel during expansion is caught
            // through expander.isCancelled() below.
            if(!cancelled)
            {
                if(expandSourcePlaylist != null)
                {
                    resources = getResources();
                }
                if(resources != null)
                {
                    expander = new Playlist.PlaylistExpander(expandSourcePlaylist.id, expandSourcePlaylist.name);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The source's metadata is copied so the expanded playlist keeps its
                        // description, creator, category and image.
                        expander.description = expandSourcePlaylist.description;
                        expander.creator = expandSourcePlaylist.creator;
                        expander.category = expandSourcePlaylist.category;
                        expander.image = expandSourcePlaylist.image;
                        resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            } else
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, expandSourcePlaylist.id);
                return;
            }
            // Checked after expand returns, so a playlist built while the expander was cancelled
            // is discarded.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, sourcePlaylistId);
                return;
            }
            if(resultPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the source playlist, not the expanded result.
                AudioService.onPlaylistExpanded(expandSourcePlaylist);
                if(resultPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(BROADCAST_CATEGORY);
                    // The result replaces the source before the broadcast, so a later SAVE writes
                    // the expanded playlist.
                    sharedPlaylist = resultPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs in the same intent after the EXPANDED broadcast, moving the status
                // on to SAVING and then SAVED or ERROR_SAVING.
                if(saveAfterExpand)
                    savePlaylist(resultPlaylist, resultPlaylistFileName);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, sourcePlaylistId);
                return;
            }
        } else
        {
            if(ACTION_SAVE.equals(action))
            {
                // With valid input savePlaylist sets SAVING again; with a null playlist or
                // filename the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // CANCEL and unknown actions end here with no effect; cancellation itself is handled
            // in onStartCommand.
            if(!ACTION_CANCEL.equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a load or expand still running in onHandleIntent. The intent is still passed to super.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if(loader != null){
                // The state is set directly, which the loader's isCancelled() then reports.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander!=null){
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);

    }
}
