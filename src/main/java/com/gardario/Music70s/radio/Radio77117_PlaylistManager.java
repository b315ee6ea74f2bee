/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and checks its age against a limit; a loaded result is kept in the
 * static loadedPlaylist. An expand builds a larger playlist from that stored one plus four
 * string-array resources, then may save it. A save writes loadedPlaylist to a file. Each step
 * records a PlaylistStatus both in the status field and in private shared preferences, so other
 * components can query progress through the static readStatus helpers. Cancel requests skip the
 * queue in onStartCommand and flag the running loader or expander.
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

public class Radio77117_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.gardario.Music70s.radio.Radio77117.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.gardario.Music70s.radio.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  public static final String EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * A max age of zero or below turns off the age check in loadPlaylist, so intents from
   * createLoadIntent accept a file of any age.
   */
  private static final long NO_MAX_AGE_MILLISECS = 0L;

  private static final String SHARED_PREFERENCES_NAME = "com.gardario.Music70s.radio.Radio77117.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * Static so it outlives each service instance; the loaded and expanded broadcasts and
   * setLoadedPlaylist set it, and it is the input for both expand and save.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError and the not-loaded broadcast send its current name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a cancel request and read on the worker thread; once set it stays
   * true for this service instance, so later load and expand intents it handles report
   * cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and save, so a cancel reaches whichever loader ran last.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public Radio77117_PlaylistManager()
  {
    super("Radio77117_PlaylistManager");
  }

  /**
   * Passing NO_MAX_AGE_MILLISECS means the stored file is used however old it is, unlike an intent
   * without that extra, which gets a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio77117_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
    return intent;
  }

  @Override public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy()
  {
    // While a save is under way the loader is left alone, so its write is not marked cancelled; an
    // expander is cancelled in any status.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistStore != null)
        if (playlistStore.isLoading() || playlistStore.isSaving())
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
    }
    if (expander != null)
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService runs onHandleIntent on one worker thread in queue order, while onStartCommand
    // runs at once on the main thread, so a cancel handled here can reach a load or expand that is
    // still running.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistStore != null)
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        // An empty or missing filename reports ERROR_LOADING without a filename extra.
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, so even a playlist that loaded is
          // dropped and CANCELLED_LOADING is broadcast instead.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null)
            broadcastPlaylistLoaded(filename, playlist);
          else
          {
            // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
            // tells receivers why nothing was loaded.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the static playlist once so that later changes to it do not affect this run.
        final Playlist playlist = loadedPlaylist;
        final String playlistId = (playlist != null) ? playlist.id : null;
        Playlist expandedPlaylist = null;
        if (playlist != null)
        {
          // The four ids must name string-array resources, since each one is read with
          // getStringArray below.
          final int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename      = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the extra set to true and a filename other than the empty string; a null
          // filename still passes this test and is then rejected by savePlaylist with
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !("".equals(filename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (!cancelled)
          {
            if (playlist != null)
            {
              final Resources resources = getResources();
              if (resources != null)
              {
                // The new expander copies the stored playlist's id, name, author, image,
                // description and genre, then builds the expanded playlist from the four arrays.
                expander = new Playlist.PlaylistExpander(playlist.id,
                                                         playlist.name);
                if (expander != null)
                {
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.author       = playlist.author;
                  expander.imageUrl    = playlist.imageUrl;
                  expander.description = playlist.description;
                  expander.genre       = playlist.genre;
                  expandedPlaylist = expander.expand(files, titles,
                                                     descriptions, trackTypes).build();
                }
              }
            }
          }
          else
          {
            // A cancel that arrived before expansion started ends here without reading any
            // resources.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          // A cancel that reached the expander during expand takes precedence over any result.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The order is AudioService first, then the expanded broadcast, which also replaces
            // loadedPlaylist, then an optional save of the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(expandedPlaylist);
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no loaded playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static playlist; a null playlist or filename ends as ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the file loaded, was not cancelled and is fresh enough;
   * otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null)
    {
      try
      {
        // The time is taken before loading, so a slow load does not count against the file's age.
        final long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        // A cancelled load that did not fail sets no status here; onHandleIntent then sees the
        // cancel and reports CANCELLED_LOADING.
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
        {
          final long lastModifiedAge = now - playlistStore.timestamp;
          // With a one-day limit, a file saved 90,000,000 ms before now has an age over
          // 86,400,000, so status becomes STALE; a timestamp later than now gives a negative age
          // and is also STALE unless the limit is zero or below.
          if ((maxAgeMillis <= 0L) || ((lastModifiedAge >= 0L) && (lastModifiedAge <= maxAgeMillis)))
          {
            result = playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (playlistStore.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught before its superclass IOException, so a missing file is
        // reported separately as NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // Any missing input skips the write and falls through to ERROR_SAVING below, and so does an
    // IOException.
    if ((playlist == null || filename == null || "".equals(filename)) == false)
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist and replaces playlistStore, so a cancel that arrives during
      // the save targets this loader.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null)
        return;
      try
      {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here keeps a successful save from reaching the error path.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    // Every status change is also written to shared preferences so that readStatus sees it.
    putStatus(STATUS, newStatus);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is updated before the broadcast is sent, so a receiver that calls
      // getLoadedPlaylist gets this playlist.
      setLoadedPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setLoadedPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name carries the cause; the filename and playlist id are added only when known,
    // so receivers must allow either one to be absent.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    final SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings == null == false)
    {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor == null == false)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a readStatus call made after
        // setStatus returns sees the new value.
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Static and given a context, so activities can read the last status without a service
    // instance; if nothing was stored it reports UNKNOWN.
    final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings == null == false)
    {
      if (settings.contains(STATUS))
      {
        final String name = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant.
        result = PlaylistStatus.valueOf(name);
      }
    }
    return result;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here, and isSaving counts it as saving too.
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
}
