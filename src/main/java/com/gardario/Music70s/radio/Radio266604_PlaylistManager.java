/*
 * Runs playlist loading, expansion and saving as queued background jobs on the IntentService
 * worker thread, one intent at a time, and reports each outcome to in-process listeners through
 * local broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL actions built from
 * getActionPrefix(). LOAD and EXPAND store their result in the static _lastPlaylist, which a later
 * EXPAND or SAVE works from, so one of those or setLastPlaylist must run first. Every status
 * change goes both to the volatile _status field and to private shared preferences, so the static
 * readStatus helpers can report progress from other components. CANCEL is caught in onStartCommand
 * on the main thread, so it can stop a job that is already running.
 */
package com.gardario.Music70s.radio;

// Singular background task for managing playlist.
public class Radio266604_PlaylistManager extends android.app.IntentService
{

// Component fields.
// ------------------------------------------------------------
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
      // Android broadcast manager.

// Worker fields.
// ------------------------------------------------------------
    volatile private PlaylistStatus _status = PlaylistStatus.UNKNOWN;
      // State of playlist processing.
    volatile private Playlist.PlaylistLoader   _loader;
      // Playlist loader.
    volatile private Playlist.PlaylistExpander _expander;
      // Playlist expander.
    volatile private boolean _cancelled;
      // Set to true to cancel any playlist processing currently in progress.

    private static Playlist _lastPlaylist;
      // Last loaded or expanded playlist.


// Static methods.
// ------------------------------------------------------------
    public static String getActionPrefix()
    {
        // Actions are built by appending a suffix such as action.LOAD to this prefix, but the
        // extra keys use a different prefix, so senders and receivers must copy both exactly.
        return "com.gardario.Music70s.radio.Radio266604.PlaylistManager.";
    }


    /**
     * Reads the status last written by setStatus, or UNKNOWN when there are no preferences or no
     * STATUS key. The stored name must match a current PlaylistStatus constant, because valueOf
     * throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus (android.content.ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preferences name must stay identical to the one in writeStatus, or reads and writes
        // go to different files.
        android.content.SharedPreferences prefs =
            context.getSharedPreferences ("com.gardario.Music70s.radio.Radio266604.PlaylistManager", context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }


    /**
     * The playlist is held in a static field, so it outlives any one service instance while the
     * process lives and is shared with callers outside the service.
     */
    static Playlist getLastPlaylist()
    {
        return _lastPlaylist;
    }


    static void setLastPlaylist (Playlist ply)
    {
        _lastPlaylist = ply;
    }


