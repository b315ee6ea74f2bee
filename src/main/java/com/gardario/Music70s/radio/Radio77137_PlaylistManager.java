/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the resulting playlist in a static field readable through getSharedPlaylist, and reports
 * each outcome as a local broadcast. Every status change goes through setStatus, which also writes
 * it to private SharedPreferences so the static helpers such as isLoadingOrExpanding can read it
 * from another context. A CANCEL intent is acted on in onStartCommand, on the main thread, by
 * setting a flag and marking the current loader or expander cancelled, and the worker checks those
 * marks after each step. An EXPAND request works on whatever playlist a previous LOAD or
 * setSharedPlaylist left behind.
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

public class Radio77137_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives the service instance; LOAD and EXPAND replace it before broadcasting,
   * and SAVE writes whatever it holds at that moment.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * reads these fields on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status;
  /**
   * Once set by a CANCEL intent it is never cleared in this class, so any LOAD or EXPAND the same
   * instance handles afterwards ends as cancelled.
   */
  private volatile boolean cancelled;

  public Radio77137_PlaylistManager()
  {
    super("Radio77137_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
    loader = null;
    expander = null;
    cancelled = false;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader working while status is SAVING is left alone so the save is not marked cancelled;
    // any other running load, and any pending or running expansion, is cancelled as the service
    // goes away.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in onHandleIntent because IntentService queues intents behind the
    // one being processed, so a queued cancel would only arrive after the work it should stop.
    if ((intent != null) && ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  public static String getActionPrefix()
  {
    // Action and broadcast names share this prefix. Extra keys do not: they use
    // "com.gardario.Music70s.radio.PlaylistManager.extra." without Radio77137.
    return "com.gardario.Music70s.radio.Radio77137.PlaylistManager.";
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, which is 24 hours; zero or a negative value turns the age check
        // off, as createLoadIntent does.
        long maxAgeMillis = intent.getLongExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty name fails before any loader is created.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist p = loadPlaylist(filename, maxAgeMillis);
        // The result is reported as loaded or not loaded only if no cancel arrived through the
        // flag, the loader or the expander; otherwise it becomes CANCELLED_LOADING even when a
        // playlist was built.
        if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
        {
          // STATUS carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
          // ERROR_LOADING.
          if (p == null)
          {
            Intent i = new Intent();
            i.setAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
            return;
          }
          Intent i = new Intent();
          i.setAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          // Stored before sending so receivers can fetch the playlist with getSharedPlaylist once
          // they get the PLAYLIST_ID.
          sharedPlaylist = p;
          i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
          i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", p.id);
          broadcastManager.sendBroadcast(i);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so a concurrent setSharedPlaylist cannot swap the playlist
        // partway through the expansion.
        Playlist current = sharedPlaylist;
        if (current == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = current.id;
        // Each of these four extras is a string-array resource ID looked up in this service's
        // resources.
        int filesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding;
        // Saving needs the flag and a non-empty name; a null name with the flag set still reaches
        // savePlaylist, which then reports ERROR_SAVING.
        if (("".equals(filename)) || (!intent.getBooleanExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = false;
        else
          saveAfterExpanding = true;
        Playlist expanded = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else if (current != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Kept in the field so a CANCEL arriving during expand() can reach it; the new
            // playlist takes its id and name from the current one, and the next lines copy
            // description, author, genre and category.
            expander = new Playlist.PlaylistExpander(current.id, current.name);
            if (expander != null)
            {
              final String[] files_ = resources.getStringArray(filesResId);
              final String[] titles_ = resources.getStringArray(titlesResId);
              final String[] descriptions_ = resources.getStringArray(descriptionsResId);
              final String[] trackTypes_ = resources.getStringArray(trackTypesResId);
              expander.description = current.description;
              expander.author = current.author;
              expander.genre = current.genre;
              expander.category = current.category;
              expanded = expander.expand(files_, titles_, descriptions_, trackTypes_).build();
            }
          }
        }
        // Cancellation is checked before the null result, so a cancelled expansion reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(current);
        if (expanded != null)
        {
          Intent i = new Intent();
          i.setAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          i.addCategory("android.intent.category.DEFAULT");
          // Replaces the shared playlist before broadcasting, so the expanded one is what a later
          // SAVE writes.
          sharedPlaylist = expanded;
          i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcastManager.sendBroadcast(i);
        }
        if (!saveAfterExpanding)
          return;
        // Runs in the same worker call, so status moves on from EXPANDED to SAVING and then to
        // SAVED or ERROR_SAVING.
        savePlaylist(expanded, filename);
        return;
      }
      if ("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null shared playlist or a missing name ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.CANCEL".equals(action);
      return;
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field before loading so a CANCEL or onDestroy on the main thread can mark it
    // cancelled.
    loader = new Playlist.PlaylistLoader();
    Playlist p = null;
    if (loader != null)
      try
      {
        // The time is taken before load(), so the read itself does not count toward the age.
        long nowMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // Returns null. A failure sets ERROR_LOADING; a cancellation leaves the status to the caller.
        if (loader.isCancelled() || loader.hasFailed())
        {
          if (!loader.isCancelled())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return p;
        }
        // Example: with the 24-hour default, a file saved 25 hours before nowMillis gives
        // 90000000, which is above 86400000.
        long ageMillis = nowMillis - loader.timestamp;
        // With a positive maximum age, a saved playlist that is too old or dated in the future is not used
        if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return p;
        }
        p = loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told only about a fresh playlist; stale, missing or failed loads never
        // reach it.
        AudioService.onPlaylistLoaded(p);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return p;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saved = false;
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load loader, so onDestroy sees a saving loader and, while status is SAVING,
      // leaves it running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        saved = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      if (saved)
      {
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
    }
    // Reached both when the arguments are invalid and when save() threw.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // Field and preferences change together so readStatus in other components sees the same value
    // the broadcasts carry.
    status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.ERROR");
    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // Reports the current field, so callers set the status before calling this.
    i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent i = new Intent();
    i.setAction("com.gardario.Music70s.radio.Radio77137.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.gardario.Music70s.radio.Radio77137.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit() writes synchronously, so the status is stored before the worker moves on.
        editor.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns UNKNOWN when no status has ever been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.gardario.Music70s.radio.Radio77137.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return s;
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * A maximum age of 0 turns the staleness check off, so a saved playlist is accepted whatever its
   * age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent i = new Intent("com.gardario.Music70s.radio.Radio77137.PlaylistManager.action.LOAD", null, context, Radio77137_PlaylistManager.class);
    i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }
}
