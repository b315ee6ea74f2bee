/*
 * Runs a radio screen. It gets a playlist, shows it in a RecyclerView, and sends play, pause,
 * stop, previous and next requests to AudioService as intents, while also binding to that service
 * to read its state and position. A fixed playlist is built straight from resource arrays. An
 * expandable one is loaded, expanded and saved by a playlist manager service, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist shared with the audio
 * service. AudioServiceReceiver and a once-a-second runnable keep the title, time, seek bar and
 * play/pause buttons in step, and context menu entries open track info dialogs, share text, or
 * start sound, download and cache actions. onStart binds and registers receivers, and onStop
 * undoes both.
 */
package com.gardario.Music70s.radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio77120 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Name of the playlist file that the playlist manager service loads and saves. It goes with the
   * LOAD, EXPAND and SAVE intents and into the reload intent built for download-then-play.
   */
  public static final String PLAYLIST_MANAGER_FILENAME = "Radio77120_playlist.json";
  /**
   * Used as the SharedPreferences file name in getPlaybackPreferences, where the shuffle and
   * repeat modes are kept. This is a separate file from the activity's own preferences, which hold
   * the list position.
   */
  public static final String PLAYBACK_ACTIVITY_ID = "com.gardario.Music70s.radio.AudioActivity";
  /**
   * Keys under which onSaveInstanceState stores, and onCreate reads back, the track info dialog
   * contents, the refresh action flags and the status text, so that they survive recreation.
   */
  private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
  /**
   * Holds ShuffleMode.name(), and the repeat key below holds RepeatMode.name(). Both are read back
   * with valueOf, so a stored name that no longer matches an enum constant makes the read throw.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Keys in the activity's own getPreferences file, written by saveListState. Only listIndex is
   * read back, by restoreListScroll.
   */
  private static final String LIST_INDEX_KEY = "listIndex";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  private static final String PLAYER_STATE_KEY = "playerState";
  /**
   * Extras for the playlist manager: resource ids of the four parallel arrays (files, titles,
   * descriptions, types) to expand from, and the playlist file name.
   */
  private static final String FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
  /**
   * These three codes serve as storage permission request codes and as context menu group ids.
   * setSoundWithPermission and onRequestPermissionsResult map them to RingtoneManager types: 1
   * ringtone, 2 notification, 3 alarm.
   */
  private static final int FILE_SAVE_PERMISSION_RINGTONE = 1;
  private static final int FILE_SAVE_PERMISSION_NOTIFICATION = 2;
  private static final int FILE_SAVE_PERMISSION_ALARM = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult resumes the pending sound
   * action when it returns.
   */
  private static final int WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Group ids that onContextItemSelected handles for per-row cache and playback actions. In each
   * case the menu item id is the playlist index.
   */
  private static final int ACTION_DOWNLOAD = 11;
  private static final int ACTION_DOWNLOAD_FORCE = 12;
  private static final int ACTION_DOWNLOAD_CANCEL = 13;
  private static final int ACTION_PLAY = 14;
  private static final int ACTION_PLAY_FROM_CACHE = 15;
  private static final int ACTION_PAUSE = 16;
  private static final int ACTION_STOP = 17;
  private static final int ACTION_MARK_UNPLAYED = 18;
  private static final int ACTION_DELETE = 19;
  /**
   * Ids for the deprecated showDialog API. Dialog 3 is the progress dialog whose onPrepareDialog
   * starts the info fetch, and dialog 2 shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  private static boolean enabled = true;
  /**
   * Used only by isParentReachable, to test whether the parent screen can be reached under the
   * "material" theme.
   */
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  /**
   * Swatch from onToolbarSwatchReady, painted as the controls background. It stays 0 until a
   * swatch other than -1 arrives.
   */
  private int swatchColor;
  /**
   * Last text put in the title view. It is saved in the bundle, and the Stopped and
   * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
   * blank the title.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected. It is null before the first connection and after
   * onDestroy, and nearly every use checks for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Cache service instance. When it is null, download, forced download and delete fall back to
   * starting AudioCacheService with an intent, while cancel does nothing.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheStateTask manifestTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the dialog 2 description. It is 0 on a fresh show, and onSaveInstanceState
   * refreshes it from the live view.
   */
  int trackInfoScrollY;
  // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
  void clearTrackInfo() {}
  void refreshTrackInfoViews() {}
  void prepareTrackInfoDialog() {}
  /**
   * Texts shown by dialog 2, written by setTrackInfo or the TrackInfoListener in onPrepareDialog
   * and saved across recreation. An empty or null field hides its row.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched. A non-null value means a fetch is pending, and it is saved
   * so onCreate treats the dialog as open.
   */
  AudioItem trackInfoItem;
  /**
   * Running info fetch, kept so that cancelling the progress dialog or onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose metadata query returned null, so the next request for it
   * skips the query. It is volatile so that a write from another thread is seen.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays need expansion by the playlist manager. It decides whether
   * onCreate, onRestart and onStop load, expand or save the playlist through that service.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch not started from the notification. It asks refreshPlaylistAdapter or
   * onServiceConnected to start track 0 once both the playlist and the service exist.
   */
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item. It is null before the menu exists or when refresh was removed from the
   * menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show the refresh animation made before the menu existed.
   * onCreateOptionsMenu replays it.
   */
  private boolean progressPending;
  /**
   * Whether the refresh action is kept in the options menu. It is true for expandable playlists.
   */
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  /**
   * The screen's playlist. When the service holds the same list, the service's instance replaces
   * it, so both work on one object.
   */
  private Playlist playlist;
  private CacheRequest trackLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Index for StationNames. It is -1 until onCreate picks the default, and share uses the station
   * name as fallback text.
   */
  int stationIndex = -1;
  /**
   * Action and row waiting on a permission dialog or result. -1 means nothing is pending, and each
   * path through the permission flow resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the old one instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Colors computed in applyThemeColor. accentColor is derived from toolbarColor, and toolbarColor
   * tints the control icons and texts.
   */
  private int toolbarColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceStarting marks a bind requested but maybe not yet connected, so onStart does not bind
   * twice. onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Feature switches. Each gates both adding its context menu entry and carrying out the action
   * when it is selected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionVisible = true;
  /**
   * Toggled on each blink tick to alternate the time text between shown and hidden.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it. The fetch
   * listeners use it to reach dialogs from their callbacks.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra on a fresh start. -1 means no
   * explicit track.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService. On connect it shares a playlist with the service, refreshes the
   * now playing views, and consumes any pending autoplay.
   */
  private ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The service instance comes from the binder's serviceRef. The cast assumes the binder is a
      // ServiceBinder wrapping an AudioService.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      isTimeDisplayEnabled();
      refreshNowPlaying();
      // onStop stops the blink, so a service found paused on this same list starts it again here.
      if (audioService != null && isPlaybackActive()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // Without a playlist yet, autoplay stays pending, and refreshPlaylistAdapter runs it once
      // the playlist arrives.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // A non-empty service list that is the same as ours replaces ours, so the adapter shows
          // the service's live index and state. A different non-empty list is left alone, which
          // makes isPlaybackActive false.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isCachingEnabled());
            isCachingEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCachingEnabled());
        }
        isCachingEnabled();
        // This is the same autoplay test as in refreshPlaylistAdapter. Whichever of the two runs
        // first, with both a playlist and a service present, consumes the pending request.
        boolean sameAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // An explicit AutoPlayTrack wins over autoPlayPending. Both are cleared even when the test
        // fails, so a launch autoplays at most once.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || audioService.isPaused() && !sameAudioServicePlaylist) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (audioService.isStopped() || audioService.isPaused() && !sameAudioServicePlaylist) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.queueMerge("Radio77120_cache.dat");
      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      trackLoader = null;
      isCachingEnabled();
    }
  };
  // Makes the elapsed time blink while playback is paused
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        // Each tick flips the visibility, so the text is shown on every other tick. Blinker sets
        // the tick rate.
        if (titleBlinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else timeCurrentView.setVisibility(View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Polls the service position for the seek bar and time text. It reposts itself one second later
   * only while isPlaying(), so a pause or stop ends the loop. onStop removes it from both views it
   * may be queued on.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      int i;
      if (audioService != null) {
        if (seekBar != null) {
          i = audioService.getPosition();
          // getPosition returns -1 when there is no position. The text then shows 0:00.
          if (i != -1) {
            seekBar.setProgress(i);
            setTimeText(TimeFormatter.format(i));
          } else {
            seekBar.setProgress(i);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        } else {
          // Without a seek bar the loop is posted on timeCurrentView, which setTimeText has just
          // looked up.
          isTimeDisplayEnabled();
          i = audioService.getPosition();
          if (i != -1) {
            setTimeText(TimeFormatter.format(i));
          } else setTimeText("0:00");
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the "listening to" text for a track, with album, artist, year and link when present.
   */
  private String describeTrack(AudioItem song) {
    boolean album;
    boolean artist;
    boolean year;
    String trackInformation = "";

    if (song != null && song.title != null && song.title.length() > 0) {
      trackInformation = song.title;
      String albumName = song.album;
      String artistName = song.artist;
      String releaseYear = song.year;

      album = albumName != null && albumName.length() > 0;
      artist = artistName != null && artistName.length() > 0;
      year = releaseYear != null && releaseYear.length() > 0;

      // Example: title "Song", empty album, artist "Band", year "1975" gives "Song (Band, 1975)".
      // A year alone gives "Song (1975)". With none of the three, the title stays bare.
      if (album || artist || year) {
        trackInformation += " (";
        if (album) {
          trackInformation += albumName;
          if (artist) {
            trackInformation += ", " + artistName;
          }
          if (year) {
            trackInformation += ", " + releaseYear;
          }
        } else if (artist) {
          trackInformation += artistName;
          if (year) {
            trackInformation += ", " + releaseYear;
          }
        } else if (year) {
          trackInformation += releaseYear;
        }
        trackInformation += ")";
      }

      // Remote items get their uri appended after a space, so a shared text carries the link.
      if (song.isRemote()) {
        if (trackInformation.length() > 0) {
          trackInformation += " ";
        }
        trackInformation += song.uri;
      }
    } else if (song != null && song.uri != null && song.uri.length() > 0) {
      // With no title only the link is used. With neither title nor link an empty string is
      // returned.
      trackInformation = song.uri;
    }
    // The text is wrapped in the listening_to string. Callers treat an empty result as nothing to
    // describe and fall back to the station name.
    return trackInformation.length() == 0 ? ""
        : getString(com.gardario.Music70s.radio.R.string.listening_to, trackInformation);
  }

  @Override
  public final void onItemClick(int position) {
    // A negative position means the adapter had no row. Any other position goes to playTrack,
    // which checks it against the adapter.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getActivityEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Assigns a row's sound once storage write is granted. The code and row are saved first because
   * the rationale dialog or onRequestPermissionsResult may finish the job later. With permission
   * already granted, setRingtoneForItem runs at once.
   */
  private void setSoundWithPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    // This branch runs while storage access is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, the explanation is shown first. OK requests the
      // permission, while Cancel or dismissing clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(com.gardario.Music70s.radio.R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                  case Dialog.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    return;
                  case Dialog.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio77120.this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                    return;
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
          requestCode);
      return;
    }
    // Only codes 1 to 3 map to a RingtoneManager type. Any other code just clears the pending
    // values.
    switch (requestCode) {
      case FILE_SAVE_PERMISSION_RINGTONE:
        setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case FILE_SAVE_PERMISSION_NOTIFICATION:
        setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case FILE_SAVE_PERMISSION_ALARM:
        setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
   * milliseconds. Its answers arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled
   * by PlaylistManagerReceiver.
   */
  private void loadPlaylistIfStale(long maxAgeMillis) {
    Intent msg = new Intent("com.gardario.Music70s.radio.Radio77120.PlaylistManager.action.LOAD", null, this,
        Radio77120_PlaylistManager.class);
    msg.putExtra(PLAYLIST_FILENAME, PLAYLIST_MANAGER_FILENAME);
    msg.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(msg);
  }

  /**
   * Called with fetched stream metadata. It clears the pending-fetch fields at once, then, on the
   * handler's thread, replaces the progress dialog with dialog 2. Posting lets a caller on another
   * thread reach the dialog API, which needs the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Sets the mode on the activity playlist and on the service's playlist, which may be the same
   * object. It stores the mode's name with a synchronous commit and toasts the message only when
   * it is non-empty, so a null message from the options menu stays silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPlaybackPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode, but the service takes the mode through setRepeatMode rather
   * than a field.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPlaybackPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Fills the track info fields from the item and, for live streams, the server metadata.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    String message;
    // TrackMetadata.empty() is compared by identity. The shared empty instance, like null, means
    // no metadata and leaves the server text empty, so onPrepareDialog hides that row.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      // Example: item title "Station" and song title "Tune" give "Station", two line separators,
      // then "Tune". An empty song title leaves just "Station".
      trackTitle = metadata.getSongTitle().length() > 0
          ? item.title + newline + newline + metadata.getSongTitle() : item.title;
      // Status 0 picks the offline string and any other value picks online. Listener counts, peak,
      // maximum and bitrate follow, one per line.
      message = getString(metadata.status != 0
          ? com.gardario.Music70s.radio.R.string.metadata_status_online
          : com.gardario.Music70s.radio.R.string.metadata_status_offline) + newline
          + getString(com.gardario.Music70s.radio.R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners) + newline
          + getString(com.gardario.Music70s.radio.R.string.metadata_peak_listeners,
              metadata.peakListeners) + newline
          + getString(com.gardario.Music70s.radio.R.string.metadata_max_listeners,
              metadata.maxListeners) + newline
          + getString(com.gardario.Music70s.radio.R.string.metadata_bitrate,
              metadata.bitrate);
    } else {
      trackTitle = item.title;
      message = "";
    }
    trackShoutcast = message;
    // Stream metadata has no artist, album or year, so these are blanked and their rows are
    // hidden.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
    // or BUTTON_NEGATIVE.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
        .show();
  }

  /**
   * The argument means playing, and it is honoured only when isPlaybackActive. A service playing
   * another list therefore shows the play button here. Play and pause visibility are kept
   * opposite.
   */
  private void updatePlayPauseButtons(boolean visible) {
    if (visible) {
      visible = isPlaybackActive();
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private static boolean isSeekBarEnabled() {
    return false;
  }

  /**
   * True only with the cache service present, a non-empty name, and an existing file at the path
   * the cache service maps the name to.
   */
  private boolean isLocalFilePresent(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * False for a null uri, so a live stream without a uri skips the server query. Also false when
   * the uri matches the one that last failed.
   */
  private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Used when system settings are not writable. It saves the pending action, explains why, and on
   * OK opens the write-settings screen for this package. onActivityResult resumes the action if
   * the grant came through.
   */
  private void requestWriteSettingsAction(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    showPermissionDialog(getString(com.gardario.Music70s.radio.R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case Dialog.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                return;
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                return;
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service list matches the old activity playlist, the index step is skipped and the
        // new list replaces it. Otherwise the service must hold the same list as the new one, or
        // the method returns and leaves the service untouched.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service index is kept only when its item equals the service's current item.
          // Otherwise that item is looked up in the new list, first as an item and then by uri.
          // Example: index 4 holding a different item, current item found at 2 by uri, so the new
          // list is set to 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so the rows and saveListState reflect
        // what the service is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Ignores null or empty text. The shared Toast is created once and re-texted on later calls.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isTimeDisplayEnabled() {
    return true;
  }

  /**
   * -1 means no swatch: the color comes from the primary color of the toolbar_theme attribute's
   * theme. If that attribute is unset, toolbarColor keeps its previous value. The accent is
   * derived from toolbarColor under the same theme, and SRC_IN filters recolor the icons
   * wholesale.
   */
  private void applyThemeColor(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
        toolbarColor = swatchColor;
      }
    } else {
      toolbarColor = swatchColor;
    }

    accentColor = toolbarColor;
    int toolbarThemeResId = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarColor);
    }

    ImageView playImageView = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(toolbarColor);
    }
    TextView timeView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarColor);
    }
    ImageView stopImageView = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.stop);
    if (stopImageView != null) {
      stopImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order, mounted storage, a playlist, a valid item, that the item is not a live
   * stream, and a phone radio for the ringtone type. Each failure shows a long toast. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtoneForItem(int position, int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(com.gardario.Music70s.radio.R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Devices reporting PHONE_TYPE_NONE cannot take a ringtone. Notification and alarm
          // sounds are still allowed on them.
          if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.gardario.Music70s.radio.R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
          startService(serviceIntent);
          return;
        }
        Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(com.gardario.Music70s.radio.R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * The view is looked up once and cached. onStop does not drop it, unlike the title view and seek
   * bar.
   */
  private void setTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  /**
   * Moves the local playlist to position before checking anything, so the index changes even when
   * playback does not start. With a row at that position and a service, the service gets this list
   * with autoplay off and a play action carrying TRACK_INDEX.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached title view makes refreshNowPlaying re-read the title through
      // setTrackTitle.
      trackTitleView = null;
      // If the binding is gone, the same intent is used to bind again, and the views refresh from
      // onServiceConnected instead.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshNowPlaying();
    }
  }

  /**
   * Records the text in statusText before showing it, so the title survives recreation and can be
   * compared with no_track.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  /**
   * Returns the stored enum name or OFF when nothing is stored.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPlaybackPreferences();
    String storedMode = prefs != null ? prefs.getString(PREF_REPEAT_MODE, null) : null;
    return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
  }

  /**
   * Maps the three RingtoneManager types to the word used in toasts. Any other type throws, and
   * callers here pass only those three.
   */
  private String getRingtoneTypeName(int type) {
    int typeId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeId = com.gardario.Music70s.radio.R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeId = com.gardario.Music70s.radio.R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeId = com.gardario.Music70s.radio.R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeId);
  }

  private static String getActivityEventKey() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds an empty playlist descriptor carrying this activity's name, source and stored shuffle
   * mode, and publishes it through the manager's static setCurrentPlaylist. It then asks the
   * manager to expand the four resource arrays into it and save the result. PLAYLIST_EXPANDED or
   * an ERROR_EXPANDING status collapses the refresh animation.
   */
  private void requestPlaylistExpand() {
    Intent msg = new Intent("com.gardario.Music70s.radio.Radio77120.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio77120_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio77120/radio_playlist_22";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio77120_PlaylistManager.setCurrentPlaylist(expander.build());
    msg.putExtra(FILES_RES_ID, com.gardario.Music70s.radio.R.array.Radio77120_track_files);
    msg.putExtra(TITLES_RES_ID, com.gardario.Music70s.radio.R.array.Radio77120_track_titles);
    msg.putExtra(DESCRIPTIONS_RES_ID, com.gardario.Music70s.radio.R.array.Radio77120_track_descriptions);
    msg.putExtra(TRACK_TYPES_RES_ID, com.gardario.Music70s.radio.R.array.Radio77120_track_types);
    msg.putExtra(PLAYLIST_FILENAME, PLAYLIST_MANAGER_FILENAME);
    msg.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(msg);

    // Start the animation
    showRefreshItem();
  }

  /**
   * Creates the adapter on first use, otherwise hands it the new playlist, then scrolls to the
   * saved row. autoPlayPending is cleared only once both a playlist and a service exist, so an
   * early call leaves it for onServiceConnected.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          com.gardario.Music70s.radio.R.layout.audio_list_row_radio77120));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Java binds && tighter than ||. Autoplay runs when the service is stopped, or when it is
        // paused on a different playlist. A service already busy with this list is never
        // restarted.
        if (audioService.isStopped() || audioService.isPaused() && !sameAudioServicePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no explicit track and nothing pending, there is no autoplay to run.
        if (!autoPlayPending) {
          return;
        }
        boolean sameAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameAudioServicePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Preferences file named by PLAYBACK_ACTIVITY_ID, not the activity's getPreferences file that
   * holds the list position.
   */
  private SharedPreferences getPlaybackPreferences() {
    return getSharedPreferences(PLAYBACK_ACTIVITY_ID, MODE_PRIVATE);
  }

  /**
   * Precedence: stored preference, then the playlist's mode, then the service's mode, then
   * SEQUENTIAL. Example: nothing stored, no playlist and a bound service in SHUFFLE gives SHUFFLE.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPlaybackPreferences();
    String storedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
    Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to row 0 when nothing was saved.
      int position = prefs.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, along with the playlist's
   * state name and current index. Called from onPause and before a refresh, so the position
   * survives the list being replaced.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, position);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Does nothing until timeCurrentView has been looked up. The text starts out visible when
   * blinking begins.
   */
  private void startTimeBlink() {
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.start();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Central test: the bound service plays from the same list as this screen. Most service-driven
   * UI updates are skipped when it is false.
   */
  private boolean isPlaybackActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 the write-settings permission is granted at install, so the check is true
    // there.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(com.gardario.Music70s.radio.R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE says no.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item shows its progress view. Without a menu yet, progressPending
   * records the request and onCreateOptionsMenu replays it.
   */
  private void showRefreshItem() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    progressPending = pending;
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Leaves the text visible, whatever phase the blink stopped in.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Runs only when bound and playing this screen's list. It sets the title if the cached title
   * view was dropped, shows the position and starts the one-second loop while playing, then sets
   * the buttons.
   */
  private void refreshNowPlaying() {
    if (audioService != null && isPlaybackActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The SAVE intent carries only the file name. The playlist itself is handed over through the
   * manager's static setCurrentPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent msg = new Intent("com.gardario.Music70s.radio.Radio77120.PlaylistManager.action.SAVE", null, this,
        Radio77120_PlaylistManager.class);
    msg.putExtra(PLAYLIST_FILENAME, PLAYLIST_MANAGER_FILENAME);
    Radio77120_PlaylistManager.setCurrentPlaylist(playlist);
    startService(msg);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem song = playlist.getItem(index);
      if (song != null) {
        contextMenu.setHeaderTitle(song.title);
        contextMenu.add(6, index, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(com.gardario.Music70s.radio.R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneCapable()) {
        contextMenu.add(FILE_SAVE_PERMISSION_RINGTONE, index, 0,
            com.gardario.Music70s.radio.R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(FILE_SAVE_PERMISSION_NOTIFICATION, index, 0,
            com.gardario.Music70s.radio.R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(FILE_SAVE_PERMISSION_ALARM, index, 0,
            com.gardario.Music70s.radio.R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(4, index, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.gardario.Music70s.radio.R.string.Radio77120_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.gardario.Music70s.radio.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the theme helper whether the parent screen is reachable under the "material" theme.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          setSoundWithPermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int index = v.getId();
      if (index == com.gardario.Music70s.radio.R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
          startService(intent);
          getActivityEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (index == com.gardario.Music70s.radio.R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (index == com.gardario.Music70s.radio.R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (index == com.gardario.Music70s.radio.R.id.prev) {
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (index == com.gardario.Music70s.radio.R.id.next) {
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (index == com.gardario.Music70s.radio.R.id.indicator_shuffle) {
        // Toggle: SEQUENTIAL turns into SHUFFLE, and any other mode turns into SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_off));
        }
      } else if (index == com.gardario.Music70s.radio.R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It starts from the playlist's mode,
        // or from the stored one when there is no playlist.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(com.gardario.Music70s.radio.R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(com.gardario.Music70s.radio.R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.gardario.Music70s.radio.R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // -1 marks an item without an index, which goes to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem song;
    int groupId = item.getGroupId();
    // Track info only stores the item and shows the progress dialog. onPrepareDialog for dialog 3
    // then starts the fetch.
    if (groupId == 6) {
      if (playlist != null) {
        song = playlist.getItem(itemId);
        if (song != null) {
          trackInfoItem = song;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      }
      return true;
    }
    switch (groupId) {
      // Each sound group needs its feature flag, then the write-settings grant on API 23 and
      // above, then storage write. Each missing grant is asked for in turn.
      case FILE_SAVE_PERMISSION_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(FILE_SAVE_PERMISSION_RINGTONE, itemId);
          } else {
            requestWriteSettingsAction(FILE_SAVE_PERMISSION_RINGTONE, itemId);
          }
        }
        break;

      case FILE_SAVE_PERMISSION_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(FILE_SAVE_PERMISSION_NOTIFICATION, itemId);
          } else {
            requestWriteSettingsAction(FILE_SAVE_PERMISSION_NOTIFICATION, itemId);
          }
        }
        break;

      case FILE_SAVE_PERMISSION_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(FILE_SAVE_PERMISSION_ALARM, itemId);
          } else {
            requestWriteSettingsAction(FILE_SAVE_PERMISSION_ALARM, itemId);
          }
        }
        break;

      // Shares describeTrack's text, or the listening_to text with the station name when that is
      // empty. A missing playlist or item shows an error toast instead.
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            song = playlist.getItem(itemId);
            if (song != null) {
              String message = describeTrack(song);
              String text = message.length() == 0
                  ? getString(com.gardario.Music70s.radio.R.string.listening_to,
                      StationNames.getName(this, stationIndex)) : message;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      // Download then play: a PendingIntent for the PLAY action carries the track index, playlist
      // id, manager prefix, title, and a second PendingIntent that reloads the playlist file. It
      // goes to the cache download as its autoplay intent. PendingIntents with the same intent and
      // request code are treated as one, so each takes a code from RequestCodes.next().
      case ACTION_DOWNLOAD:
        if (playlist != null) {
          song = playlist.getItem(itemId);
          if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = song.title;
            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                Radio77120_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
            }
            Intent loadIntent = Radio77120_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_FILENAME);
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(song.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", song.uri);
                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getActivityEventKey();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Download without autoplay: queued on the bound cache service, or sent as a DOWNLOAD intent
      // with AUTOPLAY false.
      case ACTION_DOWNLOAD_FORCE:
        if (playlist != null) {
          song = playlist.getItem(itemId);
          if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", song.uri);
              downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.queueDownload(song.uri);
            }
          }
        }
        break;

      case ACTION_DOWNLOAD_CANCEL:
        if (playlist != null && audioCacheService != null) {
          song = playlist.getItem(itemId);
          if (song != null) {
            audioCacheService.cancelDownload(song.uri);
          }
        }
        break;

      case ACTION_PLAY:
      case ACTION_PLAY_FROM_CACHE:
        playTrack(itemId);
        getActivityEventKey();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only on the row that is the current track of the list the service
      // plays.
      case ACTION_PAUSE:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case ACTION_STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Resets the row's cached progress to 0, stopping playback first when the row is the one
      // playing. Without a cache service only the playing row is affected, and it is still stopped
      // and redrawn.
      case ACTION_MARK_UNPLAYED:
        if (audioService != null && playlist != null) {
          boolean refreshList = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            refreshList = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
            refreshList = true;
          }
          if (refreshList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case ACTION_DELETE:
        if (playlist != null) {
          song = playlist.getItem(itemId);
          if (song != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", song.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCached(song.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.gardario.Music70s.radio.R.string.Radio77120_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(com.gardario.Music70s.radio.R.layout.radio_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      controlsStub.setInflatedId(View.NO_ID);
      // inflate returns the inflated view. A null result hides the stub's place.
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(com.gardario.Music70s.radio.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultIndex(this);
    }

    // Restore any saved state
    boolean hadTrackInfo;
    if (savedInstanceState != null) {
      hadTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = hadTrackInfo;
      lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
      // A saved trackInfoItem means a fetch was running. It counts as an open info dialog, which
      // sets the load age below to 0.
      trackInfoItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
        hadTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
      refreshNeeded = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
    } else {
      hadTrackInfo = false;
    }

    Intent intent = getIntent();
    boolean launchedFromNotification;
    if (intent != null) {
      // AutoPlayTrack and autoPlayPending apply only to a fresh start. After recreation both stay
      // off, and a launch from the notification also skips autoPlayPending.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      launchedFromNotification = false;
    }
    autoPlayPending = savedInstanceState == null && !launchedFromNotification;

    // With the manager idle, an expandable list is loaded from file and arrives by broadcast,
    // while a fixed list is built here. With the manager busy, the activity waits for its
    // broadcast.
    if (!Radio77120_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, com.gardario.Music70s.radio.R.array.Radio77120_track_types,
          com.gardario.Music70s.radio.R.array.Radio77120_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 86400000 ms is one day. While a track info dialog is or was open, the maximum age passed
        // is 0.
        loadPlaylistIfStale(!showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
      } else {
        // Fixed list: built synchronously from the four resource arrays with the stored shuffle
        // mode and repeat OFF, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77120/radio_playlist_22";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
            com.gardario.Music70s.radio.R.array.Radio77120_track_files,
            com.gardario.Music70s.radio.R.array.Radio77120_track_titles,
            com.gardario.Music70s.radio.R.array.Radio77120_track_descriptions,
            com.gardario.Music70s.radio.R.array.Radio77120_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistAdapter();
      }
    } else {
      // On a fresh start the expandable flag is computed so the refresh action appears. After
      // recreation the saved flags stand, and an expansion in progress shows the animation.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            com.gardario.Music70s.radio.R.array.Radio77120_track_types,
            com.gardario.Music70s.radio.R.array.Radio77120_track_files);
      }
      if (Radio77120_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));

    // Remember the current display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColor for the theme's toolbar color until onToolbarSwatchReady supplies a
    // swatch.
    applyThemeColor(-1);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(com.gardario.Music70s.radio.R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(com.gardario.Music70s.radio.R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case DIALOG_GET_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(com.gardario.Music70s.radio.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Removing the dialog makes the next request build and prepare a new one.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.gardario.Music70s.radio.R.menu.radio_list_options_menu, menu);

    if (shareActionVisible) {
      MenuItem shareItem = menu.findItem(com.gardario.Music70s.radio.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.gardario.Music70s.radio.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.gardario.Music70s.radio.R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(com.gardario.Music70s.radio.R.id.refresh);
      if (progressPending) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(com.gardario.Music70s.radio.R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean selected;
    switch (item.getItemId()) {
      case com.gardario.Music70s.radio.R.id.goto_current_track:
        Toast.makeText(this, com.gardario.Music70s.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
        selected = true;
        break;

      case com.gardario.Music70s.radio.R.id.refresh:
        // The scroll position is saved first so refreshPlaylistAdapter can restore it when
        // PLAYLIST_EXPANDED arrives.
        saveListState();
        requestPlaylistExpand();
        getActivityEventKey();
        getActivityTitleForAnalytics();
        selected = true;
        break;

      case com.gardario.Music70s.radio.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          selected = true;
          break;
        }
        selected = false;
        break;

      case com.gardario.Music70s.radio.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          selected = true;
          break;
        }
        selected = false;
        break;

      case com.gardario.Music70s.radio.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          selected = true;
          break;
        }
        selected = false;
        break;

      // Share text priority: the service's now playing text unless it is the no_track placeholder,
      // plus the uri of a remote current item; else the playlist's current track through
      // describeTrack; else the station name. Example: "Tune" on a remote item gives the
      // listening_to text for "Tune", a space, then the uri.
      case com.gardario.Music70s.radio.R.id.share:
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String name = audioService.getNowPlayingText();
          if (name != null && name.length() > 0
              && !name.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
            message = getString(com.gardario.Music70s.radio.R.string.listening_to, name);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeTrack(playlist.getCurrentItem());
        }
        String text = message.length() == 0
            ? getString(com.gardario.Music70s.radio.R.string.listening_to, StationNames.getName(this, stationIndex))
            : message;
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        startActivity(shareIntent);
        selected = true;
        break;

      case com.gardario.Music70s.radio.R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        selected = false;
        break;

      case com.gardario.Music70s.radio.R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        selected = false;
        break;

      case com.gardario.Music70s.radio.R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        selected = true;
        break;

      default:
        selected = false;
        break;
    }
    return selected || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Save the list's current scroll position
    saveListState();
    configChanging = false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Both callers set showingTrackInfo before showDialog, so this holds on a fresh show. After
      // recreation it holds only if the saved flag was true.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.title_text);
        if (titleText != null) {
          // An empty or null title falls back to the track_has_no_title string.
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
              : getString(com.gardario.Music70s.radio.R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_heading);
        View albumLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_heading);
        View yearLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_line);
        TextView descriptionText =
            (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the scroll position after the dialog has been laid out
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GET_TRACK_INFO) {
      // With no item to query, the progress dialog is removed and the interrupted toast is shown.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // Server metadata is fetched only when the link differs from lastBadHtml. Otherwise the
          // dialog opens at once with empty metadata.
          if (isDifferentFromLastBad(item.uri)) {
            trackInfoItem = item;
            TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackMetadata metadata) {
                // A failed query (null) marks this link, so the next request skips the query.
                if (metadata == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, metadata);
              }
            };
            // infoTask holds the running task so that cancelling the progress dialog or onDestroy
            // can stop it.
            ShoutcastInfoTask task = new ShoutcastInfoTask(metadataListener);
            infoTask = task;
            task.execute(new String[] {item.uri});
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        trackInfoItem = item;
        // Listener for non-stream info. It clears the pending fields at once, then on the
        // handler's thread replaces the progress dialog with dialog 2, using info's title, album,
        // artist and year. A null info falls back to the item title and blank fields.
        TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(final TrackInfo info) {
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GET_TRACK_INFO);
                  trackTitle = info != null && info.title != null && info.title.length() > 0
                      ? info.title : item.title;
                  trackAlbum = info != null ? info.album : "";
                  trackArtist = info != null ? info.artist : "";
                  trackYear = info != null ? info.year : "";
                  trackShoutcast = "";
                  trackDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
        };
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            String assetPath = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is prefixed with the playlist folder when that is non-empty. Example:
            // folder "music" and uri "a.mp3" give "music/a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GET_TRACK_INFO);
                  Toast.makeText(Radio77120.this, com.gardario.Music70s.radio.R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }
        // An item that is neither a live stream nor an asset is read by StreamInfoTask from its
        // uri.
        StreamInfoTask task = new StreamInfoTask(listener);
        infoTask = task;
        task.execute(new String[] {item.uri});
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(Radio77120.this, com.gardario.Music70s.radio.R.string.interrupted_getting_track_info,
                Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case FILE_SAVE_PERMISSION_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case FILE_SAVE_PERMISSION_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case FILE_SAVE_PERMISSION_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio77120_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, trackInfoItem);
    }
    outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackTitle);
    outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackArtist);
    outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackYear);
    outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
    outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service if it is not yet bound
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent startIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates the service if it is not running. The connection callback arrives
      // later on the main thread.
      bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
    }

    // Start listening for audio service messages if not yet active
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    // Start listening for set ringtone service messages if not yet active
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneFilter =
          new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }
    // Start listening for playlist manager messages if not yet active
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    refreshNowPlaying();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio77120_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }
    if (manifestTask != null) {
      manifestTask.cancel(true);
      manifestTask = null;
    }
    // unbindService throws IllegalArgumentException for a connection that is not bound, so the
    // flags limit the call to a live or requested bind.
    if (serviceBound || serviceStarting) {
      unbindService(playlistConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // onServiceConnected starts the blinker again if playback is still paused.
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
    if (timeCurrentView != null) {
      // progressUpdater may be queued on either view, depending on whether a seek bar existed, so
      // both are cleared.
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Release references to views
    trackTitleView = null;
    seekBar = null;

    hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int toolbarSwatch) {
    if (swatch != -1) {
      swatchColor = swatch;
      LinearLayout controlLayout = (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(swatchColor);
      }
    }
    applyThemeColor(toolbarSwatch);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    // audio_main must contain the music_controls stub and the recycler that onCreate looks up.
    setContentView(com.gardario.Music70s.radio.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Turns playlist manager broadcasts into screen state. LOADED and EXPANDED both adopt the
   * manager's current playlist with the stored modes, sync it to the service and redraw; LOADED
   * also saves it and refreshes the now playing views, while EXPANDED stops the animation.
   * NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced. The service gets the new list
        // only if it is bound and had no playlist or the same one.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist latestPlaylist = Radio77120_PlaylistManager.getCurrentPlaylist();
        if (latestPlaylist != null) {
          playlist = latestPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekBarEnabled();
          isTimeDisplayEnabled();
          refreshNowPlaying();
          if (audioService != null && isPlaybackActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
          isCachingEnabled();
        }
        return;
      }
      if ("com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        requestPlaylistExpand();
        return;
      }
      if ("com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist latestPlaylist = Radio77120_PlaylistManager.getCurrentPlaylist();
        if (latestPlaylist != null) {
          playlist = latestPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCachingEnabled();
        }
        hideRefreshItem();
        return;
      }
      if (!"com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.gardario.Music70s.radio.Radio77120.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusKey = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
        if (statusKey != null) {
          // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
          // screen, by stopping the refresh animation.
          PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCachingEnabled();
    }
  }

  /**
   * Reacts to the audio service's local broadcasts only while it plays this screen's list.
   * STATE_CHANGED updates title, buttons, blink and time and redraws the rows. POSITION_CHANGED
   * moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
   * message in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaybackActive()) {
        return;
      }
      if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
        intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant. valueOf rejects anything else with
        // an exception.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // On stop the title is blanked unless it already shows the no_track placeholder.
            if (statusText != null
                && !statusText.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            isSeekBarEnabled();
            isTimeDisplayEnabled();
            refreshNowPlaying();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        isTimeDisplayEnabled();
        int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track placeholder. A non-empty text arriving while
        // stopped is blanked unless the title already shows that placeholder.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(com.gardario.Music70s.radio.R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
          && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Brings the cache state of every playlist item in line with the files on disk and the player state.
   */
  final class CacheStateTask extends AsyncTask {
    /**
     * doInBackground reads the activity's playlist, services and file check through this
     * reference, so it must be set before execute.
     */
    Radio77120 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // storageAvailable comes from NetworkState.isWifi() and gates every local file check
        // below.
        boolean storageAvailable = NetworkState.isWifi();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // Without a shared playlist, isCurrent is tested against AudioItem.empty().
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem song = activity.playlist.getItem(i);
            if (song != null) {
              String link = song.uri;
              boolean isCurrent = song.isSameAs(currentItem);
              if (activity.audioCacheService.isRegistered(link)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(link);
                // A flagged entry loses its flag when the file is missing or storageAvailable is
                // false. An unflagged DOWNLOADED entry gains the flag when the file is present, or
                // else drops back to NONE.
                if (cacheItem.flagged) {
                  if (!(storageAvailable && activity.isLocalFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setFlagged(link, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isLocalFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setFlagged(link, true);
                  } else {
                    activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED entries are queued again only when downloads are allowed and the item is
                // downloadable and not a live stream. PLAYING or STREAMING marks on a row other
                // than the service's current one are reset to STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (song.isDownloadable() && !song.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(song.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(link, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current row gets STREAMING, PLAYING or PAUSED from the live player.
              // A stopped player leaves its mark unchanged.
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(link, newState);
                changed = true;
              }
            }
          }
        } else {
          // With no audio service, only the flag and DOWNLOADED checks run. Each registered row
          // that reaches the end of the branch sets changed.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem song = activity.playlist.getItem(i);
            if (song != null) {
              String link = song.uri;
              if (activity.audioCacheService.isRegistered(link)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(link);
                if (cacheItem.flagged) {
                  if (storageAvailable && activity.isLocalFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setFlagged(link, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isLocalFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setFlagged(link, true);
                  } else {
                    activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // onPostExecute uses this result to decide whether the rows need redrawing.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