    /**
     * These three checks each read the persisted status afresh, so they reflect the last setStatus
     * call of any instance. EXPANDING counts as both loading and saving here.
     */
    static boolean isLoading (android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.LOADING  ||
               status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding (android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving (android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.SAVING  ||
               status == PlaylistStatus.EXPANDING;
    }


    /**
     * Builds a LOAD request for the given file. A max age of 0 turns off the staleness check in
     * loadPlaylist, while a LOAD intent without that extra gets a one-day limit of 86400000 ms
     * from onHandleIntent.
     */
    static android.content.Intent createLoadIntent (android.content.Context context, String filename)
    {
        android.content.Intent intent = new android.content.Intent (
            getActionPrefix() + "action.LOAD",
            null,
            context,
            Radio266604_PlaylistManager.class
        );
        intent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }



// Constructor.
// ------------------------------------------------------------
    public Radio266604_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super ("Radio266604_PlaylistManager");
    }


// Public methods.
// ------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here because onCreate runs before any command, so every broadcast sent from
        // onHandleIntent finds it ready.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels work still in progress when the service goes away. While the status is SAVING, the
     * loader is left alone so a file being written is not cut off. A running or pending expansion
     * is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // Stop loading stuff!
        if (_status != PlaylistStatus.SAVING)
        {
            if (_loader != null  &&  (_loader.isLoading() || _loader.isSaving()))
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (_expander != null  &&  (_expander.isRunning() || _expander.isPending()))
            _expander.cancel();

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each work branch sets a
     * starting status, does its work, then sets a final status and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent (android.content.Intent intent)
    {
        if (intent == null) return;

        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            setStatus (PlaylistStatus.LOADING);

            String filename  = intent.getStringExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
            long   maxAgeMs  = intent.getLongExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // An empty or missing filename fails at once with ERROR_LOADING. When the filename was
            // null, the error broadcast carries no FILENAME extra.
            if (filename == null || "".equals(filename))
            {
                setStatus (PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast (filename, null);
            }
            else
            {
                Playlist ply = loadPlaylist (filename, maxAgeMs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even though loadPlaylist also returned null.
                if (_cancelled  ||  ((_loader != null)  &&  _loader.isCancelled())
                                ||  ((_expander != null)  &&  _expander.isCancelled())
                )
                {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast (filename, null);
                }
                else if (ply == null)
                {
                    android.content.Intent outputIntent = new android.content.Intent();
                    outputIntent.setAction (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    outputIntent.addCategory (android.content.Intent.CATEGORY_DEFAULT);
                    // STATUS carries what loadPlaylist recorded, such as STALE or NOT_FOUND. It
                    // is ERROR_LOADING when the loader reported failure without throwing.
                    outputIntent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", _status.name());
                    outputIntent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast (outputIntent);
                }
                else
                {
                    if (ply != null)
                    {
                        android.content.Intent outputIntent = new android.content.Intent();
                        outputIntent.setAction (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        outputIntent.addCategory (android.content.Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver reacting to PLAYLIST_LOADED
                        // already finds the playlist through getLastPlaylist.
                        _lastPlaylist = ply;
                        outputIntent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
                        outputIntent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", ply.id);
                        broadcastManager.sendBroadcast (outputIntent);
                    }
                }
            }
        }
        else if ((getActionPrefix() + "action.EXPAND").equals (action))
        {
            setStatus (PlaylistStatus.EXPANDING);
            // EXPAND works from the playlist left by an earlier LOAD, EXPAND or setLastPlaylist.
            // Without one it fails with ERROR_EXPANDING, and the error broadcast has no filename
            // or id.
            Playlist ply = _lastPlaylist;
            if (ply == null)
            {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast (null, null);
                return;
            }

            // Captured before expansion so that error broadcasts name the source playlist even
            // when no result is built.
            String curPlaylistId = ply.id;

            // Get file info from intent extras.
            int    filesResId        = intent.getIntExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            // Each resource id defaults to 0 when its extra is missing. The four ids name
            // string-array resources that are read below and handed to the expander together.
            int    titlesResId       = intent.getIntExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int    descriptionsResId = intent.getIntExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int    trackTypesResId   = intent.getIntExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename          = intent.getStringExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
            // A save follows expansion only when the SAVE_AFTER_EXPANDING extra is true and the
            // filename is not the empty string.
            boolean saveAfterExpanding = (!"".equals(filename))
                                      && (intent.getBooleanExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // If expansion was aborted before it even started.
            Playlist resultPlaylist = null;

            // A CANCEL received earlier ends the request before any resources are read.
            if (_cancelled)
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast (null, ply.id);
                return;
            }
            else if (ply != null)
            {
                android.content.res.Resources res = getResources();
                if (res != null)
                {
                    // Expand playlist.
                    _expander = new Playlist.PlaylistExpander (ply.id, ply.name);
                    // The new expander is kept in the field so that onStartCommand and onDestroy
                    // can cancel it mid-run.
                    if (_expander != null)
                    {
                        // Manually extract expanded ply lists.
                        String[] files        = res.getStringArray (filesResId);
                        String[] titles       = res.getStringArray (titlesResId);
                        String[] descriptions = res.getStringArray (descriptionsResId);
                        String[] trackTypes   = res.getStringArray (trackTypesResId);

                        // The descriptive fields are copied from the source playlist, since the
                        // expander is built only from its id and name.
                        _expander.description        = ply.description;
                        _expander.author       = ply.author;
                        _expander.genre = ply.genre;
                        _expander.category   = ply.category;

                        // Expand.
                        resultPlaylist = _expander.expand (files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation wins over the null check, so an aborted expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (_expander != null  &&  _expander.isCancelled())
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast (null, curPlaylistId);
            }
            else if (resultPlaylist == null)
            {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast (null, curPlaylistId);
            }
            else
            {
                setStatus (PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded (ply);

                if (resultPlaylist != null)
                {
                    android.content.Intent outputIntent = new android.content.Intent();
                    outputIntent.setAction (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    outputIntent.addCategory (android.content.Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces _lastPlaylist, so a later SAVE or EXPAND
                    // works on it.
                    _lastPlaylist = resultPlaylist;
                    outputIntent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                    broadcastManager.sendBroadcast (outputIntent);
                }

                // Saving runs in the same worker call after the EXPANDED broadcast. It sends its
                // own PLAYLIST_SAVED or error broadcast and moves the status on to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist (resultPlaylist, filename);
                }
            }
        }
        else if ((getActionPrefix() + "action.SAVE").equals (action))
        {
            setStatus (PlaylistStatus.SAVING);

            String filename = intent.getStringExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
            // SAVE writes whatever _lastPlaylist holds. With no playlist, or with a null or empty
            // filename, it ends in ERROR_SAVING.
            savePlaylist (_lastPlaylist, filename);
        }
        else if ((getActionPrefix() + "action.CANCEL").equals (action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }


    /**
     * Runs on the main thread as each intent arrives and before it is queued, which is why CANCEL
     * can take effect while another intent is still being handled. It sets the shared flag, marks
     * the current loader cancelled, cancels the expander and asks the service to stop. The CANCEL
     * intent is still passed to super, so it is queued and later reaches onHandleIntent, where it
     * does nothing.
     */
    @Override
    public int onStartCommand (android.content.Intent intent, int flags, int startId)
    {
        if (intent != null  &&  (getActionPrefix() + "action.CANCEL").equals (intent.getAction()))
        {
            _cancelled = true;
            if (_loader != null)
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (_expander != null)
                _expander.cancel();
            stopSelf();
        }

        return super.onStartCommand (intent, flags, startId);
    }


// Private methods.
// ------------------------------------------------------------
    private Playlist loadPlaylist (String filename, long maxAgeMs)
    {
        // Returns null when the loader is cancelled or failed, or when the file is too old,
        // missing or unreadable. Every case except cancel records its own status.
        Playlist result = null;

        // The loader is kept in the field so that a CANCEL or onDestroy can mark it cancelled
        // while the load runs.
        _loader = new Playlist.PlaylistLoader();
        if (_loader == null)
            return result;

        try
        {
            // The time is taken before loading, so the time the load itself takes does not count
            // toward the file's age.
            long currentTime = System.currentTimeMillis();

            _loader.load (this, filename);
            // A cancelled loader returns without setting a status, which leaves the caller's
            // cancel check to set CANCELLED_LOADING.
            if (_loader.isCancelled() || _loader.hasFailed())
            {
                if (!_loader.isCancelled())
                    setStatus (PlaylistStatus.ERROR_LOADING);
                return result;
            }

            // Example: with maxAgeMs 86400000 and a timestamp two days back, fileOlderByMs is
            // 172800000, which is over the limit, so STALE. A negative age, meaning the timestamp is in
            // the future, is rejected as well.
            long fileOlderByMs = currentTime - _loader.timestamp;
            if (maxAgeMs > 0L && (fileOlderByMs < 0L || fileOlderByMs > maxAgeMs)) // Age of file not allowed.
            {
                setStatus (PlaylistStatus.STALE);
            }
            else // Age of file is okay.
            {
                // Only a file within the age limit is turned into a playlist and marked FRESH. A
                // STALE file leaves the result null.
                result = _loader.createPlaylist (this);
                setStatus (PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded (result);
            }
        }
        catch (java.io.FileNotFoundException fnf)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus (PlaylistStatus.NOT_FOUND);
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
            setStatus (PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }


    /**
     * Every path that does not reach the early return after a successful save falls through to
     * ERROR_SAVING with an error broadcast. That covers a null playlist, a null or empty filename,
     * and an IOException while writing.
     */
    private void savePlaylist (Playlist ply, String filename)
    {
        if (ply != null && filename != null && !"".equals (filename))
        {
            setStatus (PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces the field, so a cancel during
            // the save reaches this loader.
            _loader = new Playlist.PlaylistLoader (ply);
            if (_loader != null)
            {
                try
                {
                    _loader.save(this, filename);
                    setStatus (PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast (filename);
                    return;
                }
                catch (java.io.IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus (PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast (filename, null);
    }


    /**
     * Updates the in-memory status, which the broadcasts read, and the persisted status, which
     * readStatus reads. Both must change together.
     */
    private void setStatus (PlaylistStatus val)
    {
        _status = val;
        writeStatus ("STATUS", val);
    }


    private void writeStatus (String name, PlaylistStatus value)
    {
        android.content.SharedPreferences prefs = getSharedPreferences ("com.gardario.Music70s.radio.Radio266604.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString (name, value.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves on, and a readStatus call from elsewhere sees it.
                editor.commit();
            }
        }
    }


    /**
     * Reports a completed save with the filename that was written.
     */
    private void sendPlaylistSavedBroadcast (String filename)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (intent);
    }


    /**
     * The STATUS extra always carries the current status name, which tells receivers which failure
     * occurred. FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for
     * their absence.
     */
    private void sendErrorBroadcast (String filename, String playlistId)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction (getActionPrefix() + "broadcast.ERROR");
        intent.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", _status.name());
        if (filename != null)
            intent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra ("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast (intent);
    }
}
