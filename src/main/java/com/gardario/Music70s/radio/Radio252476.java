/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending action intents to a bound AudioService. The playlist is either built directly from
 * resource arrays or loaded and expanded by the Radio252476_PlaylistManager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. Playback state, position and
 * now-playing text come back through AudioServiceReceiver, which updates the status line, time
 * text, seek bar and buttons only while the service is playing this activity's playlist. onStart
 * binds the service and registers the receivers, onStop undoes both and saves the playlist, and
 * onSaveInstanceState and onCreate carry track-info dialog and refresh-spinner state across
 * recreation. Context menu group ids select an action and item ids carry the playlist position, so
 * onCreateItemContextMenu and onContextItemSelected must agree on the numbers.
 */
package com.gardario.Music70s.radio;

import android.Manifest;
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

public class Radio252476 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Keys for saving/restoring preferences
   */
  private static final String listIndexKey = "listIndex";
  /**
   * These keys index the activity's private preferences; saveListState writes the first fully
   * visible row, the playlist's playback state name and its current index under them, and
   * restoreListScroll reads the row back.
   */
  private static final String playerStateKey = "playerState";
  private static final String currentTrackKey = "currentTrack";

  /**
   * Index used to look up the station name
   */
  int stationIndex = -1;
  private static boolean defaultFlag = true;

  /**
   * Static, so every instance of the activity shares one helper; isParentReachable asks it whether
   * the parent can be reached with the "material" tag.
   */
  private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

  /**
   * Toolbar colors
   */
  private int toolbarColor;
  /**
   * ARGB colors with alpha 0xdf over white; applyToolbarColors replaces both with theme or swatch
   * colors before tinting the controls.
   */
  private int toolbarTint = 0xdfffffff;
  private int toolbarTintDark = 0xdfffffff;
  /**
   * Last text put on the status line by setTrackTitle; it is saved in the instance bundle,
   * restored in onCreate and compared with the no_track string when a stop or new now-playing text
   * arrives.
   */
  private String statusText;

  /**
   * Music service helper
   */
  private AudioService audioService;
  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once
   * onServiceConnected runs; onStart binds only when both are false, and onStop unbinds when
   * either is true, then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Assigned only in cacheConnection.onServiceConnected; every cache action checks it for null
   * and, where it has a fallback, starts AudioCacheService with an intent instead.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * Broadcast receivers
   */
  private LocalBroadcastManager localBroadcast;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Cache sync
   */
  private CacheSyncTask cacheTask;

  /**
   * Which context menu options to offer
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  // Share is always allowed
  private boolean shareAllowed = true;
  private boolean shareOnActionBar = true;

  /**
   * Collect this data so we can save it between dialogs
   */
  private View trackInfoView;
  /**
   * True while the track info dialog (id 2) is meant to be up; its OK button and cancel clear it,
   * and while it is true onCreate asks for the playlist with a zero age limit.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; it is set before dialog 3 is shown and parcelled in
   * onSaveInstanceState, so onPrepareDialog can start the lookup again for the same item after
   * recreation.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * isNewBadHtml compares a stream URI with this value; a live stream whose URI equals it skips
   * the lookup and shows empty metadata. It is saved and restored under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;

  /**
   * Controls and data shared across classes
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private MenuItem refreshItem;
  private CacheRequest helper;
  /**
   * Whether the resource arrays describe an expandable playlist; it selects the load-and-expand
   * path in onCreate, the status check in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
   * is false.
   */
  private boolean needRefreshAction;
  /**
   * Set by showRefreshItem when the spinner is asked for before the menu item exists;
   * onCreateOptionsMenu then expands the item, and hideRefreshItem clears the flag.
   */
  private boolean refreshInProgress;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
   * cleared again in onPause.
   */
  private boolean configChanging;

  /**
   * Playlist to work with
   */
  private Playlist playlist;

  /**
   * Player type from the preferences
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * Interval timer for flashing the time indicator when paused
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted here by showTrackInfo and
   * onPrepareDialog run there and may touch dialogs and views.
   */
  private final Handler handler = new Handler();

  /**
   * Indicator to auto-play the first track in the playlist
   */
  private boolean autoPlayPending;

  /**
   * Display rotation when the activity was created
   */
  private int displayRotation = -1;

  /**
   * Backing variables for permission requests
   */
  private int permissionRequest = -1;
  /**
   * permissionRequest holds the pending action code (1 ringtone, 2 notification, 3 alarm) and
   * permissionMediaType holds the playlist position of the track, not a RingtoneManager type; -1
   * in both means nothing is pending, and every exit path of the permission flow resets them.
   */
  private int permissionMediaType = -1;

  /**
   * Track number to auto-play
   */
  private int autoPlayTrack = -1;

  /**
   * Toast message so we can avoid queing them up and it keeps new toasts from having to
   * wait until old ones are out of the queue.
   */
  private Toast toast = null;

  /**
   * Builds the analytics event name by lowercasing the activity type and appending "_event",
   * giving "radio_event".
   */
  private static String getEventName()
  {
    String eventName = "Radio".toLowerCase();
    StringBuilder sb = new StringBuilder(eventName);
    sb.append("_event");

    return sb.toString();
  }

  /**
   * Row taps arrive here; a negative position, such as RecyclerView.NO_POSITION (-1), is ignored,
   * otherwise the tapped row is made current and played through playTrack.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    // Google Analytics
    String name = getEventName();
    String title = getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row: each entry's group id names the action and its item id
   * is the row position, which onContextItemSelected decodes. Nothing is added for an invalid
   * index; the info entry needs a non-null item, and the ringtone entry also needs a device with
   * telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if ((ringtoneAllowed) && (hasTelephony()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Radio252476_activity_title); }

  @Override
  protected String getActivityTypeForAnalytics() { return "Radio"; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isDetailActivity() { return false; }

  /**
   * The parent activity class names come from a string array resource rather than from code.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * Request code 50 is the return from the system write-settings screen opened by
   * requestWriteSettingsPermission. If the permission is now held and a request is pending, the
   * ringtone flow continues with the storage permission step; if it is still denied, the pending
   * fields are cleared. Either way the result is passed on to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        // Check the result of the call
        if (canWriteSettings())
        {
          if ((permissionRequest != -1) && (permissionMediaType != -1))
            setRingtoneWithPermission(permissionRequest, permissionMediaType);
          else
            break;
        }
        else
        {
          permissionRequest = -1;
          permissionMediaType = -1;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() { super.onBackPressed(); }

  /**
   * Dispatches the control bar buttons by view id. Play, pause and stop send the matching action
   * intent to the bound service class, and do nothing until the service is bound; prev and next
   * step the service only when it is playing this playlist.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int childId = v.getId();
      if (childId == R.id.play)
      {
        if (audioService != null)
        {
          // The service is given this playlist before play so the TRACK_INDEX extra refers to rows
          // of the list on screen; with no playlist the index sent is 0.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
          startService(intent);

          // Google Analytics
          String name = getEventName();
          String title = getActivityTitleForAnalytics();
        }
      }
      else if (childId == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (childId == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (childId == R.id.prev)
      {
        // When the service is playing another list or none, only the displayed playlist's
        // selection moves and the rows are redrawn; no playback starts. isCurrentPlaylist also
        // guarantees audioService is non-null here.
        if (isCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (childId == R.id.next)
      {
        if (isCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (childId == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between the
        // two, with a toast naming the new state.
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (childId == R.id.indicator_repeat)
      {
        // Toggle through options
        Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle starts
        // from OFF, so the first tap selects ONE_TRACK.
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the playlist position, and the group id selects the action.
    // onCreateItemContextMenu in this class adds 6 (info), 1 (ringtone), 2 (notification), 3
    // (alarm) and 4 (share).
    final int position = item.getItemId(); // -1 is the group header
    if (position == -1)
      return super.onContextItemSelected(item);

    // Group 6 needs no service intent, so it returns early; every other group goes through the
    // switch below.
    final int group = item.getGroupId();
    final boolean emptyPlaylist = (playlist == null);
    // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then starts the
    // lookup task for pendingTrackItem.
    if (group == 6)
    {
      if (emptyPlaylist)
        return true;

      AudioItem audioItem = playlist.getItem(position);
      boolean canShowInfo = (audioItem != null);
      if (canShowInfo)
      {
        // Save this, in case the screen orientation
        // changes before the info is loaded
        pendingTrackItem = audioItem;
        showDialog(3);
      }

      return true;
    }
    else
    {
      // Service request built by some of the options below
      Intent intent = null;
      switch (group)
      {
        // Both groups play the selected row.
        case 14:
        case 15:
        {
          playTrack(position);

          // Google Analytics
          String name = getEventName();
          String title = getActivityTitleForAnalytics();
          break;
        }
        // Pause is sent only when the row is the service's current track of this same playlist;
        // for any other row nothing happens. Auto-play is turned off first.
        case 16:
        {
          if (emptyPlaylist)
            break;

          boolean isCurrentTrack = ((audioService != null) && (playlist.isSameAs(audioService.getPlaylist())))
            && playlist.isCurrentIndex(position);
          if (isCurrentTrack)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          }
          break;
        }
        case 17:
        {
          if (emptyPlaylist)
            break;

          boolean isCurrentTrack = ((audioService != null) && (playlist.isSameAs(audioService.getPlaylist())))
            && playlist.isCurrentIndex(position);
          if (isCurrentTrack)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          }
          break;
        }
        // For the playing row, playback stops and its cached progress is reset to 0; for any other
        // row only the progress reset is done, and only when the cache service is bound. Rows are
        // redrawn when either happened.
        case 18:
        {
          if ((audioService == null) || emptyPlaylist)
            break;

          boolean changed = false;
          boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()))
            && playlist.isCurrentIndex(position);
          if (isCurrentTrack)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (cacheService != null)
              cacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          break;
        }
        // Queues a download unless the item is missing, not downloadable or a live stream. Without
        // a bound cache service, a DOWNLOAD intent with AUTOPLAY false is started instead.
        case 12:
        {
          if (emptyPlaylist)
            break;

          AudioItem itemToCache = playlist.getItem(position);
          if ((itemToCache == null) || (!itemToCache.isDownloadable()))
            break;

          // Don't bother to try caching live streams
          if (itemToCache.type.isLiveStream())
            break;

          if (cacheService != null)
            cacheService.queueDownload(itemToCache.uri);
          else
          {
            intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", itemToCache.uri);
            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
          }
          break;
        }
        // Cancelling works only through a bound cache service; there is no intent fallback here.
        case 13:
        {
          if (emptyPlaylist)
            break;

          if (cacheService != null)
          {
            AudioItem itemToCache = playlist.getItem(position);
            if (itemToCache != null)
              cacheService.cancelDownload(itemToCache.uri);
          }
          break;
        }
        // Downloads the track and plays it when the download finishes. The PLAY intent carries the
        // row, player type, playlist id, manager prefix, title and a nested pending intent that
        // reloads the playlist file, so the service can rebuild the list without this activity.
        case 11:
        {
          if (emptyPlaylist)
            break;

          AudioItem itemToCache = playlist.getItem(position);
          if ((itemToCache == null) || (!itemToCache.isDownloadable()))
            break;

          // Don't bother to try caching live streams
          if (itemToCache.type.isLiveStream())
            break;

          // Assemble an intent to play the track after its
          // dowload completes
          int requestCode = RequestCodes.next();
          Playlist listToPlay = playlist;
          String title = itemToCache.title;
          Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
          if (listToPlay != null)
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", listToPlay.id);
          playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio252476_PlaylistManager.getPackagePrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
          Intent loadIntent = Radio252476_PlaylistManager.createLoadIntent(this, "Radio252476_playlist.json");
          // Each PendingIntent.getService call takes a fresh code from RequestCodes.next(); with
          // flags 0, a pending intent that matches an existing one in everything but its extras
          // would reuse the old one and its old extras.
          playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent != null)
          {
            if (cacheService != null)
              cacheService.download(itemToCache.uri, false, true, pendingIntent);
            else
            {
              Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", itemToCache.uri);
              cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }

            // Google Analytics
            String eventName = getEventName();
            String eventTitle = getActivityTitleForAnalytics();
          }
          else
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          break;
        }
        // Groups 1, 2 and 3 share this flow: if system settings may be written, go on to the
        // storage permission step; otherwise ask for write-settings access first, storing the
        // action and the row.
        case 3:
        {
          if (alarmAllowed)
          {
            if (canWriteSettings())
              setRingtoneWithPermission(3, position);
            else
              requestWriteSettingsPermission(3, position);
          }
          break;
        }
        // Deletes the cached copy of the row's file, directly through the bound service or with a
        // DELETE intent when none is bound.
        case 19:
        {
          if (emptyPlaylist)
            break;

          AudioItem itemToDelete = playlist.getItem(position);
          if (itemToDelete != null)
          {
            if (cacheService != null)
              cacheService.deleteCached(itemToDelete.uri);
            else
            {
              intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", itemToDelete.uri);
            }
          }
          break;
        }
        case 2:
        {
          if (notificationAllowed)
          {
            if (canWriteSettings())
              setRingtoneWithPermission(2, position);
            else
              requestWriteSettingsPermission(2, position);
          }
          break;
        }
        case 1:
        {
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
              setRingtoneWithPermission(1, position);
            else
              requestWriteSettingsPermission(1, position);
          }
          break;
        }
        // Shares a description of the row; when describeItem returns an empty string, a "listening
        // to" line with the station name is used. A missing item or playlist gives a toast and
        // nothing is shared.
        case 4:
        {
          if (shareAllowed)
          {
            String shareText;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                shareText = describeItem(audioItem);
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
              }
              else
              {
                shareText = null;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              shareText = null;
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // Share the text
            if (shareText != null)
            {
              Intent sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

              // Start the Activity
              startActivity(sendIntent);
            }
          }
          break;
        }
        // Groups this switch does not know, including ids from other menus, go to the superclass.
        default:
          return super.onContextItemSelected(item);
      }

      if (intent != null)
        startService(intent);
    }

    return true;
  }

  /**
   * The order below matters: the control stub is inflated before the buttons are looked up,
   * recyclerView is set up before any playlist is shown, and saved state is restored before the
   * playlist path is chosen from it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Register local broadcast receivers
    localBroadcast = LocalBroadcastManager.getInstance(this);

    // Set activity title
    setToolbarTitle(R.string.Radio252476_activity_title);

    // Play buttons, music indicator
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of View.NO_ID lets the inflated view keep the id it has in its layout.
      stub.setInflatedId(View.NO_ID);
      // The inflated controls replace the stub; if inflation yields no view, the stub is hidden so
      // it takes no space.
      View view = stub.inflate();
      if (view == null)
        stub.setVisibility(View.GONE);
    }

    // Play controls
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // Get a reference to the recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Performance
    recyclerView.setHasFixedSize(true);

    // Assign a layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIndex == -1)
      stationIndex = StationNames.getDefaultIndex(this);

    // On app restore, re-show any dialog we were showing before.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text goes back on the track title view straight away.
      if (statusText != null)
        setTrackTitle(statusText);

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Check what we're supposed to be doing from the incoming intent
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      // The AutoPlayTrack extra is honoured only on a fresh start; on recreation it becomes -1 so
      // a rotation does not restart a track.
      autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of the first track is armed only on a fresh start that did not come from the
    // notification; refreshPlaylistView or onServiceConnected, whichever first has both a playlist
    // and the service, uses it and clears it.
    autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

    // Create or load the playlist
    if (!Radio252476_PlaylistManager.isLoading(this))
    {
      // Create a basic playlist to get us started
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio252476_track_types, R.array.Radio252476_track_files);

      // If this playlist can be expanded, do it asynchronously; otherwise, display the initial
      // playlist immediately
      if (playlistExpandable)
      {
        // After we load the asset file playlist, make sure we expand it
        needRefreshAction = true;

        // Use the loader service to expand our playlist from the master list
        long maxAgeMilliseconds = (showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
        loadPlaylist(maxAgeMilliseconds);
      }
      else
      {
        // A list that cannot be expanded is built at once from the four resource arrays, with the
        // stored shuffle mode and repeat OFF, and shown without waiting for a service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252476/radio_playlist_70";
        expander = expander.addTracks(this, R.array.Radio252476_track_files, R.array.Radio252476_track_titles,
          R.array.Radio252476_track_descriptions, R.array.Radio252476_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        // Update the adapter
        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start the expandable flags are computed here; on recreation they were already
      // restored from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio252476_track_types, R.array.Radio252476_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Update saved playlist with new items
      if (Radio252476_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }

    // Control the stream volume, not the ringtone volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ad to the layout
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Keep track of which way we're looking
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // The display may be null, in which case displayRotation keeps -1.
    Display display = wm.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Create the track info and progress dialogs
   *
   * @param id The dialog number
   * @return Return this dialog's Dialog object
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is the track info sheet; its inflated view is kept in trackInfoView so
    // onPrepareDialog can fill it each time it is shown. Dialog 3 is an indeterminate progress
    // dialog shown while the lookup runs.
    Dialog dialog;
    switch (id)
    {
      case 2:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          });
        dialog = builder.create();
        break;
      }
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the lookup task, forgets the item and removes
        // dialog 3, so the next showDialog(3) builds and prepares a fresh one; nothing happens if
        // no task is running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancel the async task
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });

        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * share is pinned to the action bar with its icon when shareOnActionBar is set, and removed
   * otherwise. refresh stays only when needRefreshAction is set, and a spinner requested earlier
   * is applied now that refreshItem exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Hook up the actions
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareOnActionBar)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
        showRefreshItem();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Ad to the layout
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The lookup task is cancelled so its callbacks do not reach a destroyed activity; the service
   * reference is dropped, while unbinding was already done in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Items with handled left false are passed to the superclass; the repeat items count as handled
   * only when there is a playlist to change, and the shuffle items set the mode and then also go
   * to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
          handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // The scroll position is saved before expansion so refreshPlaylistView can scroll back to it
      // when the new list arrives.
      case R.id.refresh:
      {
        // Download the playlist
        saveListState();
        expandPlaylist();

        // Google Analytics
        String name = getEventName();
        String title = getActivityTitleForAnalytics();

        handled = true;
        break;
      }
      // The share text comes from the service's now-playing text, skipping the no_track
      // placeholder, with the item URI added after a space for remote items. Without a service
      // track, describeItem of the displayed current item is used; an empty result falls back to
      // the station name.
      case R.id.share:
      {
        // Get a currently-playing description
        String shareText = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0)
          {
            if (!title.equals(getString(R.string.no_track)))
              shareText = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null)
          {
            if (audioItem.isRemote())
            {
              String url = audioItem.uri;
              if (shareText.length() > 0)
                shareText += " ";
              shareText += url;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          // Get the metadata for this item
          AudioItem audioItem = playlist.getCurrentItem();
          shareText = describeItem(audioItem);
        }

        // App name if no description
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

        // Share the text
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // Start the Activity
        startActivity(sendIntent);

        handled = true;
        break;
      }
      // This item only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        handled = false;
    }

    if (!handled)
      return super.onOptionsItemSelected(item);

    return true;
  }

  /**
   * The list scroll and playback index are saved on every pause so a later start can restore them.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    // Save the list contents
    saveListState();

    // If we get killed now, this will no longer be true
    configChanging = false;
  }

  /**
   * For dialog 2, each section (artist, album, year, SHOUTcast summary, description) shows its
   * heading, divider line and text only when its field is non-empty, and hides all three
   * otherwise. For dialog 3, it starts the background lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
      {
        // If we didn't save the view, get outta here
        if (!showingTrackInfo || trackInfoView == null)
          return;

        // Title, artist, album, year, SHOUTcast summary, description
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // A null or empty title shows the track_has_no_title string instead.
          String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
            ? trackInfoTitle : getString(R.string.track_has_no_title));
          textView.setText(title);
        }

        View view = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (view != null)
            view.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the view has been laid out, restoring
              // trackInfoScrollY as saved in onSaveInstanceState, or 0 for a new sheet.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (view != null)
            view.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
      break;
      case 3:
      {
        AudioItem audioItem = pendingTrackItem;
        if (audioItem != null)
        {
          // Get the metadata for this item
          if (audioItem.type.isLiveStream())
          {
            // We've tried and failed; give up
            if (!isNewBadHtml(audioItem.uri))
            {
              showTrackInfo(audioItem, TrackMetadata.empty());
              return;
            }

            pendingTrackItem = audioItem;
            TrackLoadCallback callback = new TrackLoadCallback(this, audioItem);
            // Live streams use TrackLoadCallback and ShoutcastInfoTask, while other non-asset tracks
            // use StreamInfoTask. Each task is kept in trackInfoTask so cancel and onDestroy can
            // stop it.
            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{ audioItem.uri });
          }
          else
          {
            pendingTrackItem = audioItem;
            InfoLoadedCallback callback = new InfoLoadedCallback(this, audioItem);
            // Bundled assets are read through an AssetFileDescriptor, and any other non-stream
            // item is fetched by URI with StreamInfoTask.
            if (audioItem.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try
              {
                // Open the asset, inside the playlist's folder if it has one
                String filename = audioItem.uri;
                String folder = ((playlist != null) ? playlist.folder : null);
                // With folder "music" and URI "a.mp3" the asset opened is "music/a.mp3"; a null or
                // empty folder opens "a.mp3" as given.
                String newFilename = ((folder != null) && !"".equals(folder) ? folder + "/" + filename : filename);
                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(newFilename) });
              }
              catch (IOException e)
              {
                // When the asset cannot be opened, the task state is cleared and EmptyInfoRunnable
                // is posted to the handler instead of leaving the progress dialog up.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null)
                  handler.post(new EmptyInfoRunnable(this, audioItem));
              }
            }
            else
            {
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              trackInfoTask = streamTask;
              streamTask.execute(new String[]{audioItem.uri});
            }
          }
        }
        else
        {
          // Without a pending item there is nothing to look up, so TrackInfoErrorRunnable is
          // posted to the handler.
          if (handler != null)
            handler.post(new TrackInfoErrorRunnable(this));
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) { return super.onPrepareOptionsMenu(menu); }

  /**
   * Request codes 1, 2 and 3 are the ringtone, notification and alarm actions passed to
   * requestPermissions by setRingtoneWithPermission; permissionMediaType holds the row. The
   * pending fields are cleared after every result, including denied ones and codes passed on to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneAs(permissionMediaType, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneAs(permissionMediaType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneAs(permissionMediaType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequest = -1;
    permissionMediaType = -1;
  }

  /**
   * When the playlist is expandable, the manager's saved status decides the next step: EXPANDED
   * starts a new expansion, SAVED reloads the file with a one-day age limit, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      // Do we need to refresh the files?
      AdManager.refresh();
      PlaylistStatus status = Radio252476_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * The framework calls this only when the activity is recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // If we get killed now, this will still be true
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read back in onCreate under the same name; the scroll offset is read
   * from the live dialog view, and only while the sheet is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // If we're getting track info, make sure it gets restarted when we're recreated
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    // Save the last bad html
    outState.putString("LastBad7Html", lastBadHtml);

    // Whether the track info dialog is showing
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Save contents of track info dialog views, if any
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Restart the progress if we were doing a refresh when we were destroyed
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Last status line text
    outState.putString("StatusText", statusText);
  }

  /**
   * Player type is reread each start. The service is bound once with a START intent, and the three
   * receivers are registered through LocalBroadcastManager, so they see only broadcasts from
   * inside this app; onStop undoes each. updatePlaybackUi does nothing while audioService is null.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // Check the user's player type preference
    streamMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Register activity with events in the service
    if (audioServiceReceiver == null)
    {
      IntentFilter stateChangedFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
      stateChangedFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateChangedFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
      stateChangedFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
      stateChangedFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
      stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcast.registerReceiver(audioServiceReceiver, stateChangedFilter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }

    if (playlistReceiver == null)
    {
      // This filter collects the playlist manager's five result actions for
      // PlaylistManagerReceiver.
      IntentFilter ringtoneFilter = new IntentFilter("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_LOADED");
      ringtoneFilter.addAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      ringtoneFilter.addAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_SAVED");
      ringtoneFilter.addAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      ringtoneFilter.addAction("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcast.registerReceiver(playlistReceiver, ringtoneFilter);
    }

    // Set the correct initial Play/Pause button
    updatePlaybackUi();
  }

  /**
   * Stopping saves an expandable playlist unless a save is already running, cancels the cache sync
   * task, unbinds the service, unregisters the receivers and stops the blinker with the time left
   * visible.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Save the playlist if it isn't saved yet
    if (playlistExpandable && !Radio252476_PlaylistManager.isSaving(this))
      savePlaylist();

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The service is unbound when bound, and a bind that is still pending is undone as well.
    if (serviceBound || serviceBinding)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // onServiceConnected starts the blinker again if playback is still paused.
    if (blinkTimer != null)
    {
      blinkTimer.stop();
      if (timeCurrentView != null)
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    // progressUpdater may be posted on either view, so its callbacks are removed from both.
    if (timeCurrentView != null)
      timeCurrentView.removeCallbacks(progressUpdater);
    if (seekBar != null)
      seekBar.removeCallbacks(progressUpdater);

    // Dropping the cached views makes later calls look them up again; with trackTitleView null,
    // updatePlaybackUi also refreshes the title from the service.
    trackTitleView = null;
    seekBar = null;

    // Turn off the refresh menu, if any
    hideRefreshItem();
  }

  /**
   * A background color of -1 means no swatch color was given, so the control bar keeps its color
   * and only the text tint is applied.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }

    applyToolbarColors(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  /**
   * Whether the audio service is working with the playlist shown here
   */
  private boolean isCurrentPlaylist()
  {
    // The service is playing this activity's list only when both exist and isSameAs matches; many
    // UI updates are gated on this.
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Remove a spinner from the refresh button menu item
   */
  private void hideRefreshItem()
  {
    // Collapses the spinner if the menu item exists and clears any spinner still waiting for
    // onCreateOptionsMenu.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

    refreshInProgress = false;
  }

  /**
   * Update the Play/Pause/Stop buttons when stopping,
   * entering progress, return after audio has ended
   */
  private void updatePlaybackUi()
  {
    // Runs only when the service holds this playlist. The title is refreshed from the service only
    // if trackTitleView is null, the time comes from the service position (-1 shows "0:00"), and
    // while playing, progressUpdater is posted to run after 1000 ms.
    if (audioService != null && isCurrentPlaylist())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
        {
          statusText = audioService.getNowPlayingText();
          setTrackTitle(statusText);
        }

        // Repopulate labels since an audio item is selected
        int position = audioService.getPosition();
        String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
        setTimeText(timeString);

        if ((audioService.isPlaying()) && (timeCurrentView != null))
          timeCurrentView.postDelayed(progressUpdater, 1000);
      }
      else
        setTimeText("0:00");

      updatePlayButtons(audioService.isPlaying());
    }
  }

  // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
  void clearTrackInfo() { }
  void refreshTrackInfoViews() { }
  void prepareTrackInfoDialog() { }

  /**
   * Show the track info dialog
   *
   * @param item The stream's current audio item
   * @param metadata Any downloaded metadata for the stream
   */
  void showTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    // Task state is cleared at once; the rest runs on the handler's thread, where the progress
    // dialog is removed, the fields are filled and dialog 2 is shown. metadata is compared by
    // identity with TrackMetadata.empty(), so only real metadata gives the SHOUTcast block.
    trackInfoTask = null;
    pendingTrackItem = null;

    // Set info on the dialog
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          if ((metadata != null) && (metadata != TrackMetadata.empty()))
          {
            String newLine = System.getProperty("line.separator");
            // With item title "Station" and song title "Song", the title becomes "Station", two
            // line separators, then "Song"; an empty song title leaves "Station".
            trackInfoTitle = (metadata.getSongTitle().length() > 0
              ? item.title + newLine + newLine + metadata.getSongTitle() : item.title);
            // The SHOUTcast block is five lines: online or offline from status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(metadata.status != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += newLine
              + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += newLine
              + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += newLine
              + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += newLine
              + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          // Always show the description, if any
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Returns true only for a non-null value different from lastBadHtml; null counts as already
   * seen.
   */
  private boolean isNewBadHtml(String html)
  {
    if (html != null && !html.equals(lastBadHtml))
      return true;

    return false;
  }

  /**
   * Whether the cache service has the given cache file on disk
   */
  private boolean isCachedFilePresent(String cacheFileName)
  {
    // True only with a bound cache service, a non-empty file name and a file at the path the
    // service gives for that name.
    return (cacheService != null) && (cacheFileName != null) && (cacheFileName.length() > 0)
      && (new File(cacheService.getFilePath(cacheFileName)).exists());
  }

  /**
   * Return the current activity preferences
   */
  private SharedPreferences getAudioPreferences()
  {
    // All shuffle and repeat preferences of this activity live in this private preferences file.
    return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Return the current playlist mode preference
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    // A stored name is turned back into the enum, and Enum.valueOf throws IllegalArgumentException
    // for a name that is not a constant. With nothing stored, the displayed playlist's mode is
    // used, then the service's, then SEQUENTIAL.
    String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Return the repeat mode to use for new playlists
   */
  private static Playlist.RepeatMode getRepeatMode()
  {
    // Fixed OFF; PlaylistManagerReceiver applies it to every playlist it receives.
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Set matching playlist mode for the service and preferences
   *
   * @param mode Shuffle on/off
   * @param message Optional message to show
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    // Set the playlist we're displaying
    if (playlist != null)
      playlist.shuffleMode = mode;

    // Set the playlist being play, paused, or stopped
    Playlist currentList = (audioService != null ? audioService.getPlaylist() : null);
    // The service's list may be the same object as the displayed one after onServiceConnected;
    // setting both keeps them in step either way.
    if (currentList != null)
      currentList.shuffleMode = mode;

    // Save the new state to the corresponding preference
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Set matching repeat mode for the service and preferences
   *
   * @param mode Repeat shuffled playlist, one song, or off
   * @param message Optional message to show
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // Set the playlist being player, paused, or stopped
    if (audioService != null)
      audioService.setRepeatMode(mode);

    // Set the playlist we're displaying
    if (playlist != null)
      playlist.repeatMode = mode;

    // Save the new state to the corresponding preference
    SharedPreferences preferences = getAudioPreferences();
    // commit writes synchronously, so the new mode is stored before the toast appears.
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; a missing manager counts
   * as a phone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * See if a SD card is present
   */
  private static boolean hasExternalStorage()
  {
    // Ringtone files need mounted external storage; any other state, such as removed or read-only,
    // returns false.
    String status = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(status));
  }

  /**
   * See if the app can set system settings.
   *
   * On Lollipop and earlier always returns true.
   */
  private boolean canWriteSettings()
  {
    // Before API 23 apps get write-settings access at install time, so this returns true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  /**
   * Ask the user to let the app write the system settings
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    // Stores the action and row, then asks for confirmation; OK opens the system write-settings
    // page for this package, whose result comes back to onActivityResult with code 50. Cancel, any
    // other button or dismissing the dialog clears the pending fields.
    permissionRequest = requestCode;
    permissionMediaType = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case Dialog.BUTTON_POSITIVE:
            // Build URI from package ID
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
            startActivityForResult(intent, 50);
            break;
            case Dialog.BUTTON_NEGATIVE:
            {
              permissionRequest = -1;
              permissionMediaType = -1;
              break;
            }
            default:
            {
              permissionRequest = -1;
              permissionMediaType = -1;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          permissionRequest = -1;
          permissionMediaType = -1;
        }
      });
  }

  /**
   * Set the ringtone once the app may write to external storage,
   * asking for that permission first if needed
   *
   * @param requestCode should be one of: {1,2,3}
   * @param position position of the track in the playlist
   */
  private void setRingtoneWithPermission(int requestCode, final int position)
  {
    // Second permission step: storage write access. If it is missing and the platform asks for a
    // rationale, a confirmation comes first; the request uses the action code, so its result
    // reaches onRequestPermissionsResult as 1, 2 or 3. If already granted, the action maps to a
    // RingtoneManager type and setRingtoneAs runs at once.
    permissionRequest = requestCode;
    permissionMediaType = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale
        (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case Dialog.BUTTON_POSITIVE:
              {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(Radio252476.this,
                  new String[]{permission}, permissionRequest);
                break;
              }
              case Dialog.BUTTON_NEGATIVE:
              {
                permissionRequest = -1;
                permissionMediaType = -1;
                break;
              }
              default:
              {
                permissionRequest = -1;
                permissionMediaType = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequest = -1;
            permissionMediaType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
        case 1:
          setRingtoneAs(permissionMediaType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneAs(permissionMediaType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneAs(permissionMediaType, RingtoneManager.TYPE_ALARM);
          break;
      }

      permissionRequest = -1;
      permissionMediaType = -1;
    }
  }

  /**
   * Ask the ringtone service to use the selected track as a ringtone,
   * notification sound or alarm sound
   */
  private void setRingtoneAs(int position, int mediaType)
  {
    // Checks run in order and each failure shows a toast and stops: mounted storage, a playlist, a
    // valid item, not a live stream, and telephony for the ringtone type. SetRingtoneService then
    // gets the item, the playlist folder and the type; its result broadcasts reach
    // SetRingtoneReceiver.
    if (hasExternalStorage())
    {
      AudioItem audioItem = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(position))
          audioItem = playlist.getItem(position);
        if (audioItem == null)
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }

        if (audioItem.type.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(mediaType)),
            Toast.LENGTH_LONG).show();
          return;
        }

        if (!hasTelephony() && (mediaType == RingtoneManager.TYPE_RINGTONE))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // Pass on the folder and selected item
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);

        String audioFolder = playlist.folder;
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", mediaType);

        // Send the intent
        startService(intent);
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Update the button to match the current state
   *
   * @param playing Whether there's a track playing or not
   */
  private void updatePlayButtons(boolean playing)
  {
    // The pause button shows and play hides only while a track is playing from this playlist; in
    // every other case play shows and pause hides.
    boolean paused = (playing) && (isCurrentPlaylist());
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (paused)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (paused)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Reload the list contents and start any pending auto-play
   */
  private void refreshPlaylistView()
  {
    // Installs an adapter on first use or hands the current playlist to the existing one, restores
    // the saved scroll, and then tries a pending auto-play.
    if (recyclerView == null)
      return;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null)
    {
      PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_radio252476);
      recyclerView.setAdapter(playlistAdapter);
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }

    // Readjust after scrolling the list
    restoreListScroll();

    // And now start the playback, as needed
    if (playlist != null && audioService != null)
    {
      boolean streamIsCurrent = false;
      // An explicit autoPlayTrack wins over autoPlayPending. Auto-play starts only when the
      // service is stopped, or paused on another playlist, so a track paused in this list is not
      // restarted.
      if (autoPlayTrack >= 0)
      {
        Playlist serviceList = audioService.getPlaylist();
        streamIsCurrent = (playlist.isSameAs(serviceList));
        boolean canAutoPlay = (audioService.isStopped()
          || (audioService.isPaused() && !streamIsCurrent));

        if (canAutoPlay)
          playTrack(autoPlayTrack);

        // Only do this when the service is ready
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        Playlist serviceList = audioService.getPlaylist();
        streamIsCurrent = (playlist.isSameAs(serviceList));
        boolean canAutoPlay = (audioService.isStopped()
          || (audioService.isPaused() && !streamIsCurrent));

        if (canAutoPlay)
          playTrack(0);
      }
      else
        return;

      // Turn off indicator so we won't re-enter here
      autoPlayPending = false;
    }
  }

  /**
   * Reset the list to its saved state
   */
  private void restoreListScroll()
  {
    // The row saved by saveListState is scrolled to, or row 0 when none was saved.
    SharedPreferences listConfig = getPreferences(Context.MODE_PRIVATE);
    if (listConfig != null)
    {
      int listIndex = listConfig.getInt(listIndexKey, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Save the list contents to preferences
   */
  private void saveListState()
  {
    // Backup the list index so if you switch away, listen, then come back, you're still good to go
    if (layoutManager != null)
    {
      // RecyclerView.NO_POSITION (-1) is returned when no row is fully visible, for example in an
      // empty list, and is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences listConfig = getPreferences(Context.MODE_PRIVATE);
      if (listConfig != null)
      {
        SharedPreferences.Editor listEditor = listConfig.edit();
        if (listEditor != null)
        {
          listEditor.putInt(listIndexKey, listIndex);
          if (playlist != null)
          {
            listEditor.putString(playerStateKey, playlist.playbackState.name());
            listEditor.putInt(currentTrackKey, playlist.getCurrentIndex());
          }
          listEditor.commit();
        }
      }
    }
  }

  /**
   * Start playing a track of the playlist
   */
  private void playTrack(int position)
  {
    // recyclerView must already be set, as it is after onCreate. The row is made current even when
    // no service is bound yet; playback starts only with a bound service and a non-null adapter
    // item.
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (playlistAdapter != null ? playlistAdapter.getItem(position) : null);

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing trackTitleView makes updatePlaybackUi load the new now-playing text from the
      // service.
      trackTitleView = null;
      // When the service is not bound yet, it is bound with the same intent and the UI update
      // waits for onServiceConnected.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  /**
   * Connection to the audio playback service
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    // The binder gives the service object; the UI is updated, and the blinker restarts if this
    // playlist is paused. If the service already holds this playlist, its copy replaces the local
    // one so both sides change the same object; if it holds none or an empty one, it receives this
    // playlist.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();

      // If the service is paused, restart the blinker
      if (audioService != null && isCurrentPlaylist()
        && audioService.getState() == AudioService.PlaybackState.Paused)
        startTimeBlink();

      if ((playlist != null) && (audioService != null))
      {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0)
        {
          if (playlist.isSameAs(serviceList))
          {
            // From now on, all updates to the playlist will be applied to
            // the audio service's copy
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(serviceList);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Same auto-play rule as refreshPlaylistView; both flags are cleared here, so the other
        // path will not play a second time.
        if (autoPlayTrack >= 0)
        {
          boolean streamIsCurrent = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !streamIsCurrent))
            playTrack(autoPlayTrack);

          // Only do this when the service is ready
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }

        if (autoPlayPending)
        {
          boolean streamIsCurrent = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !streamIsCurrent))
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  /**
   * Connection to the audio cache service
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Once connected, the cache service is told which cache data file is current and is queued to
    // merge in this activity's own cache file.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.queueMerge("Radio252476_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // helper is dropped along with the connection.
      cacheBound = false;
      helper = null;
    }
  };

  /**
   * Build a string representation of this item
   *
   * @param audioItem A new item to represent
   *
   * @return a string representation of this metadata
   */
  private String describeItem(AudioItem audioItem)
  {
    // With title "Song", album "LP", artist "Band" and year "1975" this gives "Song (LP, Band,
    // 1975)"; with only the artist, "Song (Band)"; with none of the three, "Song". Remote items
    // get a space and their URI appended, and the result is wrapped in the listening_to string.
    String description = "";
    if (audioItem !=  null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        boolean gotMetaTag = (hasAlbum || hasArtist || hasYear);
        if (gotMetaTag)
        {
          title += " (";
          if (hasAlbum)
          {
            title += album;
            if (hasArtist)
            {
              title += ", ";
              title += artist;
            }
            if (hasYear)
            {
              title += ", ";
              title += year;
            }
          }
          else if (hasArtist)
          {
            title += artist;
            if (hasYear)
            {
              title += ", ";
              title += year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }

          title += ")";
        }

        description = title;
        if (audioItem.isRemote())
        {
          if (description.length() > 0)
            description += " ";
          description += audioItem.uri;
        }
      }
      else
      {
        // Without a title the file name is used. An empty description is returned unwrapped.
        String filename = audioItem.uri;
        if ((filename != null) && (filename.length() > 0))
        {
          description = audioItem.uri;
        }
      }
    }

    return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
  }

  /**
   * A textColor of -1 means the toolbar theme's primary color is used; if the theme attribute
   * resolves to 0, toolbarTint keeps its earlier value. The dark tint comes from the theme's
   * accent color, with toolbarTint passed as the second argument.
   */
  private void applyToolbarColors(int textColor)
  {
    // Take the color from the toolbar theme, if none was given
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        toolbarTint = textColor;
      }
    }
    else
      toolbarTint = textColor;

    // Determine the darker toolbar color
    toolbarTintDark = toolbarTint;
    int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      toolbarTintDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);

    // Tint the titles, the timer and the buttons
    ImageView view = (ImageView) findViewById(R.id.play);
    // The play, pause and stop icons are tinted with SRC_IN, so only their shapes show the tint
    // color.
    if (view != null)
      view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

    view = (ImageView) findViewById(R.id.pause);
    if (view != null)
      view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(toolbarTint);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(toolbarTint);

    view = (ImageView) findViewById(R.id.stop);
    if (view != null)
      view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
  }

  /**
   * One Toast is reused and its text replaced, so quick toggles update the visible message instead
   * of queueing one toast after another.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The same click listener gets both buttons and tells them apart by the which argument; back or
   * an outside touch goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmClickListener,
                                  DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, confirmClickListener)
      .setNegativeButton(android.R.string.cancel, confirmClickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Get the label for a ringtone type
   * @param mediaType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
   * @return The appropriate label as a string
   */
  private String getTypeLabel(int mediaType)
  {
    // Choose the correct description
    final int resourceId;
    // Callers pass only the three RingtoneManager types; any other value throws
    // IllegalArgumentException.
    switch (mediaType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + mediaType);
    }
    return getString(resourceId);
  }

  /**
   * Before the options menu exists, refreshItem is null, so the request is stored in
   * refreshInProgress for onCreateOptionsMenu to apply.
   */
  private void showRefreshItem()
  {
    // Show the spinner
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshInProgress = false;
    }
    else
      refreshInProgress = true;
  }

  /**
   * The playlist object reaches the manager through its static setCurrentPlaylist slot, not
   * through intent extras; only the file name travels in the intent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.SAVE", null, this, Radio252476_PlaylistManager.class);
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252476_playlist.json");
    Radio252476_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Update the UI when the current audio item changes
   *
   * @param trackTitle The status line text
   */
  private void setTrackTitle(String trackTitle)
  {
    // statusText is stored even when the view is missing, so it is still saved and restored with
    // the instance state.
    statusText = trackTitle;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(trackTitle);
  }

  /**
   * Update the elapsed time text
   *
   * @param timeText A formatted time
   */
  private void setTimeText(String timeText)
  {
    // The view is looked up once and cached.
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(timeText);
  }

  /**
   * Reset the seek bar and the elapsed time
   */
  private void resetProgress()
  {
    // Puts the seek bar and the time text back to zero, as used when playback stops.
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setTimeText("0:00");
  }

  /**
   * Start flashing the time indicator
   */
  private void startTimeBlink()
  {
    // Started when this playlist is paused, both here in the receiver and after reconnecting or
    // reloading.
    if (blinkTimer != null)
      blinkTimer.start();
  }

  /**
   * Stop flashing the time indicator and leave it visible
   */
  private void stopTimeBlink()
  {
    // The time text is left visible after stopping, whichever phase the blink was in.
    if (blinkTimer != null && timeCurrentView != null)
    {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Interval timer for flashing the time indicator when paused
   */
  private Blinker blinkTimer = new Blinker(new Runnable()
  {
    // Each tick shows or hides the time text and flips timeBlinkVisible, so it flashes while
    // paused; the tick interval is set inside Blinker.
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility((timeBlinkVisible
          ? View.VISIBLE : View.INVISIBLE));
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });


  /**
   * Keep the seekbar and the time elapsed view updated
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Reschedules itself every 1000 ms while the service is playing, on the seek bar if one is
    // cached and otherwise on the time view; onStop removes it from both. A position of -1 shows
    // "0:00".
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          // Update the seekbar
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            String timeString = TimeFormatter.format(position);
            setTimeText(timeString);
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          // Update just the time elapsed view
          int position = audioService.getPosition();
          if (position != -1)
          {
            String timeString = TimeFormatter.format(position);
            setTimeText(timeString);
          }
          else
            setTimeText("0:00");
          if (audioService.isPlaying())
            timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Listens for state, position and track changes
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
     * carries an enum name for PlaybackState, and a name that is not a constant makes valueOf
     * throw IllegalArgumentException.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isCurrentPlaylist())
        return;

      if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
      {
        String initialState = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
        intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(initialState))
        {
          // Preparing already shows the pause button and zeroes the progress, so a new track does
          // not show the old one's time.
          case Preparing:
          {
            // Update the title
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            stopTimeBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            String timeString = "0:00";
            setTimeText(timeString);
            break;
          }
          case Playing:
          {
            // Correct the state of the Play/Pause button
            updatePlaybackUi();
            updatePlayButtons(true);
            stopTimeBlink();
            break;
          }
          case Stopped:
          {
            resetProgress();
            updatePlayButtons(false);
            stopTimeBlink();
            // On stop the title is cleared unless it already shows the no_track text.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;
          }
          case Paused:
          {
            updatePlayButtons(false);
            startTimeBlink();
            break;
          }
        }
        // Rows are redrawn after every state change so their play indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
      {
        // Change player position
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeString = TimeFormatter.format(position);
          setTimeText(timeString);
        }
        else
        {
          int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
          String timeString = TimeFormatter.format(position);
          setTimeText(timeString);
        }
      }
      else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty or missing now-playing text shows no_track; while stopped, any text is blanked
        // unless the line currently shows no_track.
        String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          // While stopped, keep the status line cleared
          if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        else
          nowPlayingText = getString(R.string.no_track);
        setTrackTitle(nowPlayingText);
      }
      else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
      {
        // A playback error message replaces the status line text; a missing message leaves the
        // line unchanged.
        String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Handles cache downloads
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles ringtone set/clear
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles status returns from the playlist manager
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply repeat OFF and the
     * stored shuffle mode, sync the service and refresh the view; only LOADED saves the list and
     * updates the playback UI, and only EXPANDED hides the spinner. NOT_LOADED starts an
     * expansion.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Hand the new playlist to the service only if it has none or is using ours
        boolean restartPlayback = !(audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
        final Playlist updatedPlaylist = Radio252476_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null)
        {
          playlist = updatedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncPlaylists(playlist);
          refreshPlaylistView();

          // Always save these
          savePlaylist();

          if (restartPlayback)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // If we're paused, start the time blinker
          if (audioService != null && isCurrentPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused)
            startTimeBlink();
        }
      }
      else if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Build a new playlist and save it
        expandPlaylist();
      }
      else if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean restartPlayback = !(audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
        final Playlist updatedPlaylist = Radio252476_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null)
        {
          playlist = updatedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncPlaylists(playlist);
          refreshPlaylistView();

          if (restartPlayback)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshItem();
      }
      else if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.gardario.Music70s.radio.Radio252476.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Hide the refresh progress
        String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
            {
              hideRefreshItem();
              break;
            }
          }
        }
      }
    }
  }

  /**
   * The base playlist given to the manager has no tracks; the four resource array ids tell the
   * manager where to take them from, and SAVE_AFTER_EXPANDING asks it to write the result to the
   * playlist file. The result comes back as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio252476_PlaylistManager.class);

    // Expand a playlist and save it to a file
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio252476/radio_playlist_70";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio252476_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252476_track_files);
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252476_track_titles);
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252476_track_descriptions);
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252476_track_types);
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252476_playlist.json");
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Send the intent
    startService(intent);

    // Show the refresh progress
    showRefreshItem();
  }

  /**
   * Asks the manager to read the saved playlist file, passing maxAgeMilliseconds as
   * MAX_AGE_MILLISECS; the answer arrives in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    Intent intent = new Intent("com.gardario.Music70s.radio.Radio252476.PlaylistManager.action.LOAD", null,
      this, Radio252476_PlaylistManager.class);
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio252476_playlist.json");
    intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

    // Send the intent
    startService(intent);
  }

  /**
   * Hand the updated playlist to the audio service, keeping the
   * service's current track selected where possible
   */
  private void syncPlaylists(Playlist updatedPlaylist)
  {
    // Callers assign the new list to playlist first, so the matches check below compares the
    // service's list with the new one. If they match, the index is left as it is.
    if ((audioService == null) || (updatedPlaylist == null))
      return;

    Playlist oldList = audioService.getPlaylist();
    if (oldList != null)
    {
      Playlist.prepare();
      if (!oldList.matches(playlist))
      {
        // A service list that is not the same playlist is left alone, and the new list is not
        // handed over.
        if (!oldList.isSameAs(updatedPlaylist))
          return;

        // The service's old index is kept if it still points at the service's current item;
        // otherwise that item is looked up in the new list, first as an item and then by URI. If
        // nothing is found, the new list's current index is left as it was.
        int trackIndex = oldList.getCurrentIndex();
        if ((trackIndex == -1) || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem()))
        {
          AudioItem serviceItem = audioService.getCurrentItem();
          if (serviceItem != null)
          {
            trackIndex = updatedPlaylist.indexOf(serviceItem);
            if (trackIndex == -1)
              trackIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
          }
          else
            trackIndex = -1;
        }

        if (updatedPlaylist.isValidIndex(trackIndex))
          updatedPlaylist.setCurrentIndex(trackIndex);
      }

      // Deliver the latest state of the service to the playlist
      updatedPlaylist.playbackState = audioService.getState();
    }

    // And now give the service the new list
    audioService.setPlaylist(updatedPlaylist);
    audioService.playerType = 3;
  }

  /**
   * Syncs the cache state of each playlist item with the cache service
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Radio252476 activity;

    /**
     * Walks the playlist on a background thread, matching each registered cache entry with the
     * file on disk and the service's playback, and returns whether anything changed; the loop
     * stops at the next item once the task is cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] arg0)
    {
      Playlist list = activity.playlist;
      boolean changed = false;
      if (list == null || activity.cacheService == null)
      {
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.cacheService;
        }
      }
      else
      {
        // Do connection tests only once per loop
        boolean connected = NetworkState.isOnline();
        boolean canDownload = NetworkState.isDownloadAllowed();

        if (activity.audioService != null)
        {
          boolean listEquals = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem nowPlaying = (listEquals
            ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int itemCount = activity.playlist.size();
          for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String filename = audioItem.uri;
              boolean itemEquals = audioItem.isSameAs(nowPlaying);

              // Sync up the cache object states, if any
              if (activity.cacheService.isRegistered(filename))
              {
                CacheItem item = activity.cacheService.getItem(filename);
                // A flagged entry loses its flag when offline or when its file is missing; a
                // DOWNLOADED entry is flagged if online with the file present, and otherwise reset
                // to NONE.
                if (item.flagged)
                {
                  if (!(connected && activity.isCachedFilePresent(item.fileName)))
                  {
                    activity.cacheService.setFlagged(filename, false);
                    changed = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (connected && activity.isCachedFilePresent(item.fileName))
                    activity.cacheService.setFlagged(filename, true);
                  else
                    activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                  changed = true;
                }

                // Start queued downloads, stop items that are no longer playing
                CacheItem.CacheState audioState = item.state;
                // Queued entries start downloading when downloads are allowed, skipping live
                // streams and items that are not downloadable. PLAYING or STREAMING entries that
                // are no longer the service's current item become STOPPED.
                if (canDownload && (audioState == CacheItem.CacheState.QUEUED))
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    activity.cacheService.queueDownload(audioItem.uri);
                }
                else if (((audioState == CacheItem.CacheState.PLAYING)
                  || (audioState == CacheItem.CacheState.STREAMING))
                  && (!listEquals || !itemEquals))
                {
                  activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Is this the same audio item in the list and in the service?
              if (listEquals && itemEquals)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Audio service isn't running
          int itemCount = activity.playlist.size();
          // Without a service only the flag and DOWNLOADED checks run; continue skips items whose
          // state was left as it was, so changed is set only when something was written.
          for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String filename = audioItem.uri;

              // Sync up the cache object states, if any
              if (activity.cacheService.isRegistered(filename))
              {
                CacheItem item = activity.cacheService.getItem(filename);
                boolean fileFound = connected && activity.isCachedFilePresent(item.fileName);
                if (item.flagged)
                {
                  if (fileFound)
                    continue;
                  activity.cacheService.setFlagged(filename, false);
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (fileFound)
                    activity.cacheService.setFlagged(filename, true);
                  else
                    activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                }
                else
                  continue;
                changed = true;
              }
            }
          }
        }
      }

      return (changed);
    }

    @Override
    protected final void onCancelled() { }

    /**
     * The Boolean from doInBackground decides whether the rows are redrawn; a cancelled task
     * leaves the list alone.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if (isCancelled())
        return;
      if (changed)
      {
        // Force a refresh
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
