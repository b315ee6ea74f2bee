/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, to which it sends play, pause, stop, previous and next intents. The playlist
 * is built straight from resource arrays, or, when Playlist.isExpandable says so, loaded or
 * expanded by Radio77109_PlaylistManager. The manager's results come back as local broadcasts, and
 * the playlist itself passes through the manager's static shared-playlist slot. onStart binds the
 * service and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * every service-driven update happens between those two calls. Per-track context menu actions set
 * ringtones or other sounds after a chain of permission checks, share a text line, manage cached
 * downloads, or fetch track metadata in a background task whose result fills a dialog.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The PlaylistAdapter built in refreshPlaylistView receives this activity as both its click
 * listener and its context-menu listener. Row taps therefore arrive in onItemClick and menu
 * building in onCreateItemContextMenu. Clicks on the control views (play, pause, stop, prev, next,
 * shuffle and repeat indicators) arrive in onClick.
 */
public class Radio77109 extends AndromoActivity
                         implements View.OnClickListener,
                         PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Represents the sound type for ringtone sound sources.
    */
   private static final int RINGTONE_TYPE = 1;

   /**
    * Represents the sound type for notification sound sources.
    */
   private static final int NOTIFICATION_TYPE = 2;

   /**
    * Represents the sound type for alarm sound sources.
    */
   private static final int ALARM_TYPE = 4;

   /**
    * Context menu groups used for the playlist items.
    */
   private static final int TRACK_RINGTONE_MENU_ID = 1;
   /**
    * In every context menu entry, the group id holds one of these constants and the item id holds
    * the track index. onContextItemSelected switches on the group and treats the item id as the
    * playlist index.
    */
   private static final int TRACK_NOTIFICATION_SOUND_MENU_ID = 2;
   private static final int TRACK_ALARM_SOUND_MENU_ID = 3;
   private static final int TRACK_SHARE_MENU_ID = 4;
   private static final int TRACK_INFO_MENU_ID = 6;
   private static final int TRACK_CACHE_DOWNLOAD_MENU_ID = 11;
   private static final int TRACK_CACHE_DOWNLOAD_QUEUED_MENU_ID = 12;
   private static final int TRACK_CACHE_DOWNLOAD_CANCEL_MENU_ID = 13;
   private static final int TRACK_PLAY_MENU_ID = 14;
   private static final int TRACK_PLAY_CACHED_MENU_ID = 15;
   private static final int TRACK_PAUSE_MENU_ID = 16;
   private static final int TRACK_STOP_MENU_ID = 17;
   private static final int TRACK_CACHE_RESET_MENU_ID = 18;
   private static final int TRACK_CACHE_DELETE_MENU_ID = 19;

   /**
    * Dialog IDs.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   /**
    * Shown while a TrackInfoTask runs. onPrepareDialog starts the task for pendingTrackItem when
    * this dialog is prepared, and cancelling the dialog cancels the task.
    */
   private static final int GETTING_TRACK_INFO_DIALOG = 3;

   /**
    * Request code of the system screen which grants the permission to write settings.
    */
   private static final int MANAGE_WRITE_PERMISSION_REQUEST = 50;

   /**
    * Represents an identifying string sent with analytics events.
    */
   private static final String EVENT_TYPE = "Radio";

   private static boolean enabled = true;

   /**
    * A value of -1 means no station has been chosen yet. onCreate then replaces it with
    * StationNames.getDefaultIndex. The station name is used as the fallback share text when no
    * track can be described.
    */
   int stationId = -1;

   /**
    * Found in onCreate and given an adapter lazily by refreshPlaylistView. playTrack and several
    * receivers call getAdapter on it without a null check, so those paths need onCreate to have
    * run first.
    */
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;

   /**
    * Checks the activity theme for {@link #isParentReachable()}.
    */
   private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

   /**
    * The color of the player buttons and texts.
    */
   private int themeColor = -536870913;

   /**
    * The alternate color of buttons, which may match the {@link #themeColor}.
    */
   private int themeColorAlt = -536870913;

   /**
    * The color of the player buttons toolbar.
    */
   private int toolbarColor;

   /**
    * The radio player service for playing media.
    */
   private AudioService audioService;

   /**
    * Indicates if the radio player service is bound.
    */
   private boolean serviceBound = false;

   /**
    * Indicates if the service is in the process of binding.
    */
   private boolean serviceBinding = false;

   /**
    * The player type read from the podcast preferences.
    */
   private PlayerType sourceType = PlayerType.STREAM;

   /**
    * Contains the list of tracks to play.
    */
   private Playlist playlist;

   /**
    * Created on the first showToast call and reused afterwards, so a new message replaces the text
    * of the current toast instead of queueing a second one.
    */
   private Toast toast = null;

   /**
    * Non-null exactly while the receiver is registered with broadcastManager. onStart creates and
    * registers it only when it is null, and onStop unregisters it and sets it back to null, so a
    * second onStart cannot register it twice.
    */
   private AudioServiceReceiver audioServiceReceiver;

   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Receives the load, save, expand and error results of Radio77109_PlaylistManager. Like the
    * other receivers, it is registered only between onStart and onStop, so results that arrive
    * while the activity is stopped are not seen here. onRestart compensates by reading the manager
    * status directly.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Local Broadcast manager.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * If {@code false}, prevents ringtones from being set from this activity.
    */
   private boolean ringtoneAllowed = false;

   /**
    * If {@code false}, prevents notification sounds from being set from this activity.
    */
   private boolean notificationAllowed = false;

   /**
    * If {@code false}, prevents alarms from being set from this activity.
    */
   private boolean alarmAllowed = false;

   /**
    * If {@code false}, prevents tracks from being shared from this activity.
    */
   private boolean shareAllowed = true;

   /**
    * If {@code false}, prevents the share option from being shown in the options menu.
    */
   private boolean showShareAction = true;

   /**
    * Keeps the text view which contains the current track playing or about to be played.
    */
   private TextView titleView;

   /**
    * Keeps the text view which contains the current time playing.
    */
   private TextView timeView;

   /**
    * Keeps track of the blink state to show/hide {@link #timeView} which is used to flash the
    * time text while paused.
    */
   private boolean blinkState = false;

   /**
    * Keeps the seek bar used to show the time while playing.
    */
   private SeekBar seekBar;

   /**
    * These buttons are looked up lazily. onCreate and updateControlButtons call findViewById only
    * while a field is still null, so the views inflated from the music controls stub are reused.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Holds the sound request that is waiting on a permission step: the code is 1, 2 or 3 for
    * ringtone, notification or alarm, and the argument is the track index. Both are -1 when
    * nothing is pending. The values survive the trip through the settings screen and the runtime
    * permission dialog and are reset once that request is applied or refused.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestArg = -1;

   /**
    * True when the playlist comes from the manager's saved file rather than straight from the
    * resource arrays. It decides whether onStop saves, whether onRestart reloads, and whether the
    * refresh menu item exists. It is saved in the instance state under PlaylistIsExpandable.
    */
   private boolean playlistExpandable;

   /**
    * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean retainingInstance;

   /**
    * True only on a fresh launch that did not come from the notification. It asks for track 0 to
    * be played once both the playlist and the service are ready, and it is cleared once that has
    * been decided in refreshPlaylistView or onServiceConnected.
    */
   private boolean autoPlayPending;

   /**
    * The AutoPlayTrack intent extra, read only when there is no saved state, or -1 when absent. It
    * takes precedence over autoPlayPending and is reset to -1 once it has been considered, whether
    * or not it was played.
    */
   private int autoPlayTrack = -1;

   /**
    * Remembers that the refresh animation was asked for before the refresh menu item existed.
    * onCreateOptionsMenu then starts it as soon as the item is found.
    */
   private boolean startProgressWhenReady;

   private MenuItem refreshMenuItem;

   /**
    * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem. When
    * false, the item is removed and refreshMenuItem is set to null, which turns
    * startRefreshAnimation into a flag-only call.
    */
   private boolean needRefresh;

   /**
    * The view shown in the track info dialog.
    */
   private View trackInfoView;

   /**
    * Any title retrieved when pulling track info manually.
    */
   String trackInfoTitle;

   /**
    * Any album name retrieved when pulling track info manually.
    */
   String trackInfoAlbum;

   /**
    * Any artist retrieved when pulling track info manually.
    */
   String trackInfoArtist;

   /**
    * Any year retrieved when pulling track info manually.
    */
   String trackInfoYear;

   /**
    * Any Shoutcast info retrieved when pulling track info stream manually.
    */
   String trackInfoShoutcast;

   /**
    * The description of the current track.
    */
   String trackInfoDescription;

   /**
    * Used to restore the track description scroll position across orientation changes.
    */
   int trackInfoScrollY;

   /**
    * Keeps the pending track used to download its special info.
    */
   AudioItem pendingTrackItem;

   /**
    * Non-null while getting track info.
    */
   TrackInfoTask infoTask;

   /**
    * True if the user is currently viewing track info dialog, false otherwise.
    */
   boolean showingTrackInfo;

   /**
    * The URI of the last live stream whose metadata query returned null. isNewBadHtml compares
    * against it, so that stream is not queried again and gets an empty info dialog straight away.
    * It is saved and restored under the key LastBad7Html.
    */
   volatile String lastBadHtml;

   /**
    * Holds a reference to the current cache downloader, if any.
    */
   private CacheRequest cacheDownloader;

   /**
    * Set to {@code true} while the service is bound, {@code false} when not bound.
    */
   private boolean cacheBound;

   /**
    * Reference to cache background service, or {@code null} if not connected to it.
    */
   private AudioCacheService audioCacheService;

   /**
    * Background task which syncs the cache states of the playlist items.
    */
   private CacheUpdateTask cacheUpdateTask;

   /**
    * Starts and stops the blinker used to flash the time text while paused.
    */
   private Blinker blinkController = new Blinker(new Runnable() {
      /**
       * Blink the time view text.
       */
      @Override
      public final void run() {
         // Each run flips the time text between visible and invisible, so repeated runs by the
         // Blinker make it flash. Nothing happens while timeView is still null, because
         // setTimeText looks it up lazily.
         if (timeView != null) {
            timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
         }
      }
   });

   /**
    * Used to post dialog changes to the main thread.
    */
   private final Handler handler = new Handler();

   /**
    * Redraws the position once and then reposts itself one second later for as long as the service
    * reports playing. It posts on the seek bar when there is one, otherwise on the time view, and
    * onStop removes it from both views because it may be queued on either.
    */
   private Runnable progressUpdater = new Runnable() {
      /**
       * Update the time text and progress bar while playing.
       */
      @Override
      public final void run() {
         if (audioService == null) {
            return;
         }

         if (seekBar != null) {
            final int pos = audioService.getPosition();

            // A position of -1 means the service has no position to report, so the text falls back
            // to 0:00 instead of formatting -1.
            if (pos != -1) {
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            } else {
               seekBar.setProgress(pos);
               setTimeText("0:00");
            }

            // The updater reposts itself only while playing, so a pause or stop ends the loop by
            // itself. updateNowPlaying starts it again when playback resumes.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         } else {
            final int pos = audioService.getPosition();

            if (pos != -1) {
               setTimeText(TimeFormatter.format(pos));
            } else {
               setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               timeView.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Keeps the current status text.
    */
   private String statusText;

   /**
    * Shows the playlist in the list view and starts any pending auto play.
    */
   private void refreshPlaylistView() {
      // Nothing can be shown before onCreate has found the recycler view.
      if (playlistView == null) {
         return;
      }

      // The adapter is created on the first call only. Later calls swap in the new playlist, so
      // the rows and their listeners stay attached to the same adapter.
      if (playlistView.getAdapter() == null) {
         final PlaylistAdapter adapter
            = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77109);
         playlistView.setAdapter(adapter);
      } else {
         final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Scrolls to the first visible row index that savePlaybackState stored when the activity was
      // last paused.
      restoreScrollPosition();

      // Auto play needs both the playlist and the bound service. If either one is still missing,
      // the flags stay set so onServiceConnected can make the same decision later.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Because && binds tighter than ||, this plays when the service is stopped, or when it
            // is paused on a different playlist. A service that is playing, or paused on this same
            // playlist, is left alone so the user's session is not interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(autoPlayTrack);
            }

            // Cleared even when nothing was played, so the requested track is tried at most once.
            autoPlayTrack = -1;
         } else if (!autoPlayPending) {
            // With no track requested and no pending auto play, there is nothing to clear, so the
            // method returns early.
            return;
         } else {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
               playTrack(0);
            }
         }

         autoPlayPending = false;
      }
   }

   /**
    * Called when the activity is first created. This is where you should do all of your normal
    * static set up to create views, bind data to lists, and so on. This method is passed a Bundle
    * object that contains the activity's previous state, if the state was captured.
    *
    * <p>Always followed by calls to {@link #onStart()} and {@link #onResume()}.</p>
    *
    * @param savedInstanceState The saved instance the activity was in.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      // AndromoActivity's onCreate runs first. The findViewById calls below depend on the layout
      // that the base class sets, presumably through the setContentView() override.
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      final int titleResId = R.string.Radio77109_activity_title;
      setToolbarTitle(titleResId);

      // The control bar is inflated from the stub on demand. setInflatedId(View.NO_ID) leaves the
      // ids of the inflated layout as they are, so the play, pause and stop lookups below can find
      // them.
      final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.radio_controls);
         musicControlsStub.setInflatedId(View.NO_ID);
         final View musicControlsView = musicControlsStub.inflate();

         if (musicControlsView == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }

      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      playlistView = (RecyclerView)findViewById(R.id.recycler);
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // On the first creation stationId is still -1 and receives the default station index.
      if (stationId == -1) {
         stationId = StationNames.getDefaultIndex(this);
      }

      boolean gettingInfo = false;

      // A saved state means this is a recreation, for example after rotation. The track info
      // dialog, the status line and the refresh flags are restored here so the recreated activity
      // shows what the old one showed.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         final AudioItem item = pendingTrackItem;

         // A saved pending item means a metadata fetch was running when the old instance went
         // away. Both this and showingTrackInfo later replace the one-day cache age with 0.
         if (item != null) {
            gettingInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

         trackInfoYear = savedInstanceState.getString("TrackInfoYear");

         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         // Restores the title line at once instead of waiting for the service to bind and
         // broadcast again.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean isNotificationIntent = false;
      final Intent intent = getIntent();

      if (intent != null) {
         // The AutoPlayTrack extra is honoured only on the first creation. On a recreation it
         // becomes -1, so rotating the screen cannot restart the requested track.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         isNotificationIntent = intent.getBooleanExtra("fromNotification", false);
      }

      // Example: a launch from the notification with no saved state gives false, so the playback
      // already running is not replaced by track 0.
      autoPlayPending = savedInstanceState == null && !isNotificationIntent;

      // While the manager is still loading, no new load is started. The PLAYLIST_LOADED broadcast
      // handled in PlaylistManagerReceiver will deliver the playlist instead.
      if (!Radio77109_PlaylistManager.isLoading(this)) {
         // Expandable playlists are loaded from the saved file, others are built from the resource arrays.
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio77109_track_types, R.array.Radio77109_track_files);

         // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is 0 when a track info
         // dialog is showing or being fetched, and both values are passed to the manager through
         // loadPlaylistFromCache.
         if (playlistExpandable) {
            needRefresh = true;
            long maxAge = 0L;

            if (!showingTrackInfo && !gettingInfo) {
               maxAge = 24 * 60 * 60 * 1000L; // One day.
            }

            loadPlaylistFromCache(maxAge);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays and
            // shown right away, with no manager round trip.
            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Radio77109/radio_playlist_11";
            final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
               R.array.Radio77109_track_files, R.array.Radio77109_track_titles,
               R.array.Radio77109_track_descriptions, R.array.Radio77109_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            // The shuffle mode comes from the stored preference, falling back as getPlaylistMode
            // does. Repeat always starts OFF.
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = getClass().getName();

            playlist = resourceBuilder.build();

            refreshPlaylistView();
         }
      } else {
         // On a recreation during a load, playlistExpandable and needRefresh were already restored
         // from the bundle, so they are recomputed only on a fresh start.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio77109_track_types, R.array.Radio77109_track_files);

            needRefresh = playlistExpandable;
         }

         // If the manager is expanding, the refresh spinner is started or queued through
         // startProgressWhenReady, because the options menu may not exist yet.
         if (Radio77109_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Makes the hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adContainer);

      final Display display = ((WindowManager)this.getSystemService(
         Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
         lastRotation = display.getRotation();
      }

      // The argument -1 makes applyToolbarTheme read the color from the toolbar_theme attribute
      // instead of taking a swatch color.
      applyToolbarTheme(-1);
   }

   /**
    * Called just before the activity is destroyed.
    */
   @Override
   public void onDestroy() {
      // Cancels a running metadata fetch and drops the pending track, so an instance that is going
      // away keeps no request that would be reported later.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Called after {@link #onRestoreInstanceState(Bundle)}, {@link #onRestart()}, or {@link
    * #onPause()}, for your activity to start interacting with the user.
    */
   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Called when the activity is becoming visible to the user. Binds the audio service and
    * registers the broadcast receivers.
    */
   @Override
   public void onStart() {
      super.onStart();

      // The player type preference is read again on every start, so changes made elsewhere while
      // this screen was stopped are picked up.
      sourceType = PodcastPreferences.getPlayerType(this);

      // serviceBinding stops a second bindService while a bind is still waiting for
      // onServiceConnected. onStop clears both flags after unbinding.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         final Intent startIntent = new Intent("com.gardario.Music70s.radio.audio.action.START",
            null, this,
            AudioService.class);
         // The same player type 3 is set on every intent and on audioService.playerType throughout
         // this class.
         startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
         bindService(startIntent, playConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         final IntentFilter filter = new IntentFilter(
            "com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
         filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
         filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
         filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         final IntentFilter ringtoneFilter =
            new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         // Add the radio intent and filter to be notified when the playlist has changed.
         final IntentFilter playlistFilter =
            new IntentFilter(
            "com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction(
            "com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction(
            "com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction(
            "com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction(
            "com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.ERROR");

         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      // onStop does not clear audioService, so after a restart this can redraw from the earlier
      // service reference before the new bind completes. On the first start it returns at once
      // because audioService is null.
      updateNowPlaying();
   }

   /**
    * Saves the track info and refresh state of this activity.
    *
    * @param savedInstanceState The Bundle to in which the state of the activity will be saved.
    */
   @Override
   public void onSaveInstanceState(final Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // A pending track item is stored only while a fetch runs. Its presence on restore is what
      // sets gettingInfo in onCreate.
      final AudioItem getting = pendingTrackItem;

      if (getting != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", getting);
      }

      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog view only while the dialog is showing.
      // Otherwise the last known trackInfoScrollY is not written, and onCreate reads it back with
      // a default of 0.
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Called when the activity is restarted after being stopped.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists depend on the manager, so only they re-sync on restart. The
      // status is read directly because the broadcasts sent while stopped went unreceived.
      if (playlistExpandable) {
         AdManager.refresh();
         final PlaylistStatus status = Radio77109_PlaylistManager.readStatus(this);

         // EXPANDED leads to a fresh expansion, and SAVED reloads the file with a one-day maximum
         // age. Any other status leaves the current playlist in place.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFromCache((long)(24 * 60 * 60 * 1000)); // 1 day
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Stores the scroll position and the playback state before the activity can be killed.
      // restoreScrollPosition reads the position back later.
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Called when you are no longer visible to the user. You will next receive either {@link
    * #onStart()}, {@link #onDestroy()}, or nothing, depending on later user activity.
    *
    * <p>Note that this method may never be called, in low memory situations where the system does
    * not have enough memory to keep your activity's process running after {@link #onPause()} is
    * called. After {@link #onPause()} it may kill your process.</p>
    */
   @Override
   public void onStop() {
      super.onStop();

      // Skips the save while the manager is already saving, so two save requests for the same file
      // are not queued.
      if (playlistExpandable && !Radio77109_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (cacheUpdateTask != null) {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }

      // Unbinds even while a bind is only pending, because bindService was called and the
      // connection must be released. Both flags are cleared together so the next onStart binds
      // again.
      if (serviceBound || serviceBinding) {
         unbindService(playConnection);
         serviceBound = serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // onServiceConnected starts the blinker again if playback is still paused.
      if (blinkController != null) {
         blinkController.stop();
         if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
         }
      }

      // progressUpdater may be queued on either view depending on whether a seek bar exists, so it
      // is removed from both.
      if (timeView != null) {
         timeView.removeCallbacks(progressUpdater);
      }
      if (seekBar != null) {
         seekBar.removeCallbacks(progressUpdater);
      }

      // These are looked up again next time they are needed. timeView is kept, so the blinker and
      // progress code can still reach it after a restart.
      titleView = null;
      seekBar = null;
      // Collapses the refresh spinner and clears startProgressWhenReady, so the spinner does not
      // come back by itself on the next menu creation.
      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The display rotation when the activity was created.
    */
   private int lastRotation = -1;

   @Override
   public void onClick(final View view) {
      if (view == null) {
         return;
      }

      switch (view.getId()) {
         case R.id.play:

            // Without a bound service there is nothing to send the play action to, so the click is
            // ignored.
            if (audioService == null) {
               return;
            }

            // The service is given this playlist before the play intent is sent. The track index
            // then refers to this playlist, defaulting to 0 when there is none.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
               (playlist != null ? playlist.getCurrentIndex() : 0));
            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            final String eventName = getEventName();
            final String label = getActivityTitleForAnalytics();
            break;
         case R.id.pause:

            if (audioService != null) {
               final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
               startService(pauseIntent);
            }

            break;
         case R.id.stop:

            if (audioService != null) {
               final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
               startService(stopIntent);
            }

            break;
         case R.id.prev:

            // When this playlist is the one in the service, the service moves the track. Otherwise
            // only the local cursor moves and the list is redrawn to show the new current row.
            if (isPlaylistPlaying()) {
               final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                  audioService.getClass());
               startService(prevIntent);
            } else if (playlist != null) {
               playlist.previous();

               final RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }

            break;
         case R.id.next:

            if (isPlaylistPlaying()) {
               final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
               startService(nextIntent);
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);

               final RecyclerView.Adapter adapter = playlistView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }

            break;
         case R.id.indicator_shuffle:
            // Toggles between the two shuffle modes. setPlaylistMode updates both playlists,
            // stores the choice and shows the matching toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
            break;
         case R.id.indicator_repeat:
            // A null playlist or repeat mode counts as OFF. Each click advances OFF to ONE_TRACK,
            // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            final Playlist.RepeatMode state = (playlist != null && playlist.repeatMode != null)
               ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (state) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }

            break;
      }
   }

   /**
    * This hook is called whenever an item in a context menu is selected. The default
    * implementation
    * simply returns false to have the normal processing happen (calling the item's Runnable or
    * sending a message to its Handler as appropriate). You can use this method for any items for
    * which you would like to do processing without those other facilities.
    * <p/>
    * Use the MenuItem.getMenuInfo() to get extra information set by the View that added this menu
    * item.
    * <p/>
    * Derived classes should call through to the base class for it to perform the default menu
    * handling.
    *
    * @param item The context menu item that was selected.
    *
    * @return boolean Return false to allow normal context menu processing to proceed, true to
    * consume it here.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      // The item id carries the track index that onCreateItemContextMenu set. An id of -1 is not a
      // track, so it goes to the base class.
      final int index = item.getItemId();
      boolean consumed = true;

      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      final int group = item.getGroupId();

      switch (group) {
         // Each sound entry first needs the system write-settings permission. When that is
         // missing, the user is sent to the settings screen, and onActivityResult later continues
         // with applySoundWithPermission using the stored pending values.
         case TRACK_RINGTONE_MENU_ID:
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  applySoundWithPermission(1, index);
               } else {
                  requestWriteSettingsPermission(1, index);
               }
            }

            break;
         case TRACK_NOTIFICATION_SOUND_MENU_ID:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  applySoundWithPermission(2, index);
               } else {
                  requestWriteSettingsPermission(2, index);
               }
            }

            break;
         case TRACK_ALARM_SOUND_MENU_ID:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  applySoundWithPermission(3, index);
               } else {
                  requestWriteSettingsPermission(3, index);
               }
            }

            break;
         // Storing the item and then showing the progress dialog is the whole request.
         // onPrepareDialog for GETTING_TRACK_INFO_DIALOG reads pendingTrackItem and starts the
         // fetch.
         case TRACK_INFO_MENU_ID:
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null) {
                  pendingTrackItem = trackItem;
                  showDialog(GETTING_TRACK_INFO_DIALOG);
               }
            }

            break;
         // Builds a service play intent for this track and wraps it in a PendingIntent. A second
         // PendingIntent reloads the playlist file through the manager. Both are handed to the
         // cache service as the auto-play intent for the download.
         case TRACK_CACHE_DOWNLOAD_MENU_ID:
            if (playlist != null) {
               final AudioItem trackItem = playlist.getItem(index);

               // Only download cacheable files, not live streams.
               if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next().
                  // PendingIntent.getService returns the same object for equal intents with the
                  // same code, so separate codes keep separate downloads from sharing one intent.
                  final int requestCode = RequestCodes.next();
                  final Playlist listForCaching = playlist;
                  final String trackTitle = trackItem.title;
                  final Intent loadIntent = new Intent(
                     "com.gardario.Music70s.radio.audio.action.PLAY", null, this,
                     AudioService.class);
                  loadIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                     index);
                  loadIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                  if (listForCaching != null) {
                     loadIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
                        listForCaching.id);
                  }

                  loadIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio77109_PlaylistManager.getActionPrefix());

                  if (!(trackTitle == null || trackTitle.isEmpty())) {
                     loadIntent
                        .putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
                  }

                  final Intent managerIntent
                     = Radio77109_PlaylistManager.createLoadIntent(this, "Radio77109_playlist.json");
                  final PendingIntent pendingIntent = PendingIntent.getService(this,
                     RequestCodes.next(), managerIntent, 0);
                  loadIntent.putExtra(
                     "com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                  final PendingIntent autoPlayIntent
                     = PendingIntent.getService(this, requestCode, loadIntent, 0);

                  if (autoPlayIntent != null) {
                     // The bound cache service is called directly. Without a binding, the same
                     // download is requested by starting the service with an intent that carries
                     // the URI and the auto-play intent.
                     if (audioCacheService != null) {
                        audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                     } else {
                        final Intent cacheIntent = new Intent(
                           "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(
                           "com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                           true);
                        cacheIntent.putExtra(
                           "com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                           autoPlayIntent);
                        startService(cacheIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }

            break;
         // Queues the file without auto play, either through a direct call or through a DOWNLOAD
         // intent whose AUTOPLAY extra is false.
         case TRACK_CACHE_DOWNLOAD_QUEUED_MENU_ID:
            if (playlist != null) {
               final AudioItem trackItem = playlist.getItem(index);

               // Only queue cacheable files, not live streams.
               if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                  if (audioCacheService == null) {
                     final Intent cacheIntent = new Intent(
                        "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra(
                        "com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
                     cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  } else {
                     audioCacheService.queueDownload(trackItem.uri);
                  }
               }
            }

            break;
         // Cancelling needs the bound cache service. When it is not bound, the selection does
         // nothing.
         case TRACK_CACHE_DOWNLOAD_CANCEL_MENU_ID:
            if (playlist != null && audioCacheService != null) {
               final AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null) {
                  audioCacheService.cancelDownload(trackItem.uri);
               }
            }

            break;
         case TRACK_CACHE_DELETE_MENU_ID:
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null) {
                  if (audioCacheService == null) {
                     final Intent deleteIntent = new Intent(
                        "com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra(
                        "com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
                     startService(deleteIntent);
                  } else {
                     audioCacheService.deleteCached(trackItem.uri);
                  }
               }
            }

            break;
         // When the selected track is the one the service is playing, playback is stopped before
         // its cached progress is reset to 0, so the player is not left on a position that has
         // just been cleared.
         case TRACK_CACHE_RESET_MENU_ID:
            if (audioService != null && playlist != null) {
               boolean playingUpdated = false;

               if (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(index), 0);
                  }

                  playingUpdated = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(index), 0);
                  playingUpdated = true;
               }

               if (playingUpdated) {
                  final RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;
         case TRACK_PLAY_MENU_ID:
         case TRACK_PLAY_CACHED_MENU_ID:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Share text comes from describeTrack. An empty description falls back to the
         // listening_to string with the station name. A missing playlist or item shows a toast and
         // starts no share.
         case TRACK_SHARE_MENU_ID:
            if (shareAllowed) {
               String url = "";
               int errorMessageId = -1;

               if (playlist != null) {
                  final AudioItem selectedTrack = playlist.getItem(index);

                  if (selectedTrack != null) {
                     final String description = describeTrack(selectedTrack);

                     if (description.length() == 0) {
                        url = getString(R.string.listening_to,
                           StationNames.getName(this, stationId));
                     } else {
                        url = description;
                     }
                  } else {
                     errorMessageId = R.string.error_could_not_get_selected_item;
                  }
               } else {
                  errorMessageId = R.string.error_no_playlist;
               }

               Intent sendIntent = null;

               if (errorMessageId == -1) {
                  sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
               } else {
                  Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null) {
                  startActivity(sendIntent);
               }
            }

            break;
         // Pause and stop apply only when the selected row is the current track of the playlist
         // the service holds. For any other row they are consumed without effect.
         case TRACK_PAUSE_MENU_ID:

            consumed = true;

            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
                  startService(pauseIntent);
               }
            }

            break;
         case TRACK_STOP_MENU_ID:
            consumed = true;

            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
                  startService(stopIntent);
               }
            }

            break;
         default:
            return super.onContextItemSelected(item);
      }

      return consumed;
   }

   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog;

      switch (id) {
         case TRACK_INFO_DIALOG:
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  // Dismissing with OK or cancelling clears the flag, so a later save does not
                  // restore the dialog.
                  @Override
                  public final void onClick(final DialogInterface dialogInterface, final int which) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(final DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case GETTING_TRACK_INFO_DIALOG:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // request builds it again and its prepare step runs for the new item.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackItem = null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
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

   /**
    * Initialize the contents of the Activity's standard options menu.  You should place your menu
    * items in to <var>menu</var>.
    *
    * @param menu The options menu in which you place your items.
    *
    * @return You must return true for the menu to be displayed;
    * if you return false it will not be shown.
    *
    * @see #onPrepareOptionsMenu
    * @see #onOptionsItemSelected
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is forced onto the action bar when sharing is shown, and removed from the
      // menu otherwise.
      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);

         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               shareMenuItem.setIcon(
                  R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // With needRefresh the refresh item is kept for the spinner. A spinner that was requested
      // before the menu existed is started here through startProgressWhenReady.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class variant receives the inflater and an extra false flag that this class does
      // not interpret.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Prepare the Screen's standard options menu to be displayed.  This is
    * called right before the menu is shown, every time it is shown.
    *
    * @param menu The options menu as last shown or first initialized by
    * onCreateOptionsMenu().
    *
    * @return You must return true for the menu to be displayed;
    * if you return false it will not be shown.
    *
    * @see #onCreateOptionsMenu
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * This hook is called whenever an item in your options menu is selected.
    *
    * @param item The menu item that was selected.
    *
    * @return boolean Return false to allow normal menu processing to proceed, true to consume it
    * here.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean consumed = false;

      switch (item.getItemId()) {
         // Stores the scroll position before asking the manager to rebuild the playlist, so the
         // list can return to the same rows once the PLAYLIST_EXPANDED broadcast arrives.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            final String category = getEventName();
            final String action = getActivityTitleForAnalytics();
            consumed = true;
            break;
         case R.id.goto_current_track:
            consumed = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
               .show();

            break;
         // The service's now-playing text is used unless it is empty or equals the no_track
         // string. A remote current item then gets its URI appended after a space.
         case R.id.share:
            consumed = true;
            String shareMessage = "";

            if (audioService != null && audioService.hasTrack()) {
               final String serviceTrackName = audioService.getNowPlayingText();

               if (serviceTrackName != null && serviceTrackName.length() > 0
                  && !serviceTrackName.equals(
                  getString(R.string.no_track))) {
                  shareMessage = getString(R.string.listening_to, serviceTrackName);
               }

               final AudioItem currentItem = audioService.getCurrentItem();

               if (currentItem != null && currentItem.isRemote()) {
                  if (shareMessage.length() > 0) {
                     shareMessage += " ";
                  }

                  shareMessage += currentItem.uri;
               }
            } else if (playlist != null) {
               // Without a service track, the local current item is described. An index of -1
               // means nothing is selected, and the station name fallback below applies.
               final int selected = playlist.getCurrentIndex();

               if (selected != -1) {
                  final String description = describeTrack(playlist.getCurrentItem());
                  shareMessage += description;
               }
            }

            if (shareMessage.length() == 0) {
               shareMessage = getString(R.string.listening_to,
                  StationNames.getName(this, stationId));
            }

            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            startActivity(sendIntent);
            break;
         case R.id.stop:
            consumed = true;

            if (audioService != null) {
               final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
               startService(stopIntent);
            }

            break;
         // These return false so the base class also receives the selection. setPlaylistMode has
         // already stored the mode, and no toast is shown because the message is null.
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;
         default:
            break;
      }

      return consumed || super.onOptionsItemSelected(item);
   }

   /**
    * Provides a chance for you to prepare a {@link Dialog} before it is shown
    * each time. Fills the track info dialog, or starts the task which gets the track info.
    *
    * @param id The ID of the dialog.
    * @param dialog The dialog.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case TRACK_INFO_DIALOG:
            // The dialog is filled only while showingTrackInfo is set and its view exists.
            // Otherwise it keeps whatever it showed last.
            if (!showingTrackInfo || trackInfoView == null) {
               break;
            }

            // An empty or missing title is replaced by the track_has_no_title string, so the title
            // row is never blank.
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null) {
               titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                  ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each optional section (artist, album, year, stream info, description) is shown only
            // when its text is non-empty. Its heading, line and text are hidden together so no
            // empty heading is left behind.
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }

               if (artistLineView != null) {
                  artistLineView.setVisibility(View.VISIBLE);
               }

               if (artistTextView != null) {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeadingView != null) {
                  artistHeadingView.setVisibility(View.GONE);
               }

               if (artistLineView != null) {
                  artistLineView.setVisibility(View.GONE);
               }

               if (artistTextView != null) {
                  artistTextView.setVisibility(View.GONE);
               }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }

               if (albumLineView != null) {
                  albumLineView.setVisibility(View.VISIBLE);
               }

               if (albumTextView != null) {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeadingView != null) {
                  albumHeadingView.setVisibility(View.GONE);
               }

               if (albumLineView != null) {
                  albumLineView.setVisibility(View.GONE);
               }

               if (albumTextView != null) {
                  albumTextView.setVisibility(View.GONE);
               }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }

               if (yearLineView != null) {
                  yearLineView.setVisibility(View.VISIBLE);
               }

               if (yearTextView != null) {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeadingView != null) {
                  yearHeadingView.setVisibility(View.GONE);
               }

               if (yearLineView != null) {
                  yearLineView.setVisibility(View.GONE);
               }

               if (yearTextView != null) {
                  yearTextView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }

               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.VISIBLE);
               }

               if (shoutcastTextView != null) {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }

               if (shoutcastLineView != null) {
                  shoutcastLineView.setVisibility(View.GONE);
               }

               if (shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(View.GONE);
               }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
               (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }

               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.VISIBLE);
               }

               if (descriptionTextView != null) {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position once the view is laid out.
                  final ScrollView scrollView =
                     (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
               if (descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(View.GONE);
               }

               if (descriptionLineView != null) {
                  descriptionLineView.setVisibility(View.GONE);
               }

               if (descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }

            break;
         case GETTING_TRACK_INFO_DIALOG:

            final AudioItem trackItem = pendingTrackItem;

            // Reached for example after a recreation that saved no pending item. The stray
            // progress dialog is removed through the handler, after the current show call has
            // finished.
            if (trackItem == null) {
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                     }
                  });
               }

               break;
            }

            // Live streams are queried only when their URI differs from lastBadHtml. A null result
            // records the URI as bad, so the next request for it skips the query and shows empty
            // metadata.
            if (trackItem.type.isLiveStream()) {
               if (isNewBadHtml(trackItem.uri)) {
                  pendingTrackItem = trackItem;

                  final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(final TrackMetadata metadata) {
                        if (metadata != null) {
                           showTrackInfo(trackItem, metadata);
                           return;
                        }
                        lastBadHtml = trackItem.uri;
                        showTrackInfo(trackItem, TrackMetadata.empty());
                     }
                  };

                  final ShoutcastInfoTask liveTask = new ShoutcastInfoTask(streamListener);
                  infoTask = liveTask;
                  liveTask.execute(trackItem.uri);
               } else {
                  showTrackInfo(trackItem, TrackMetadata.empty());
               }

               // Returns here so the file and asset path below never runs for live streams.
               return;
            }

            pendingTrackItem = trackItem;

            // For files and assets, the fetched title is used when it is non-empty and the item
            // title is used otherwise. Album, artist and year are copied as they come, and the
            // description comes from the playlist item.
            final TrackInfoListener listener = new TrackInfoListener() {
               @Override
               public void onTrackInfo(final TrackInfo info) {
                  infoTask = null;
                  pendingTrackItem = null;

                  // The result is applied through the handler, so the dialog calls are made by
                  // posting to the handler rather than called here.
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(GETTING_TRACK_INFO_DIALOG);
                           trackInfoTitle = (info != null && info.title != null && info.title.length() > 0
                              ? info.title : trackItem.title);
                           trackInfoAlbum = info != null ? info.album : null;
                           trackInfoArtist = info != null ? info.artist : null;
                           trackInfoYear = info != null ? info.year : null;
                           trackInfoShoutcast = "";
                           trackInfoDescription = trackItem.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(TRACK_INFO_DIALOG);
                        }
                     });
                  }
               }
            };

            // Asset paths are relative to the playlist folder. For example, folder "music" and URI
            // "a.mp3" give "music/a.mp3", and an empty or null folder leaves the URI as it is.
            if (trackItem.isAsset()) {
               final AssetInfoTask fileTask = new AssetInfoTask(listener);
               infoTask = fileTask;

               try {
                  String path = trackItem.uri;
                  final String folder = playlist != null ? playlist.folder : null;

                  if (folder != null && !"".equals(folder)) {
                     path = folder + "/" + path;
                  }

                  final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                  fileTask.execute(assetFileDescriptor);
               } catch (IOException e) {
                  e.printStackTrace();
                  infoTask = null;
                  pendingTrackItem = null;

                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                     });
                  }
               }
            } else {
               final StreamInfoTask streamTask = new StreamInfoTask(listener);
               infoTask = streamTask;
               streamTask.execute(trackItem.uri);
            }
      }
   }

   /**
    * Get the title of the current Activity as it appears to the user.
    *
    * @return A string representing the activity title.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio77109_activity_title);
   }

   /**
    * Get the activity type, which is {@link #EVENT_TYPE}.
    *
    * @return A string representing the activity type.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return EVENT_TYPE;
   }

   /**
    * @return {@code false}.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Get the class names of the parent activities of the current class.
    *
    * @return The parent class names.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * @return {@code false}, this is not a detail activity.
    */
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * @return Whether the parent activities are reachable, according to the theme helper.
    */
   @Override
   protected boolean isParentReachable() {
      // Passes this activity and the theme name "material" to the shared static ThemeHelper.
      return themeChecker.isReachable(this, "material");
   }

   /**
    * @return {@code true}.
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * This method is called when the sending activity has finished, with the
    * result it supplied.
    *
    * @param requestCode The original request code as given to startActivity().
    * @param resultCode From sending activity as per setResult().
    * @param data From sending activity as per setResult().
    */
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      // The user comes back from the system write-settings screen. If writing is now allowed and a
      // request was stored, it continues to the storage-permission step. Otherwise the stored
      // request is dropped.
      if (requestCode == MANAGE_WRITE_PERMISSION_REQUEST) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingRequestArg != -1) {
               applySoundWithPermission(pendingRequestCode, pendingRequestArg);
            }
         } else {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
      // A swatch of -1 means no color, and the control bar keeps its background. The title color
      // is applied in either case.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(titleColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * This preferences file holds the REPEAT_MODE and PLAYLIST_MODE choices. It is separate from
    * the activity-private preferences used by savePlaybackState.
    */
   private SharedPreferences getAudioPreferences() {
      final SharedPreferences prefs = getSharedPreferences(
         "com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
      return prefs;
   }

   /**
    * The mode is pushed to the service, to the local playlist and to preferences. commit writes
    * synchronously, so the stored value is in place before this method returns.
    */
   private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      final SharedPreferences settings = getAudioPreferences();

      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The mode is set on both the local playlist and the service's playlist, since the two can be
    * different objects. The stored name is read back by getPlaylistMode.
    */
   private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }

      Playlist audioServicePlaylist = null;

      if (audioService != null) {
         audioServicePlaylist = audioService.getPlaylist();
      }

      if (audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = mode;
      }

      final SharedPreferences settings = getAudioPreferences();

      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * The checks run in this order: external storage mounted, valid index, not a live stream, and,
    * for ringtones only, a phone radio present. The first failing check shows its toast and stops.
    */
   private void setSoundFromTrack(final int trackId, final int soundType) {
      if (!isExternalStorageMounted()) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         AudioItem selectedItem = null;

         if (playlist.isValidIndex(trackId)) {
            selectedItem = playlist.getItem(trackId);
         }

         if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
               Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                  Toast.LENGTH_LONG).show();
               return;
            }

            // Ringtones need telephony. Notification and alarm sounds skip this check.
            if (!hasTelephony() && soundType == RINGTONE_TYPE) {
               Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            // The item, the playlist folder and the sound type (1, 2 or 4) go to
            // SetRingtoneService, which reports back through the RINGTONE_SET and ERROR broadcasts
            // registered in onStart.
            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent
               .putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
            serviceIntent
               .putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent
               .putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(serviceIntent);
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
               Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
   }

   /**
    * Callback for the result from requesting permissions.
    *
    * <p>Note: It is possible that the permissions request interaction
    * with the user is interrupted. In this case you will receive the
    * empty permissions and results arrays which should be treated
    * as a cancellation.</p>
    *
    * @param requestCode The request code passed to the permission request.
    * @param permissions The requested permissions. Never null.
    * @param grantResults The grant results for the corresponding permissions
    * which is either {@link PackageManager#PERMISSION_GRANTED}
    * or {@link PackageManager#PERMISSION_DENIED}.
    * Never null.
    **/
   @Override
   public void onRequestPermissionsResult(final int requestCode,
                                          final String[] permissions, final int[] grantResults) {
      // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. An empty
      // grantResults array, which marks an interrupted request, counts as a denial.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingRequestArg, RINGTONE_TYPE);
            }

            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingRequestArg, NOTIFICATION_TYPE);
            }

            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSoundFromTrack(pendingRequestArg, ALARM_TYPE);
            }

            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared after every result, granted or not, so a stale request
      // cannot be applied later.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   /**
    * Saves the playlist to its file.
    */
   private void savePlaylist() {
      // The playlist does not travel in the intent. It is placed in the manager's static shared
      // slot, where the manager reads it when it handles SAVE, so setSharedPlaylist has to run
      // before startService.
      final Intent saveIntent = new Intent(
         "com.gardario.Music70s.radio.Radio77109.PlaylistManager.action.SAVE", null, this,
         Radio77109_PlaylistManager.class);
      final String file = "Radio77109_playlist.json";
      saveIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", file);

      Radio77109_PlaylistManager.setSharedPlaylist(playlist);

      startService(saveIntent);
   }

   /**
    * Sets the sound of the given track when the storage permission is granted, otherwise requests
    * the permission.
    *
    * @param requestCode The request code 1, 2 or 3 for a ringtone, notification sound or alarm
    * sound.
    * @param trackIndex The index of the track to apply.
    */
   private void applySoundWithPermission(final int requestCode,
                                         final int trackIndex) {
      // The request is stored first, so the rationale dialog and onRequestPermissionsResult can
      // pick it up after the asynchronous permission prompt.
      pendingRequestCode = requestCode;
      pendingRequestArg = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final DialogInterface.OnClickListener confirmListener
               = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialog, final int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode doubles as the permission request code, so
                        // onRequestPermissionsResult can map it back to the sound type.
                        ActivityCompat.requestPermissions(Radio77109.this, new String[] {
                           Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                  }
               }
            };

            final DialogInterface.OnCancelListener cancelListener
               = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               }
            };

            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               confirmListener, cancelListener);
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }

         // Returns while the permission request is in flight. The pending fields stay set for
         // onRequestPermissionsResult.
         return;
      }

      // Example: request code 3 with track 5 calls setSoundFromTrack(5, ALARM_TYPE), which is type
      // 4.
      switch (requestCode) {
         case 1:
            setSoundFromTrack(trackIndex, RINGTONE_TYPE);
            break;
         case 2:
            setSoundFromTrack(trackIndex, NOTIFICATION_TYPE);
            break;
         case 3:
            setSoundFromTrack(trackIndex, ALARM_TYPE);
            break;
         default:
            break;
      }

      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   /**
    * Request the permission to write settings, which is required to set
    * Ringtones, notifications, etc.
    *
    * @param requestDataType The request code 1, 2 or 3 for a ringtone, notification sound or
    * alarm sound.
    * @param trackIndex The index of the track to apply.
    */
   private void requestWriteSettingsPermission(final int requestDataType,
                                               final int trackIndex) {
      // The request is stored before the dialog, so onActivityResult can resume it after the user
      // comes back from the settings screen.
      pendingRequestCode = requestDataType;
      pendingRequestArg = trackIndex;

      final DialogInterface.OnClickListener confirmListener
         = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Opens the system write-settings page for this package. The result comes back
                  // to onActivityResult with request code 50.
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                  startActivityForResult(intent, MANAGE_WRITE_PERMISSION_REQUEST);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
            }
         }
      };

      final DialogInterface.OnCancelListener cancelListener
         = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      };

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         confirmListener, cancelListener);
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument. Dismissing the
    * dialog goes to the cancel listener instead.
    */
   private void showConfirmDialog(final String message,
                                  final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Before API 23 there is no separate write-settings permission, so the result is true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE, for
    * example on a Wi-Fi-only tablet, returns false.
    */
   private boolean hasTelephony() {
      final TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null
         || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      final String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Looks the time view up on first use, since onCreate never assigns it. Calls made before the
    * layout contains the view are ignored.
    */
   private void setTimeText(final String text) {
      if (timeView == null) {
         timeView = (TextView)findViewById(R.id.time_current);
      }

      if (timeView != null) {
         timeView.setText(text);
      }
   }

   private void showToast(final String message) {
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

   /**
    * statusText is stored even when no view is found, so it is saved in the instance state and
    * restored in onCreate.
    */
   private void setTrackTitle(final String title) {
      statusText = title;

      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Get the event name as {@link #EVENT_TYPE} in lower case + "_event".
    *
    * @return The string "radio_event".
    */
   private static String getEventName() {
      // EVENT_TYPE "Radio" gives "radio_event".
      return EVENT_TYPE.toLowerCase() + "_event";
   }

   /**
    * Example: title "Song", album "A", artist "B" gives "Song (A, B)". A remote track then gets "
    * " and its URI. An untitled track uses its URI alone. A non-empty result is wrapped in the
    * listening_to string; an empty one is returned as is.
    */
   private String describeTrack(final AudioItem trackItem) {
      String detail = "";

      if (trackItem != null) {
         final String trackTitle = trackItem.title;

         if (trackTitle != null && trackTitle.length() > 0) {
            String album = trackItem.album;
            String artist = trackItem.artist;
            // The third part of the detail comes from the item's year field and is kept in shCast.
            String shCast = trackItem.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasShCast = (shCast != null && shCast.length() > 0);

            // Example: title "Song", no album, artist "B" and year "1977" give "Song (B, 1977)". A
            // title with no other fields stays "Song".
            if (hasAlbum || hasArtist || hasShCast) {
               detail = trackTitle + " (";

               if (hasAlbum) {
                  detail += album;

                  if (hasArtist) {
                     detail += ", " + artist;
                  }

                  if (hasShCast) {
                     detail += ", " + shCast;
                  }
               } else if (hasArtist) {
                  detail += artist;

                  if (hasShCast) {
                     detail += ", " + shCast;
                  }
               } else if (hasShCast) {
                  detail += shCast;
               }

               detail += ")";
            } else {
               detail = trackTitle;
            }

            // Remote tracks get their URI appended.
            final boolean trackIsRemote = trackItem.isRemote();

            if (trackIsRemote) {
               if (detail.length() > 0) {
                  detail += " ";
               }

               detail += trackItem.uri;
            }
         } else {
            // Without a title, the URI alone is the detail. With neither title nor URI the result
            // is empty, and the callers then fall back to the station name.
            final String description = trackItem.uri;

            if (description != null && description.length() > 0) {
               detail = trackItem.uri;
            }
         }
      }

      if (detail.length() > 0) {
         detail = getString(R.string.listening_to, detail);
      }

      return detail;
   }

   /**
    * Get the ringtone, notification sound, or alarm sound name.
    *
    * @param soundType The sound type which is one of the following: {@link #RINGTONE_TYPE}, {@link
    * #NOTIFICATION_TYPE}, {@link #ALARM_TYPE}.
    *
    * @return The name of the sound type.
    */
   private String getSoundTypeName(final int soundType) {
      int strId;

      // Only the three type constants are accepted. Any other value, such as a request code of 3
      // passed in by mistake, throws IllegalArgumentException.
      switch (soundType) {
         case RINGTONE_TYPE:
            strId = R.string.ringtone;
            break;
         case NOTIFICATION_TYPE:
            strId = R.string.notification_sound;
            break;
         case ALARM_TYPE:
            strId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return getString(strId);
   }

   @Override
   public final void onItemClick(final int trackIndex) {
      // Negative positions can come from the adapter when no row applies, so they are ignored.
      if (trackIndex < 0) {
         return;
      }

      playTrack(trackIndex);

      final String category = getEventName();
      final String action = getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
      if (playlist == null || !playlist.isValidIndex(trackIndex)) {
         return;
      }

      // The header shows the track title when the item exists. The info entry is added only in
      // that case, because onContextItemSelected needs a real item for it.
      AudioItem item = playlist.getItem(trackIndex);

      if (item != null) {
         menu.setHeaderTitle(item.title);

         menu.add(TRACK_INFO_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires telephony, matching the check setSoundFromTrack makes
      // later.
      if (ringtoneAllowed && hasTelephony()) {
         menu.add(TRACK_RINGTONE_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
         menu.add(TRACK_NOTIFICATION_SOUND_MENU_ID, trackIndex, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
         menu.add(TRACK_ALARM_SOUND_MENU_ID, trackIndex, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
         menu.add(TRACK_SHARE_MENU_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      final SharedPreferences settings = getAudioPreferences();
      // The stored name is parsed with valueOf, which throws for a name that is not a ShuffleMode
      // constant.
      final String storedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
      Playlist.ShuffleMode defaultMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

      // Without a stored choice, the mode falls back to the local playlist's, then to the
      // service's, then to SEQUENTIAL.
      if (defaultMode == null) {
         if (playlist != null) {
            defaultMode = playlist.shuffleMode;
         } else if (audioService != null) {
            defaultMode = audioService.getShuffleMode();
         } else {
            defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return defaultMode;
   }

   /**
    * Restores the scroll position to the index value saved by {@link #savePlaybackState()}.
    */
   private void restoreScrollPosition() {
      // Reads the activity-private preferences, not the shared audio file. The index defaults to
      // 0, the top of the list.
      final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

      if (settings != null) {
         final int listIndex = settings.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

         // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
         // example with an empty list, so 0 is stored instead.
         if (firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

         if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
               editor.putInt("listIndex", firstVisible);

               if (playlist != null) {
                  // The playback state name and the current index are stored alongside the scroll
                  // index, but only when a playlist exists.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void expandPlaylist() {
      final Intent intent =
         new Intent("com.gardario.Music70s.radio.Radio77109.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Radio77109_PlaylistManager.class);

      // Only an empty named shell with source, modes and owner is placed in the shared slot. The
      // manager fills it from the resource ids below and saves the result because
      // SAVE_AFTER_EXPANDING is true.
      final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Radio77109/radio_playlist_11";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Radio77109_PlaylistManager.setSharedPlaylist(builder.build());

      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio77109_track_files);
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio77109_track_titles);
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77109_track_descriptions);
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio77109_track_types);
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
         "Radio77109_playlist.json");
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      startService(intent);

      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
      // stopRefreshAnimation.
      startRefreshAnimation();
   }

   private void playTrack(final int trackIndex) {
      if (playlist != null) {
         // The local index moves first, so the highlighted row follows the choice even when no
         // service is bound.
         playlist.setCurrentIndex(trackIndex);
      }

      // The adapter is the one refreshPlaylistView installed. Without it, or for an index it has
      // no item for, nothing is played.
      final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      AudioItem currentItem = null;

      if (adapter != null) {
         currentItem = adapter.getItem(trackIndex);
      }

      if (currentItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updateNowPlaying call setTrackTitle again, because that
            // method sets the title only while titleView is null.
            titleView = null;

            // If the service was unbound, bindService is called with the same intent, and
            // onServiceConnected redraws the controls. Otherwise they are redrawn here.
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateNowPlaying();
            }
         }
      }
   }

   private void startRefreshAnimation() {
      boolean menuItemReady = true;

      // When the refresh item exists its action view is expanded now. When it does not, the
      // request is remembered and replayed by onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         menuItemReady = false;
      }

      startProgressWhenReady = menuItemReady;
   }

   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }

   /**
    * Update the UI text for title and time as well as the player buttons, if this activity's
    * playlist is playing.
    */
   private void updateNowPlaying() {
      // All display updates come from the service, and they are made only when the service holds
      // this activity's playlist, so another screen's playback is not shown here.
      if (audioService == null || !isPlaylistPlaying()) {
         return;
      }

      if (audioService.hasTrack()) {
         // The title is set only while titleView is null. Callers that want a fresh title, such as
         // playTrack, null the view first.
         if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
         }

         final int time = audioService.getPosition();
         setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

         // Restarts the one-second progress loop, which stops by itself once the service leaves
         // the playing state.
         if (audioService.isPlaying() && timeView != null) {
            timeView.postDelayed(progressUpdater, 1000L);
         }
      } else {
         setTimeText("0:00");
      }

      updateControlButtons(audioService.isPlaying());
   }

   private void updateControlButtons(final boolean playing) {
      // Play is hidden and pause shown only when the service is playing this activity's playlist.
      // In every other case play is shown and pause is hidden.
      final boolean showPlayer = playing && isPlaylistPlaying();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {
         if (showPlayer) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (showPlayer) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isPlaylistPlaying() {
      final Playlist servicePlaylist =
         (audioService != null && playlist != null ? audioService.getPlaylist() : null);
      // False when either the service or the playlist is missing. Otherwise the result comes from
      // Playlist.isSameAs.
      boolean playlistPlaying = (audioService != null && playlist != null
         && playlist.isSameAs(servicePlaylist));
      return playlistPlaying;
   }

   private void loadPlaylistFromCache(final long maxAgeMS) {
      final Intent intent =
         new Intent("com.gardario.Music70s.radio.Radio77109.PlaylistManager.action.LOAD", null,
            this,
            Radio77109_PlaylistManager.class);
      final String file = "Radio77109_playlist.json";
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", file);
      // The manager receives the file name and the maximum age in milliseconds, for example
      // 86,400,000 for one day.
      intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMS);
      startService(intent);
   }

   // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
   void clearTrackInfo() {
   }
   void refreshTrackInfoViews() {
   }
   void prepareTrackInfoDialog() {
   }

   /**
    * Clears the track info request and shows the track info dialog for the given track.
    */
   void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
      // The request is cleared at once. The dialog changes are posted to the handler, so they run
      // on the thread that owns it.
      infoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(GETTING_TRACK_INFO_DIALOG);
               setTrackInfo(trackItem, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               isNewBadHtml(trackItem.uri);
            }
         });
      }
   }

   /**
    * Fills the track info texts from the track and any stream metadata.
    */
   private void setTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
      String shoutcastInfo;

      // The no-metadata case is detected by comparing against the object that
      // TrackMetadata.empty() returns, alongside null.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         final String separator = System.getProperty("line.separator");
         // With a song title, the dialog title becomes the item title, a blank line, and the song
         // title. For example "Station" and "Song" give "Station", an empty line, then "Song".
         trackInfoTitle = metadata.getSongTitle().length() > 0
            ? trackItem.title + separator + separator + metadata.getSongTitle()
            : trackItem.title;
         // Builds five lines: online or offline (any non-zero status counts as online), current
         // and unique listeners, peak, maximum, and bitrate.
         shoutcastInfo = new StringBuilder()
            .append(getString(metadata.status != 0 ? R.string.metadata_status_online
               : R.string.metadata_status_offline)).append(separator)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
            .append(separator)
            .append(getString(R.string.metadata_peak_listeners,
               Integer.valueOf(metadata.peakListeners))).append(separator)
            .append(getString(R.string.metadata_max_listeners,
               Integer.valueOf(metadata.maxListeners))).append(separator)
            .append(getString(R.string.metadata_bitrate,
               Integer.valueOf(metadata.bitrate))).toString();
      } else {
         trackInfoTitle = trackItem.title;
         shoutcastInfo = "";
      }

      trackInfoShoutcast = shoutcastInfo;
      // Stream tracks carry no artist, album or year here, so those sections are hidden by
      // onPrepareDialog.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = trackItem.description;
   }

   private boolean isCachedFile(final String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * @return {@code true} if the URI is not the last one whose stream info could not be read.
    */
   private boolean isNewBadHtml(final String uri) {
      // A null URI returns false, so a live stream with no URI is never queried and gets empty
      // metadata.
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * Keeps the position and state of the service playlist in the given playlist and hands it to
    * the service.
    */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      // Callers assign the new playlist to the playlist field before calling this, so the matches
      // check below compares the service playlist with the new one.
      if (audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.prepare();

            // If the service playlist neither matches nor is the same as the new one, the method
            // returns without handing the new playlist to the service, and the service keeps
            // playing its own list.
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();

               // The service index is trusted only while it still points at the item being played.
               // Otherwise the playing item is found in the new playlist by equality and then by
               // URI, and the result stays -1 if there is no match.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                  audioService.getCurrentItem())) {
                  final AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);

                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's playback state is copied in, so the rows show the right play or pause
            // state after the swap.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void applyToolbarTheme(int color) {
      // A color of -1 means the color is read from the toolbar_theme attribute. If that attribute
      // does not resolve, themeColor keeps its earlier value.
      if (color == -1) {
         final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

         if (themeResId != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            themeColor = color;
         }
      } else {
         themeColor = color;
      }

      // The alternate color starts equal to themeColor and is replaced by the theme's accent color
      // when the theme resolves.
      themeColorAlt = themeColor;
      final int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

      if (toolbarThemeResId != 0) {
         themeColorAlt = ThemeUtils.getAccentColor(
            ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
      }

      // The play, pause and stop icons are tinted with SRC_IN, so their shapes keep their alpha
      // and take themeColor. The title and time texts get the same color.
      final ImageView playView = (ImageView)findViewById(R.id.play);

      if (playView != null) {
         playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      final ImageView pauseView = (ImageView)findViewById(R.id.pause);

      if (pauseView != null) {
         pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      final TextView trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null) {
         trackTitleView.setTextColor(themeColor);
      }

      final TextView currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null) {
         currentTimeView.setTextColor(themeColor);
      }

      final ImageView stopView = (ImageView)findViewById(R.id.stop);

      if (stopView != null) {
         stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void startBlinking() {
      if (blinkController != null) {
         blinkController.start();
      }
   }

   private void stopBlinking() {
      // Nothing happens while timeView is still null, so the blinker keeps running until the time
      // view exists.
      if (blinkController != null && timeView != null) {
         blinkController.stop();
         timeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      setTimeText("0:00");
   }

   /**
    * Call back for the play/pause button so the connection can be made.
    */
   private ServiceConnection playConnection = new ServiceConnection() {
      /**
       * Called when a connection to the Service has been established, with
       * the {@link android.os.IBinder} of the communication channel to the
       * Service.
       *
       * @param name The concrete component name of the service that has
       * been connected.
       * @param service The IBinder of the Service's communication channel,
       * which you can now make calls on.
       */
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service) {
         // The service instance is taken from the binder's serviceRef.
         final ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;

         updateNowPlaying();

         // A service paused on this playlist makes the time text blink again. onStop stopped the
         // blinker when the screen was hidden.
         if (audioService != null && isPlaylistPlaying()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no tracks gets this activity's playlist, with auto play off so the
            // hand-over starts nothing.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else {
               // When the service already holds the same playlist, its instance is adopted here
               // and in the adapter, so both share one current index and one playback state.
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;

                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  final RecyclerView.Adapter adapter = playlistView.getAdapter();

                  if (adapter != null) {
                     ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                  }
               }
            }

            // The same auto-play rule as in refreshPlaylistView: play when stopped, or when paused
            // on another playlist. Whichever of the playlist and the service arrives last makes
            // the decision.
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            final boolean mayAutoPlay =
               audioService.isStopped() || audioService.isPaused() && !samePlaylist;

            if (autoPlayTrack >= 0) {
               if (mayAutoPlay) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if (mayAutoPlay) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      /**
       * Called when a connection to the Service has been lost. This may
       * happen if the service has crashed or been killed.
       *
       * @param name The concrete component name of the service that has
       * been disconnected.
       */
      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection to the cache Service.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      /**
       * Called when a connection to the cache Service has been established, with the
       * {@link android.os.IBinder} of the communication channel to the Service.
       *
       * @param name The concrete component name of the service that has
       * been connected.
       * @param service The IBinder of the Service's communication channel,
       * which you can now make calls on.
       */
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service) {
         // The cache service is told to use audio_cache.dat as its current file and is queued to
         // merge Radio77109_cache.dat.
         final ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.queueMerge("Radio77109_cache.dat");
      }

      /**
       * Called when a connection to the cache Service has been lost. This may
       * happen if the service has crashed or been killed.
       *
       * @param name The concrete component name of the service that has
       * been disconnected.
       */
      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         // The downloader reference is dropped along with the binding. audioCacheService keeps its
         // last reference.
         cacheBound = false;
         cacheDownloader = null;
      }
   };

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {

      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * This method is called when the BroadcastReceiver is receiving an Intent
       * broadcast. Updates the player views when this activity's playlist is playing.
       *
       * @param context The Context in which the receiver is running.
       * @param intent The Intent being received.
       */
      @Override
      public void onReceive(final Context context, final Intent intent) {
         // Every broadcast is ignored unless the service is playing this activity's playlist, so
         // only the owning screen reacts.
         String intentAction = intent.getAction();

         if (!isPlaylistPlaying()) {
            return;
         }

         if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(intentAction)) {
            String stateType = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
            int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
            // The state extra is parsed with valueOf, so it has to be the exact name of a
            // PlaybackState constant.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateType);

            switch (state) {
               // Preparing shows the new title, switches to the pause button, stops any blinking
               // and resets the progress to 0:00 before the track starts.
               case Preparing:

                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updateControlButtons(true);
                  stopBlinking();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updateControlButtons(false);
                  stopBlinking();

                  // The title is cleared unless it already shows no_track, so a stopped player
                  // does not keep the old track name.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }

                  break;
               case Playing:
                  updateNowPlaying();
                  updateControlButtons(true);
                  stopBlinking();
                  break;
               // Paused switches back to the play button and flashes the time text until the next
               // state change.
               case Paused:
                  updateControlButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }

            // Every state change redraws the list so that the row icons follow the service.
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(intentAction)) {
            int pos;

            if (seekBar != null) {
               // The position extra defaults to 0 when it is missing, which shows 0:00.
               pos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);

               setTimeText(TimeFormatter.format(pos));
            } else {
               pos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }
         } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            String description
                  = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

            // An empty text becomes no_track. Otherwise, when the service is stopped and the line
            // is currently showing something other than no_track, the new text is replaced by an
            // empty string.
            if (description == null || description.length() == 0) {
               description = getString(R.string.no_track);
            } else {
               if (audioService != null) {
                  final boolean isStopped =
                     (audioService.getState() == AudioService.PlaybackState.Stopped);
                  final boolean breaking = (statusText != null
                     && !statusText.equals(getString(R.string.no_track)));

                  // A stopped service shows no text.
                  if (isStopped && breaking) {
                     description = "";
                  }
               }
            }

            setTrackTitle(description);
         } else if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(intentAction)
            && "com.gardario.Music70s.radio.broadcast.ERROR".equals(intentAction)) {
            String errorMessage =
               intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      /**
       * This method is called when the BroadcastReceiver is receiving an Intent
       * broadcast.
       *
       * @param context The Context in which the receiver is running.
       * @param intent The Intent being received.
       */
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String intentAction = intent.getAction();

         if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(intentAction);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         String intentAction = intent.getAction();

         if ("com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(intentAction)) {
            // Computed before the playlist is replaced. It is true when the service has no
            // playlist or holds the current one, and in that case the service also gets the loaded
            // list below.
            boolean playing = audioService != null && (audioService.getPlaylist() == null
                  || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            final Playlist loadedPlaylist = Radio77109_PlaylistManager.getSharedPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // A loaded playlist starts with repeat OFF and the stored shuffle mode, whatever
               // was saved in the file.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();
               // The loaded playlist is saved straight back through the shared slot, now carrying
               // these modes and the index synced from the service.
               savePlaylist();

               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updateNowPlaying();

               if (audioService != null && isPlaylistPlaying()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(intentAction)) {
            // When no saved file could be loaded, the playlist is rebuilt from the resource arrays
            // by expanding it.
            expandPlaylist();
         } else if ("com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(intentAction)) {
            boolean playing = audioService != null && (audioService.getPlaylist() == null
               || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            final Playlist loadedPlaylist = Radio77109_PlaylistManager.getSharedPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               // No save is sent here, because expandPlaylist already asked the manager to save
               // after expanding.
               refreshPlaylistView();

               if (playing) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner stops even when no playlist arrived in the shared slot.
            stopRefreshAnimation();
         } else if (!"com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(intentAction)
            && "com.gardario.Music70s.radio.Radio77109.PlaylistManager.broadcast.ERROR"
            .equals(intentAction)) {
            final String statusString =
               intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

            if (statusString != null) {
               // The status extra is parsed with valueOf. Only ERROR_EXPANDING has an effect,
               // which is to stop the spinner; other statuses are ignored.
               final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * The activity field has to be assigned before execute. doInBackground runs on a worker thread
    * and reads the activity's playlist and service fields directly.
    */
   final class CacheUpdateTask extends AsyncTask {
      Radio77109 activity;

      @Override
      protected final Object doInBackground(final Object[] objects) {
         boolean updated = false;

         if (activity.playlist != null && activity.audioCacheService != null) {
            // Queued downloads are started only while downloads are allowed, which
            // NetworkState.isDownloadAllowed reports.
            final boolean wifiConnected = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
               final boolean playlistPlaying =
                  activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When this playlist is not the one playing, the empty AudioItem stands in for the
               // current item, so isSameAs is false for every row.
               final AudioItem nowPlayingItem = playlistPlaying
                  ? activity.audioService.getCurrentItem() : AudioItem.empty();

               final int itemCount = activity.playlist.size();

               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  final AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     final String uri = item.uri;
                     final boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                     if (activity.audioCacheService.isRegistered(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // Clear the flag if the cached file no longer exists.
                        if (cacheItem.flagged) {
                           if (!activity.isCachedFile(cacheItem.fileName)) {
                              activity.audioCacheService.setFlagged(uri, false);
                              updated = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // Flag a downloaded item whose cached file exists.
                           if (activity.isCachedFile(cacheItem.fileName)) {
                              activity.audioCacheService.setFlagged(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri,
                                 CacheItem.CacheState.NONE);
                           }

                           updated = true;
                        }

                        final CacheItem.CacheState status = cacheItem.state;

                        // A queued item is resubmitted when downloads are allowed, but live
                        // streams and non-downloadable items are skipped.
                        if (wifiConnected && status == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.queueDownload(item.uri);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING
                           || status == CacheItem.CacheState.STREAMING)
                           && (!playlistPlaying || !isNowPlaying)) {
                           activity.audioCacheService.setStatus(uri,
                              CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }

                     // The current track takes its status from the service: STREAMING or PLAYING
                     // while playing, and PAUSED while paused. A stopped service leaves it
                     // unchanged.
                     if (playlistPlaying && isNowPlaying) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(uri,
                                 CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setStatus(uri,
                                 CacheItem.CacheState.PLAYING);
                           }

                           updated = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(uri,
                              CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service, only the flag and file checks run, and items with a
               // valid flagged file or a state other than DOWNLOADED are skipped.
               final int itemCount = activity.playlist.size();

               for (int i = 0; i < itemCount && !isCancelled(); i++) {
                  final AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     final String uri = item.uri;

                     // Only flag registered items.
                     if (activity.audioCacheService.isRegistered(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // For flagged items, remove the flag if the cached file no longer exists.
                        if (cacheItem.flagged) {
                           if (activity.isCachedFile(cacheItem.fileName)) {
                              continue;
                           }

                           activity.audioCacheService.setFlagged(uri, false);
                        } else {
                           // Flag downloaded items whose cached file exists.
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (activity.isCachedFile(cacheItem.fileName)) {
                              activity.audioCacheService.setFlagged(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri,
                                 CacheItem.CacheState.NONE);
                           }
                        }

                        updated = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            final AudioCacheService service = activity.audioCacheService;
         }

         // The boolean is boxed into the Object result and cast back to Boolean in onPostExecute.
         return updated;
      }

      @Override
      protected final void onCancelled() {

      }

      @Override
      protected final void onPostExecute(final Object object) {
         final Boolean updated = (Boolean)object;

         // onPostExecute runs on the main thread, so the list can be redrawn here, but only when
         // something changed and the task was not cancelled.
         if (!isCancelled() && updated && activity.playlistView != null) {
            final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
