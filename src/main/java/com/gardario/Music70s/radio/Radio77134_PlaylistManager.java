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
 * An {@link IntentService} subclass for loading, expanding and saving playlists. Manages playlist status. 
 * <p><u>Actions that can be processed</u>
 * <ul>
 * <li>{@link #ACTION_LOAD}
 * <li>{@link #ACTION_EXPAND}
 * <li>{@link #ACTION_SAVE}
 * <li>{@link #ACTION_CANCEL}
 * </ul></p>
 * <p><u>Status: possible values of {@link PlaylistStatus}</u>
 * <ul>
 * <li>{@link PlaylistStatus#UNKNOWN}
 * <li>{@link PlaylistStatus#LOADING}
 * <li>{@link PlaylistStatus#FRESH}
 * <li>{@link PlaylistStatus#STALE}
 * <li>{@link PlaylistStatus#NOT_FOUND}
 * <li>{@link PlaylistStatus#ERROR_LOADING}
 * <li>{@link PlaylistStatus#CANCELLED_LOADING}
 * <li>{@link PlaylistStatus#EXPANDING}
 * <li>{@link PlaylistStatus#EXPANDED}
 * <li>{@link PlaylistStatus#CANCELLED_EXPANDING}
 * <li>{@link PlaylistStatus#ERROR_EXPANDING}
 * <li>{@link PlaylistStatus#SAVING}
 * <li>{@link PlaylistStatus#SAVED}
 * <li>{@link PlaylistStatus#ERROR_SAVING}
 * </ul></p>
 * <p><u>Status Transitions</u>
 * <ul>
 * <li>any status &rarr; {@link #ACTION_LOAD} &rarr; {@link PlaylistStatus#LOADING} &rarr;
 *   <dl>
 *   <dd>&nbsp;</dd>
 *   <dt>no file name -&gt;</dt><dd>{@link PlaylistStatus#ERROR_LOADING}</dd>
 *   <dt>not found -&gt;</dt><dd>{@link PlaylistStatus#NOT_FOUND}</dd>
 *   <dt>error loading -&gt;</dt><dd>{@link PlaylistStatus#ERROR_LOADING}</dd>
 *   <dt>max age specified and age of playlist file greater than it (or negative) -&gt;</dt><dd>{@link PlaylistStatus#STALE}</dd>
 *   <dt>loaded -&gt;</dt><dd>{@link PlaylistStatus#FRESH}</dd>
 *   <dt>cancelled -&gt;</dt><dd>{@link PlaylistStatus#CANCELLED_LOADING}</dd>
 *   <dd>&nbsp;</dd>
 *   </dl>
 * <li>any status &rarr; {@link #ACTION_EXPAND} &rarr; {@link PlaylistStatus#EXPANDING} &rarr;
 *   <dl>
 *   <dd>&nbsp;</dd>
 *   <dt>cancelled -&gt;</dt><dd>{@link PlaylistStatus#CANCELLED_EXPANDING}</dd>
 *   <dt>error expanding -&gt;</dt><dd>{@link PlaylistStatus#ERROR_EXPANDING}</dd>
 *   <dt>expansion succeeded -&gt;</dt><dd>{@link PlaylistStatus#EXPANDED}</dd>
 *   <dd>&nbsp;</dd>
 *   </dl>
 * <li>any status &rarr;
 *   {@link #ACTION_SAVE} &rarr; {@link PlaylistStatus#SAVING} &rarr;
 *   <dl>
 *   <dd>&nbsp;</dd>
 *   <dt>error saving -&gt;</dt><dd>{@link PlaylistStatus#ERROR_SAVING}</dd>
 *   <dt>saving succeeded -&gt;</dt><dd>{@link PlaylistStatus#SAVED}</dd>
 *   <dd>&nbsp;</dd>
 *   </dl>
 * <li>any status &rarr; {@link #ACTION_CANCEL}
 *   <dl>
 *   <dd>&nbsp;</dd>
 *   <dt>loading -&gt;</dt><dd>{@link PlaylistStatus#CANCELLED_LOADING}</dd>
 *   <dt>expanding -&gt;</dt><dd>{@link PlaylistStatus#CANCELLED_EXPANDING}</dd>
 *   <dd>&nbsp;</dd>
 *   </dl>
 * </ul></p>
 * <p>Loading and expanding may be cancelled by sending {@link #ACTION_CANCEL}.</p>
 * @see com.gardario.Music70s.radio.Playlist
 * @see com.gardario.Music70s.radio.Playlist.PlaylistExpander
 * @see com.gardario.Music70s.radio.Playlist.PlaylistLoader
 */
public class Radio77134_PlaylistManager extends IntentService {
  /** intent action for loading a playlist file */
  static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.action.LOAD";
  /** intent action for expanding a playlist */
  static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.action.EXPAND";
  /** intent action for saving a playlist to a file */
  static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.action.SAVE";
  /** intent action to cancel loading or expanding */
  static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.action.CANCEL";

  /** intent extra containing a file name, for use with {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and {@link #ACTION_SAVE} */
  static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
  /** intent extra containing a maximum age in milliseconds. A playlist file older than this is stale.
   *  The default is 1 day; 0 means no limit */
  static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /** intent extra containing a string array resource ID for the stream files
   *  to be used when building a playlist. */
  static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
  /** intent extra containing a string array resource ID for titles of streams
   *  to be used when building a playlist. */
  static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
  /** intent extra containing a string array resource ID for descriptions of streams
   *  to be used when building a playlist. */
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** intent extra containing a string array resource ID for track types of streams
   *  to be used when building a playlist.
   */
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** intent extra indicating whether the playlist should be saved after it's expanded. */
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** intent action to brodcast when done loading a playlist file */
  static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /** intent action to brodcast when done expanding a playlist */
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** intent action to brodcast when done saving a playlist */
  static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /** intent action that's broadcast when playlist loading cannot be done */
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** intent extra containing the name of the current {@link PlaylistStatus} */
  static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
  // intent action that's broadcast on error
  static final String BROADCAST_ERROR = "com.gardario.Music70s.radio.Radio77134.PlaylistManager.broadcast.ERROR";

  /** id of the playlist that was loaded or expanded, or that an error relates to */
  static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Preference file holding the last status, so readStatus can report it to other components
   * without binding to this service.
   */
  static final String PREFS = "com.gardario.Music70s.radio.Radio77134.PlaylistManager";

  // preference key of the most recent status
  private static final String PREF_STATUS = "STATUS";

  // the playlist currently in use
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcaster;
  /**
   * Written on the worker thread and read from the main thread in onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread to
   * cancel the job in progress.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;

  // indicate that action CANCEL was selected
  private volatile boolean cancelled;

  /**
   * Names the worker thread.
   */
  public Radio77134_PlaylistManager() {
    super("Radio77134_PlaylistManager");
  }

  /**
   * Create an intent that can be given to {@link #startService(Intent)} to load a playlist from a file.
   * @return Load playlist intent
   */
  static Intent createLoadIntent (Context context, String filename) {
    // create intent
    Intent result = new Intent(ACTION_LOAD, null, context, Radio77134_PlaylistManager.class);
    // add parameters
    result.putExtra(EXTRA_FILENAME, filename);
    // 0 turns off the age check, overriding the one-day default applied in onHandleIntent.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Returns a playlist only when loading finished, was not cancelled and the file is fresh enough;
   * otherwise null. A cancelled or failed load that throws nothing leaves the status at LOADING.
   */
  private Playlist loadPlaylist (String filename, long maxAge) {
    Playlist result = null;
    store = new Playlist.PlaylistLoader();
    if (store != null) {
      long startTime;
      try {
        // Age is measured from before loading starts, so time spent reading the file does not
        // count toward it.
        startTime = System.currentTimeMillis();
        store.load(this, filename);
        if (! store.isCancelled()) {
          if (! store.hasFailed()) {
            long fileAge = startTime - store.timestamp;
            // Example: maxAge 86,400,000 (one day) and a file stamped two hours before start give
            // fileAge 7,200,000, which is fresh. A timestamp later than startTime makes fileAge
            // negative, which is stale unless maxAge <= 0.
            if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
              result = store.createPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // pass the loaded playlist to the audio service
              AudioService.onPlaylistLoaded(result);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      } catch (FileNotFoundException error) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException error) {
        error.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Get the status of the most recent operation.
   * @return {@link PlaylistStatus#UNKNOWN} if no status has been set. Otherwise the most recent operation's status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      // valueOf throws IllegalArgumentException for a stored name that is no longer a
      // PlaylistStatus constant, so renaming constants breaks saved statuses.
      result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * @return the prefix of this service's intent actions
   */
  public static String getActionPrefix() { return "com.gardario.Music70s.radio.Radio77134.PlaylistManager."; }

  /**
   * Static, so the playlist outlives this service instance and is shared by every instance in the
   * process.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * @return Whether the playlist is currently being expanded.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * @return Whether a playlist is currently being loaded or expanded.
   */
  static boolean isLoading(ContextWrapper context) {
    // Expanding counts as loading here.
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * @return Whether a playlist is currently being saved or expanded.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is not marked cancelled while status is SAVING, so a save under way is left
    // running when the service is destroyed.
    if ((status != PlaylistStatus.SAVING)
            && (store != null) && (store.isLoading() || store.isSaving())) {
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handle the given intent on the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    int filesResID, titlesResID, descriptionsResID, trackTypesResID;
    Intent statusIntent;

    String playlistFileName;

    if (intent != null) {
      action = intent.getAction();

      // load playlist
      if (ACTION_LOAD.equals(action)) {
        // Set before the file name is checked, so a bad request goes LOADING then ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // playlist files older than this are stale
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);

        // make sure the filename is valid
        if ((playlistFileName != null) && (! "".equals(playlistFileName))) {
          // maxAge is 86,400,000 ms (one day) when the extra is absent; createLoadIntent passes 0
          // for no limit.
          Playlist playlist = loadPlaylist(playlistFileName, maxAge);

          // Cancellation is checked first, since a cancelled load also returns null and must not
          // be reported as PLAYLIST_NOT_LOADED.
          if (cancelled
                  || ((store != null) && store.isCancelled())
                  || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else if (playlist == null) {
            // Not cancelled but null: the status, such as NOT_FOUND, STALE or ERROR_LOADING, gives
            // the reason and goes in EXTRA_STATUS.
            statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcaster.sendBroadcast(statusIntent);
          } else {
            statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist changes only on a successful load; every other outcome keeps the
            // previous playlist.
            currentPlaylist = playlist;

            statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(statusIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      // expand playlist
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist already in currentPlaylist; with none loaded it ends in
        // ERROR_EXPANDING with no id.
        Playlist result, loadedPlaylist = currentPlaylist;
        if (loadedPlaylist != null) {
          String playlistID = loadedPlaylist.id;

          // All four resource IDs are required: the default 0 is not a valid resource, and
          // getStringArray throws Resources.NotFoundException for it.
          filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);

          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = ( (! "".equals(filename))
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

          // A CANCEL received before this intent started stops expansion before any work is done.
          if (cancelled) {
            result = null;

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else if (loadedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander is given only id and name, so the remaining metadata is copied over
              // below.
              expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResID),
                        titles = resources.getStringArray(titlesResID),
                        descriptions = resources.getStringArray(descriptionsResID),
                        trackTypes = resources.getStringArray(trackTypesResID);

                // transfer metadata from the loaded playlist to the expanded one
                expander.description = loadedPlaylist.description;
                expander.author = loadedPlaylist.author;
                expander.creator = loadedPlaylist.creator;
                expander.genre = loadedPlaylist.genre;

                result = expander
                              .expand(files, titles, descriptions, trackTypes)
                              .build();
              } else {
                result = null;
              }
            } else {
              result = null;
            }
          } else {
            result = null;
          }

          // Checked before the result, so a cancellation during expansion is reported as cancelled
          // whatever the result is.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (result != null) {
            // successfully expanded, notify listeners and save if specified

            setStatus(PlaylistStatus.EXPANDED);

            // pass the playlist that was expanded to the audio service
            AudioService.onPlaylistExpanded(loadedPlaylist);

            if (result != null) {
              statusIntent = new Intent();
              statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the loaded one as current.
              currentPlaylist = result;

              statusIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcaster.sendBroadcast(statusIntent);
            }

            // Saving runs on this worker thread after the expansion result is reported, so the
            // final status is SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(result, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      // save playlist
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing file name ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Intents will be passed to {@link #onHandleIntent(Intent)}. This method intercepts {@link #ACTION_CANCEL} for initial cancelling before
   * passing all intents along for processing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on the main thread for every intent, while onHandleIntent runs queued intents one at
    // a time; catching CANCEL here lets it reach the job already running instead of waiting behind
    // it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // The CANCEL intent still goes to super and is queued; onHandleIntent ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(final Playlist playlist, String playlistFileName) {
    if ((playlist == null)
            || (playlistFileName == null)
            || "".equals(playlistFileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the store field, so a CANCEL or onDestroy during the save sees this saver.
      store = new Playlist.PlaylistLoader(playlist);
      if (store != null) {
        try {
          store.save(this, playlistFileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(playlistFileName);
        } catch (IOException error) {
          error.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFileName, null);
        }
      }
    }
  }

  /**
   * Every status change is persisted, so readStatus reflects the latest step even from another
   * component.
   */
  private void setStatus (PlaylistStatus value) {
    status = value;
    saveStatus(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String fileName) {
    Intent statusIntent = new Intent();
    statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(statusIntent);
  }

  private void saveStatus (String keyName, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(keyName, value.name());
        // commit writes synchronously, so the status is stored before this method returns.
        editor.commit();
      }
    }
  }

  // broadcast an error to listeners
  private void broadcastError(String playlistFileName, String playlistID) {
    Intent statusIntent = new Intent();
    statusIntent.setAction(BROADCAST_ERROR);
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra(EXTRA_STATUS, status.name());
    // Filename and id extras are optional; receivers must handle either being absent.
    if (playlistFileName != null) {
      statusIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    }
    if (playlistID != null) {
      statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }

    broadcaster.sendBroadcast(statusIntent);
  }
}
