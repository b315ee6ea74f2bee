/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. Intents are handled one at a time on the worker thread: LOAD reads a
 * playlist file and may reject it as too old, EXPAND builds a larger playlist from four
 * string-array resources, and SAVE writes the current playlist. Each step records a status both in
 * a field and in private shared preferences, so other components can query it through the static
 * readers. The static current playlist links the actions: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it. A CANCEL intent is intercepted before queuing so it can stop work already in
 * progress.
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

public class Radio252476_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by static callers; it stays null until a load, an expansion or
   * setCurrentPlaylist assigns it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * The loader, flag and expander are volatile because onStartCommand and onDestroy write them on
   * the main thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  
  public Radio252476_PlaylistManager()
  {
    super("Radio252476_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.LOAD", null, context, Radio252476_PlaylistManager.class);
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
    // A zero max age turns off the staleness check in loadPlaylist, so a file loaded through this
    // intent is accepted whatever its timestamp.
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancellation or failure; only the stale and exception cases set a status here, so a silent
   * failure leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = loader;
    Playlist playlist = null;
    
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before loading starts, so the time spent reading the file does not
        // count toward its age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long age = now - loader.timestamp;
          
          // A max age of zero or less disables the staleness check
          if (maxAge > 0L && (age < 0L || age > maxAge))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.createPlaylist(this);
          
          setStatus(PlaylistStatus.FRESH);
          
          // AudioService is told before the caller stores the playlist as current and broadcasts
          // it.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    
    return playlist;
  }
  
  /**
   * Reads the status that putStatus persisted, so it works from any context without a running
   * service; the stored name must match a PlaylistStatus constant, because valueOf throws
   * otherwise.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences preferences = wrapper.getSharedPreferences("com.gardario.Music70s.radio.Radio252476.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * Returns the prefix shared by this service's action and broadcast names.
   */
  public static String getPackagePrefix()
  {
    return "com.gardario.Music70s.radio.Radio252476.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name skips the save and is reported as ERROR_SAVING
   * with an error broadcast, the same as an IOException during the write.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field is read by broadcastError and onDestroy, and the preference copy is read by the
   * static status queries.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", status);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
    
    broadcaster.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.gardario.Music70s.radio.Radio252476.PlaylistManager", Context.MODE_PRIVATE);
    
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  /**
   * Must be called after the failing status is set, because the status extra is taken from the
   * field at send time.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  /**
   * EXPANDING counts as loading as well as LOADING itself; isSaving applies the same rule for
   * SAVING.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    boolean result = true;
    PlaylistStatus currentStatus = readStatus(wrapper);
    if (currentStatus != PlaylistStatus.LOADING)
    {
      if (currentStatus == PlaylistStatus.EXPANDING)
        return result;
      result = false;
    }
    return result;
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    boolean result = true;
    PlaylistStatus currentStatus = readStatus(wrapper);
    if (currentStatus != PlaylistStatus.SAVING)
    {
      if (currentStatus == PlaylistStatus.EXPANDING)
        return result;
      result = false;
    }
    return result;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // Every broadcast goes through this manager, so it has to be set up here before onHandleIntent
    // runs.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish, while a load in progress is marked cancelled and an
    // expansion that is pending or running is stopped.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    
    if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
      // When the extra is missing, the max age defaults to 86400000 ms, which is 24 hours.
      long maxAge = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked before the result, so a cancelled load is reported as
      // CANCELLED_LOADING even if a playlist was built.
      if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // The current playlist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcaster.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND or
      // ERROR_LOADING.
      notLoadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
      broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    
    if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      // All four resource ids need to be supplied, because Resources.getStringArray throws
      // Resources.NotFoundException for an id it cannot resolve, such as the default 0.
      int filesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
      // A missing file name passes this test because "".equals(null) is false; savePlaylist then
      // rejects it and reports ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(fileName))
          && intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      
      Playlist expanded = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new Playlist.PlaylistExpander(source.id, source.name);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander currentExpander = expander;
            // The expanded playlist keeps the source's id, name and descriptive metadata, and only
            // its tracks come from the resources.
            currentExpander.description = source.description;
            currentExpander.author = source.author;
            currentExpander.genre = source.genre;
            currentExpander.category = source.category;
            expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      
      // A cancel that arrives during expand takes priority over any result it produced.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        
        AudioService.onPlaylistExpanded(source);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist becomes current before the broadcast, and before the optional
          // save, which stores the expanded playlist rather than the source.
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcaster.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    
    if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // If no playlist has been loaded or expanded yet, savePlaylist receives null and reports
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME"));
    }
    // The cancel action is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread, because an intent queued for onHandleIntent would
    // only run after the current work had finished.
    if ((intent != null) && ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag is read by the LOAD and EXPAND branches, while marking the loader and cancelling
      // the expander act on work already under way.
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed to super and so queued, but onHandleIntent has no branch
    // for it and returns without action.
    return super.onStartCommand(intent, flags, startId);
  }
}
