/*
 * Shows a playlist of radio tracks and stations in a RecyclerView and drives playback through a
 * bound AudioService, sending it play, pause, stop, previous and next commands as service intents.
 * The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by Radio77116_PlaylistManager. That manager hands the result back through a static
 * shared playlist slot and a local broadcast, which PlaylistManagerReceiver picks up. The service
 * binding and three broadcast receivers are set up in onStart and released in onStop.
 * AudioServiceReceiver updates the title, time text, play and pause buttons and blinking only
 * while the service is on this activity's playlist. Context menu groups can set a track as a
 * ringtone, notification or alarm sound after settings and storage permission checks, share it,
 * show its track info through two managed dialogs, or manage its download cache.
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

import com.gardario.Music70s.radio.CacheItem.CacheState;
import com.gardario.Music70s.radio.Playlist.PlaylistSource;
import com.gardario.Music70s.radio.Playlist.RepeatMode;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio77116 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener  {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance; it is consulted only by
     * isParentReachable, which asks it about the "material" theme.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();
    /**
     * Background color reported by onToolbarSwatchReady and applied to the music_controls layout;
     * it stays 0 until a swatch other than -1 arrives.
     */
    private int     swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText" and reapplied in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String  statusText;
    /**
     * Null until the first connection and again after onDestroy; onServiceDisconnected only clears
     * serviceBound and leaves this reference in place.
     */
    private AudioService        audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the download and delete actions of the context menu send intents to
     * AudioCacheService instead of calling it, and cancelling a download does nothing.
     */
    private AudioCacheService      audioCacheService;
    private SetRingtoneReceiver    setSoundReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of per-track cache states; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask      cacheSyncTask;
    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View                         trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is captured in onSaveInstanceState only while the
     * dialog is showing, reset to 0 for each new result, and reapplied by a posted scrollTo once
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. setTrackInfo fills them, onPrepareDialog reads them,
     * and each is saved and restored through the instance state so the dialog can be rebuilt after
     * recreation. setTrackInfo sets artist, album and year to empty, so their rows stay hidden
     * unless restored values say otherwise.
     */
    String trackInfoTitle;
    String   trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String   trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the menu action until showTrackInfo or
     * a cancel clears it. It is saved as "GettingTrackInfo", and onCreate treats a restored value
     * as an open dialog when choosing the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask             trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. While it is unchanged, a new
     * request for that stream shows empty metadata without fetching, and a successful fetch resets
     * it to null. It is declared volatile, so every thread reads the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding into a loaded playlist. It switches
     * onCreate between loading and building directly, and gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service clears
     * it, so track 0 is tried at most once.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    protected RecyclerView   recyclerView;
    protected LinearLayoutManager
             layoutManager;
    /**
     * Refresh action of the options menu; it is null before the menu is created and whenever
     * needRefreshAction is false, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem                  refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
     * it, and it survives recreation through the instance state.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK button or cancel clears it,
     * and onPrepareDialog and onSaveInstanceState consult it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected and the manager broadcasts may replace it
     * with another instance, including the service's own when both describe the same list.
     */
    private Playlist       playlist;
    private CacheRequest cacheTask;
    private SeekBar               seekBar;
    private TextView   timeCurrentView;
    private TextView           trackTitleView;
    private ImageButton        playButton;
    private ImageButton        pauseButton;
    private ImageButton         stopButton;
    /**
     * Station named in the fallback share text; it is -1 until onCreate picks the default index.
     */
    int stationIndex = -1;
    /**
     * Sound request carried across the rationale dialog, the system settings screen and the
     * permission result; -1 in both fields means nothing is pending. The type here is the menu
     * group 1 to 3, not a RingtoneManager type.
     */
    private int                pendingSoundType = -1;
    private int                pendingItemIndex = -1;
    private PlayerType         playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each message changes the text of the same instance
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Defaults used until applyToolbarTheme derives colors from the toolbar theme or the swatch
     * callback.
     */
    private int accentColor = 0xDFFFFFFF;
    private int textColor = 0xdfffffff;
    /**
     * serviceBinding marks a bindService call in flight and serviceBound a live connection;
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink gives the time text; the Blinker runnable flips it on each
     * call.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here run on that
     * thread's looper; the track-info code uses it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int      rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state. -1 means none, and it is reset to -1 after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService, bound in onStart or playTrack and released in onStop. The
     * connect callback seeds or adopts the service's playlist before it runs any pending
     * auto-play.
     */
    private ServiceConnection playlistServiceConnection =  new ServiceConnection() {
    @Override
       public void onServiceConnected(ComponentName arg0, IBinder arg1) {
           // The binder is a ServiceBinder whose serviceRef leads back to the service, giving this
           // activity direct calls into it.
           audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
           serviceBound = true;
           // Refreshes the title, time and buttons; this does nothing unless the service is
           // already on this activity's playlist.
           updatePlaybackState();
           if ((audioService != null) && isPlayingThisPlaylist()
                   && (audioService.getState() == AudioService.PlaybackState.Paused)) {
               startBlinking();
           }
           // An empty service gets this playlist without starting playback. If the service holds
           // the same list, the activity switches to the service's instance so the current index
           // and state are shared, and the adapter is pointed at it as well. A service on a
           // different list is left alone.
           if ((playlist != null) && (audioService != null)) {
               Playlist serviceList = audioService.getPlaylist();
               if ((serviceList == null) || (serviceList.size() == 0)) {
                   audioService.setPlaylist(playlist);
                   // playerType is set to 3 on every path in this activity that hands the service
                   // a playlist or starts a track.
                   audioService.playerType = 3;
                   audioService.setAutoPlay(false);
               }
                else if (playlist.isSameAs(serviceList)) {
                   playlist = serviceList;
                   audioService.playerType = 3;
                   audioService.setAutoPlay(false);
                   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                   if (adapter != null) {
                       adapter.setPlaylist(serviceList);
                   }
               }
               // An explicit track from the launching intent takes priority over the generic
               // auto-play of track 0. Each is cleared so it fires only once. As in the list
               // refresh, a track starts only when the service is stopped, or paused on another
               // playlist.
               boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
               boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && ! playingThis;
               if (autoPlayTrack >= 0) {
                   if (mayAutoPlay) {
                       playTrack(autoPlayTrack);
                   }
                   autoPlayTrack = -1;
                   autoPlayPending = false;
               }
               else if (autoPlayPending) {
                   if (mayAutoPlay) {
                       playTrack(0);
                   }
                   autoPlayPending = false;
               }
           }
       }
    @Override
   public void onServiceDisconnected(ComponentName arg0) {
           serviceBound = false;
       }
    };
    /**
     * Connection for the cache service. On connect it selects "audio_cache.dat" as the current
     * file and queues a merge of this activity's own cache file into it; on disconnect the pending
     * cache request is dropped.
     */
    private ServiceConnection cacheServiceConnection
            = new ServiceConnection() {
    @Override
       public void onServiceConnected(ComponentName className, IBinder binder) {
           audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
           cacheServiceBound = true;
           audioCacheService.setCurrentFile("audio_cache.dat");
           audioCacheService.queueMerge("Radio77116_cache.dat");
       }
    @Override
    public void onServiceDisconnected(ComponentName className) {
           cacheServiceBound = false;
           cacheTask = null;
       }
    };
    // Blinks the elapsed time while playback is paused.
   private Blinker blinker = new Blinker(new Runnable() {
    @Override
       public void run() {
           if (timeCurrentView != null) {
               // Each run shows the time if it was hidden and hides it otherwise; the Blinker
               // decides when runs happen.
               timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
               blinkVisible = ! blinkVisible;
           }
       }
    });
    /**
     * Refreshes the seek bar and time text from the service position and reposts itself one second
     * later while the service is playing; once playback stops, it is not reposted. A position of
     * -1 shows "0:00". It is posted on the seek bar when one exists and on the time view
     * otherwise, which is why onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
    @Override
       public void run() {
           if (audioService != null) {
               if (seekBar != null) {
                   int curPos = audioService.getPosition();
                   if (curPos != -1) {
                       seekBar.setProgress(curPos);
                       setTimeText(TimeFormatter.format(curPos));
                   }
                   else {
                       // The seek bar receives the -1 position as is, while the text shows "0:00".
                       seekBar.setProgress(curPos);
                       setTimeText("0:00");
                   }
                   if (audioService.isPlaying()) {
                       int delayMillisec = 1000;
                       seekBar.postDelayed(progressUpdater, delayMillisec);
                   }
               }
               else {
                   int curPos = audioService.getPosition();
                   if (curPos != -1) {
                       setTimeText(TimeFormatter.format(curPos));
                   }
                   else {
                       setTimeText("0:00");
                   }
                   if (audioService.isPlaying()) {
                       int delayMillisec = 1000;
                       timeCurrentView.postDelayed(progressUpdater, delayMillisec);
                   }
               }
           }
       }
   };

    /**
     * Builds share text for a track. With a title, the non-empty details are appended in brackets
     * in the order album, artist, year; for example title "Song", album "Live", artist "Band" and
     * an empty year give "Song (Live, Band)". A remote item gets its uri added after a space.
     * Without a title only the uri is used, and an item with neither yields an empty string, which
     * callers replace with the station description.
     */
    private String describeTrack(AudioItem audioItem) {
       String desc = "";
       if (audioItem != null) {
           String firstValue = audioItem.title;
           if ((firstValue != null) && (firstValue.length() > 0)) {
               String album = audioItem.album;
               String artist = audioItem.artist;
               String year = audioItem.year;
               boolean hasAlbum = (album != null) && (album.length() > 0);
               boolean hasArtist = (artist != null) && (artist.length() > 0);
               boolean hasYear = (year != null) && (year.length() > 0);
               if (hasAlbum || hasArtist || hasYear) {
                   String details = firstValue + " (";
                   if (hasAlbum) {
                       details += album;
                       if (hasArtist) {
                           details += ", " + artist;
                       }
                       if (hasYear) {
                           details += ", " + year;
                       }
                   }
                   else if (hasArtist) {
                       details += artist;
                       if (hasYear) {
                           details += ", " + year;
                       }
                   }
                   else if (hasYear) {
                       details += year;
                   }
                   firstValue = details + ")";
               }
               if (audioItem.isRemote()) {
                   desc = ((firstValue.length() > 0) ? firstValue + " " : firstValue) + audioItem.uri;
               }
               else {
                   desc = firstValue;
               }
           }
           else {
               String url = audioItem.uri;
               if ((url != null) && (url.length() > 0)) {
                   desc = audioItem.uri;
               }
           }
       }
       // A non-empty description is filled into the listening_to string; an empty one is returned
       // as is.
       if (desc.length() == 0) {
           return desc;
       }
       return getString(R.string.listening_to, desc);
    }

    /**
     * Entry point for setting a sound once write settings are allowed. It records the request,
     * then either asks for storage write permission or calls startSetSound directly when that
     * permission is already granted.
     */
    private void checkPermissionAndSetSound(int requestType, int itemIndex) {
       pendingSoundType = requestType;
       pendingItemIndex = itemIndex;
       // requestType doubles as the permission request code, and onRequestPermissionsResult maps
       // codes 1 to 3 back to a sound type.
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
           // When the system asks for a rationale, a confirm dialog explains the need first; OK
           // issues the request, while Cancel or back clears the pending request.
           if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               String msg = getString(R.string.file_save_permission_request);
               showConfirmDialog(msg , new DialogInterface.OnClickListener() {
               @Override
                   public void onClick(DialogInterface dialog, int which) {
                       switch (which) {
                           case DialogInterface.BUTTON_POSITIVE: {
                               // The request code is read from pendingSoundType, which still holds
                               // requestType while the dialog is open.
                               ActivityCompat.requestPermissions(Radio77116.this,
                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                               break;

                           }
                           case DialogInterface.BUTTON_NEGATIVE:
                           default: {
                               pendingSoundType = -1;
                               pendingItemIndex = -1;
                               return;
                           }
                       }
                   }
               }, new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                           pendingSoundType = -1;
                           pendingItemIndex = -1;
                           }
            });
               return;
           }
           // Without a rationale the request goes straight out; the outcome arrives in
           // onRequestPermissionsResult, where the pending fields are read and cleared.
           ActivityCompat.requestPermissions(this,
                   new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
           return;
       }
       // The request type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
       switch (requestType) {
           case 1: {
               startSetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
           }
           case 2: {
               startSetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
           }
           case 3: {
               startSetSound(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
           }
       }
       // The pending request is cleared even when requestType matched none of the cases.
       pendingSoundType = -1;
       pendingItemIndex = -1;
    }

    /**
     * Asks Radio77116_PlaylistManager to load the saved playlist file, passing the oldest age it
     * will accept. onCreate passes 0 while the track-info dialog is up and one day otherwise, and
     * onRestart passes one day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
       Intent msgIntent = new Intent("com.gardario.Music70s.radio.Radio77116.PlaylistManager.action.LOAD", null, this, Radio77116_PlaylistManager.class);
       String filename = "Radio77116_playlist.json";
       msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
       msgIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
       startService(msgIntent);
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo() {
    }
    void refreshTrackInfoViews() {
    }
    void prepareTrackInfoDialog() {
    }

    /**
     * Called by the metadata task listener. It clears the pending item and task at once, so a
     * state save no longer records a fetch in progress. The dialog swap is then posted to the
     * handler: the progress dialog is removed, the texts are filled, the scroll resets to the top,
     * and dialog 2 is shown so its onPrepareDialog reads the new texts.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
       trackInfoTask = null;
       trackInfoItem = null;
       if (handler != null) {
           handler.post(new Runnable() {
               @Override
               public void run() {
                   removeDialog(3);
                   setTrackInfo(item, metadata);
                   trackInfoScrollY = 0;
                   showingTrackInfo = true;
                   showDialog(2);
                   isNewBadHtml(item.uri);
               }
           });
       }
    }

    /**
     * The mode is written into both the activity's playlist and the service's, which may be
     * separate objects. It is also stored as PLAYLIST_MODE, the value getShuffleMode reads first,
     * and commit writes it synchronously. A null or empty message shows no toast, which is how the
     * menu items call it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
       if (playlist != null) {
           playlist.shuffleMode = shuffleMode;
       }
       Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
       if (servicePlaylist != null) {
           servicePlaylist.shuffleMode = shuffleMode;
       }
       SharedPreferences preferences = getAudioPreferences();
       if (preferences != null) {
           SharedPreferences.Editor editor = preferences.edit();
           if (editor != null) {
               editor.putString("PLAYLIST_MODE", shuffleMode.name());
               editor.commit();
           }
       }
       if ((message != null) && (message.length() > 0)) {
           showToast(message);
       }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is set, and REPEAT_MODE is stored. PlaylistManagerReceiver resets playlists that arrive from
     * the manager to OFF.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
       if (audioService != null) {
           audioService.setRepeatMode(repeatMode);
       }
       if (playlist != null) {
           playlist.repeatMode = repeatMode;
       }
       SharedPreferences preferences = getAudioPreferences();
       if (preferences != null) {
           SharedPreferences.Editor editor = preferences.edit();
           if (editor != null) {
               editor.putString("REPEAT_MODE", repeatMode.name());
               editor.commit();
           }
       }
       if ((message != null) && (message.length() > 0)) {
           showToast(message);
       }
    }

    /**
     * Fills the dialog texts. With real metadata, the current song follows the item title after a
     * blank line; for example, item title "Station" and song "Tune" give "Station", an empty line,
     * then "Tune". The stream text lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Metadata is compared by reference with TrackMetadata.empty(), and
     * artist, album and year are cleared so those rows hide.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
       String streamText;
       if ((metadata != null) && (metadata != TrackMetadata.empty())) {
           String newline = System.getProperty("line.separator");
           trackInfoTitle = (metadata.getSongTitle().length() > 0)
                   ? item.title + newline + newline + metadata.getSongTitle()
                   : item.title;
           // A non-zero metadata.status counts as online.
           streamText = getString((metadata.status != 0)
                           ? R.string.metadata_status_online
                           : R.string.metadata_status_offline)
                   + newline + getString(R.string.metadata_current_listeners,
                   Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                   + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                   + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                   + newline + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
       }
       else {
           trackInfoTitle = item.title;
           streamText = "";
       }
       trackInfoShoutcast = streamText;
       trackInfoArtist = "";
       trackInfoAlbum = "";
       trackInfoYear = "";
       trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
       DialogInterface.OnCancelListener cancelListener) {
       new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

		/**
		 * Shows the play button when not playing and the pause button otherwise. Playing counts
		 * only when the service is on this playlist, so another list playing leaves play visible
		 * here. Both buttons are looked up lazily because they come from the inflated controls
		 * stub.
		 */
		private void updatePlayPauseButtons(boolean playing) {
       playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
           playButton = (ImageButton) findViewById(R.id.play);
       }
       if (playButton != null) {
           if (playing) {
               playButton.setVisibility(View.GONE);
           }
           else {
               playButton.setVisibility(View.VISIBLE);
           }
       }
       if (pauseButton == null) {
           pauseButton = (ImageButton) findViewById(R.id.pause);
       }
       if (pauseButton != null) {
           if (playing) {
               pauseButton.setVisibility(View.VISIBLE);
           }
           else {
               pauseButton.setVisibility(View.GONE);
           }
       }
    }

    /**
     * True only when the cache service is connected and the path it maps the name to exists as a
     * file; a null or empty name gives false.
     */
    private boolean cachedFileExists(String path) {
       return (audioCacheService != null) && (path != null) && (path.length() > 0)
               && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from the last failed one. With no recorded failure
     * every non-null uri counts as new, and null never does.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && ! html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not yet change system settings. It records the request, and OK opens
     * the system write-settings screen for this package with request code 50, from which
     * onActivityResult resumes into the storage step. Cancel clears the pending request.
     */
    private void requestWriteSettingsAndSetSound(int soundType, int selectedIndex) {
       pendingSoundType = soundType;
       pendingItemIndex = selectedIndex;
       String msg = getString(R.string.write_settings_permission_request);
       showConfirmDialog(msg, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                   case DialogInterface.BUTTON_POSITIVE:
                       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                       intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                       startActivityForResult(intent, 50);
                       break;

                   case DialogInterface.BUTTON_NEGATIVE:
                   default: {
                       pendingSoundType = -1;
                       pendingItemIndex = -1;
                       break;
                   }
               }
           }
       }, new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
               pendingSoundType = -1;
               pendingItemIndex = -1;
           }
       });
    }

    // Makes the service use the reloaded playlist, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
       // Nothing happens without a service, and a service with no playlist simply receives the new
       // one.
       if ((audioService != null) && (newPlaylist != null)) {
           Playlist servicePlaylist = audioService.getPlaylist();
           if (servicePlaylist != null) {
               Playlist.prepare();
               // The service is on a list other than the one this activity held; if that list is
               // not the same as the new one either, the service is playing something else and is
               // left untouched.
               if (! servicePlaylist.matches(playlist)) {
                   if (! servicePlaylist.isSameAs(newPlaylist)) {
                       return;
                   }
                   // The reloaded list may order tracks differently, so the index is found again
                   // when the service's own index no longer holds its current item: first by item,
                   // then by uri. For example, if index 4 of the service's list no longer holds
                   // its current item and that item sits at 2 in the new list, the new list's
                   // index becomes 2. An index of -1 or out of range leaves the new list's index
                   // as it was.
                   int index = servicePlaylist.getCurrentIndex();
                   if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                       AudioItem currentItem = audioService.getCurrentItem();
                       if (currentItem != null) {
                           index = newPlaylist.indexOf(currentItem);
                           if (index == -1) {
                               index = newPlaylist.indexOfUri(currentItem.uri);
                           }
                       }
                       else {
                           index = -1;
                       }
                   }
                   if (newPlaylist.isValidIndex(index)) {
                       newPlaylist.setCurrentIndex(index);
                   }
               }
               // The service's playback state is copied, so the new playlist reports the same
               // state the service is in.
               newPlaylist.playbackState = audioService.getState();
           }
           audioService.setPlaylist(newPlaylist);
           audioService.playerType = 3;
       }
    }

    /**
     * Null or empty messages are dropped. The first message creates the Toast, and later ones
     * change its text and show it again.
     */
    private void showToast(String msg) {
       if ((msg != null) && (msg.length() > 0)) {
           if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
           }
           if (toast != null) {
               toast.setText(msg);
               toast.show();
           }
       }
    }

    /**
     * A toolbar color of -1 means none was supplied; the color then comes from the toolbar_theme
     * attribute, and if that attribute is missing the previous accentColor stays. textColor starts
     * as the accent and is refined from the same theme. The accent tints the play, pause and stop
     * icons and colors the title and time texts.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
       if (toolbarTextColor == -1) {
           int toolbarRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
           if (toolbarRes != 0) {
               toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarRes));
               accentColor = toolbarTextColor;
           }
       }
       else {
           accentColor = toolbarTextColor;
       }
       textColor = accentColor;
       int toolbarRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
       if (toolbarRes != 0) {
           textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarRes), accentColor);
       }
       ImageView imageView = (ImageView) findViewById(R.id.play);
       if (imageView != null) {
           imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }
       imageView = (ImageView) findViewById(R.id.pause);
       if (imageView != null) {
           imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }
       TextView textView = (TextView) findViewById(R.id.track_title);
       if (textView != null) {
           textView.setTextColor(accentColor);
       }
       textView = (TextView) findViewById(R.id.time_current);
       if (textView != null) {
           textView.setTextColor(accentColor);
       }
       imageView = (ImageView) findViewById(R.id.stop);
       if (imageView != null) {
           imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony; each failure
     * shows a long toast. On success, SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetSound(int selectedIndex, int selectedType) {
       if (isExternalStorageMounted()) {
           if (playlist != null) {
               AudioItem audioItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
               if (audioItem != null) {
                   if (audioItem.type.isLiveStream()) {
                       Toast.makeText(this, getString(R.string.unable_to_set_live_stream, // (ie. ringtone, notification sound, alarm)
                               getSoundTypeName(selectedType)), Toast.LENGTH_LONG).show();
                       return;
                   }
                   if (! hasTelephony() && (selectedType == RingtoneManager.TYPE_RINGTONE)) {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                       return;
                   }
                   Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                   serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                   serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                   serviceIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", selectedType);
                   startService(serviceIntent);
               }
               else {
                   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
           }
           else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       }
       else {
           Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(selectedType)),
                   Toast.LENGTH_LONG).show();
       }
    }

    /**
     * The time view is looked up once and kept; onStop does not clear this reference.
     */
    private void setTimeText(String timeText) {
       if (timeCurrentView == null) {
           timeCurrentView = (TextView) findViewById(R.id.time_current);
       }
       if (timeCurrentView != null) {
           timeCurrentView.setText(timeText);
       }
    }

    /**
     * Makes the index current in the activity's playlist, hands that playlist to the service with
     * auto-play off, and sends a play intent carrying the index. The service is contacted only
     * when the adapter returns an item for the index and the service is set. Clearing
     * trackTitleView makes the next updatePlaybackState rewrite the title. Without a binding, the
     * same play intent is used to bind; otherwise the state is refreshed at once.
     */
    private void playTrack(int index) {
       if (playlist != null) {
           playlist.setCurrentIndex(index);
       }
       PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
       AudioItem item = (adapter != null) ?  adapter.getItem(index) : null;
       if (item != null) {
           if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               msgIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
               startService(msgIntent);
               trackTitleView = null;
               if ( ! serviceBound) {
                   serviceBinding = true;
                   bindService(msgIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
               }
               else {
                   updatePlaybackState();
               }
           }
       }
    }

    /**
     * The text is stored first, so statusText keeps it for saving even when no title view exists.
     */
    private void setTrackTitle(String trackTitle) {
       statusText = trackTitle;
       if (trackTitleView == null) {
           trackTitleView = (TextView) findViewById(R.id.track_title);
       }
       if (trackTitleView != null) {
           trackTitleView.setText(trackTitle);
       }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
       int type = -1;
       switch (soundType) {
           case RingtoneManager.TYPE_ALARM: {
               type = R.string.alarm_sound;
               break;
           }
           case RingtoneManager.TYPE_NOTIFICATION: {
               type = R.string.notification_sound;
               break;
           }
           case RingtoneManager.TYPE_RINGTONE: {
               type = R.string.ringtone;
               break;
           }
           default: {
               throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
           }
       }
       return getString(type);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventKey() {
       return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the track resource arrays. A shell playlist with the name,
     * automatic source, stored shuffle mode, repeat off and this class as owner is placed in the
     * manager's shared slot before the service starts; the result is later read from that same
     * slot. The intent carries the four resource arrays and the file to save into after expanding.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
       Intent intent = new Intent("com.gardario.Music70s.radio.Radio77116.PlaylistManager.action.EXPAND", null,
               getApplicationContext(), Radio77116_PlaylistManager.class);
       Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
       expander.name = "Radio77116/radio_playlist_18";
       expander.source = PlaylistSource.AUTOMATIC;
       expander.shuffleMode = getShuffleMode();
       expander.repeatMode = RepeatMode.OFF;
       expander.ownerClassName = getClass().getName();
       Radio77116_PlaylistManager.setSharedPlaylist(expander.build());
       intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77116_track_files);
       intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77116_track_titles);
       intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77116_track_descriptions);
       intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77116_track_types);
       intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77116_playlist.json");
       intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
       startService(intent);
       startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved position. With a service present it also runs the one-time auto-play: an
     * explicit track from the intent first, otherwise track 0 if autoPlayPending is set. If the
     * service is not connected yet, both requests stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
       if (recyclerView == null) {
           return;
       }
       if (recyclerView.getAdapter() == null) {
           recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77116));
       }
       else {
           PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
           if (adapter != null) {
               adapter.setPlaylist(playlist);
           }
       }
       restoreListPosition();
       if ((playlist != null) && (audioService != null)) {
           if (autoPlayTrack >= 0) {
               boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
               // For example, if the service is playing, or paused on this same list, nothing
               // starts, yet autoPlayTrack is still cleared.
               if (audioService.isStopped() || audioService.isPaused() && ! playingThis) {
                   playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
           }
           else {
               if (! autoPlayPending) {
                   return;
               }
               boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || audioService.isPaused() && ! playingThis) {
                   playTrack(0);
               }
           }
           autoPlayPending = false;
       }
    }

    /**
     * Named preferences for the shuffle and repeat modes, kept apart from the activity's own
     * getPreferences file that stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
       return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode() {
       String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
       ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
       if (shuffleMode == null) {
           if (playlist != null) {
               shuffleMode = playlist.shuffleMode;
           }
           else if (audioService != null) {
               shuffleMode = audioService.getShuffleMode();
           }
           else {
               shuffleMode = ShuffleMode.SEQUENTIAL;
           }
       }
       return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
       SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
       if (preferences != null) {
           int index = preferences.getInt("listIndex", 0);
           if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
           }
       }
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index. It runs on every pause and before a refresh.
     */
    private void saveListState() {
       if (layoutManager != null) {
           int index = layoutManager.findFirstCompletelyVisibleItemPosition();
           int startIndex = (index != -1) ? index : 0;
           SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
           if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                   editor.putInt("listIndex", startIndex);
                   if (playlist != null) {
                       String value = playlist.playbackState.name();
                       editor.putString("playerState", value);
                       editor.putInt("currentTrack", playlist.getCurrentIndex());
                   }
                   editor.commit();
               }
           }
       }
    }

    /**
     * Stopping also forces the time text visible, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
       if ((blinker != null) && (timeCurrentView != null)) {
           blinker.stop();
           timeCurrentView.setVisibility(View.VISIBLE);
       }
    }

    /**
     * Compares this activity's playlist with the service's using isSameAs; false when either is
     * missing.
     */
    private boolean isPlayingThisPlaylist() {
       boolean result = (audioService != null)
               && (playlist != null)
               && playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

    /**
     * The write-settings grant exists only from API 23 (M); earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
       return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    /**
     * Resets both the seek bar and the time text to zero.
     */
    private void resetProgress() {
       if (seekBar == null) {
           seekBar = (SeekBar) findViewById(R.id.seekbar);
       }
       if (seekBar != null) {
           seekBar.setProgress(0);
       }
       setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE is the only type
     * treated as absent, so any other reported phone type, such as SIP, allows ringtone entries.
     */
    private boolean hasTelephony() {
       boolean result = false;
       TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       if (tm == null) {
           result = true;
       }
       else {
           int phoneType = tm.getPhoneType();
           switch (phoneType) {
               case TelephonyManager.PHONE_TYPE_NONE: {
                   break;
               }
               case TelephonyManager.PHONE_TYPE_CDMA:
               case TelephonyManager.PHONE_TYPE_GSM:
               default: {
                   result = true;
               }
           }
       }
       return result;
    }

    private static boolean isExternalStorageMounted() {
       return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a progress indicator; if the menu is not built yet, the
     * request is kept in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
       if (refreshMenuItem != null) {
           MenuItemCompat.expandActionView(refreshMenuItem);
           startProgressPending = false;
       }
       else {
           startProgressPending = true;
       }
    }

    /**
     * Collapses the action when it exists and clears any deferred start either way.
     */
    private void stopRefreshAnimation() {
       if (refreshMenuItem != null) {
           MenuItemCompat.collapseActionView(refreshMenuItem);
       }
       startProgressPending = false;
    }

    private void startBlinking() {
       if (blinker != null) {
           blinker.start();
       }
    }

    /**
     * Acts only while the service is on this playlist. With a track loaded it sets the title if no
     * title view is cached, shows the position, and schedules progressUpdater one second ahead
     * while playing; without a track the time reads "0:00". The buttons follow the service's
     * playing flag.
     */
    private void updatePlaybackState() {
       if ((audioService != null) && isPlayingThisPlaylist()) {
           if (audioService.hasTrack()) {
               if (trackTitleView == null) {
                   setTrackTitle(audioService.getNowPlayingText());
               }
               int curPos = audioService.getPosition();
               setTimeText((curPos != -1) ? TimeFormatter.format(curPos) : "0:00");
               if (audioService.isPlaying() && (timeCurrentView != null)) {
                   int delayMillisec = 1000;
                   timeCurrentView.postDelayed(progressUpdater, delayMillisec);
               }
           }
           else {
               setTimeText("0:00");
           }
           updatePlayPauseButtons(audioService.isPlaying());
       }
    }

    /**
     * Publishes the current playlist in the manager's shared slot and asks it to write the JSON
     * file; the PLAYLIST_SAVED broadcast that follows gets no handling in the receiver.
     */
    private void savePlaylist() {
       Intent intent = new Intent("com.gardario.Music70s.radio.Radio77116.PlaylistManager.action.SAVE", null, this,
               Radio77116_PlaylistManager.class);
       intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77116_playlist.json");
       Radio77116_PlaylistManager.setSharedPlaylist(playlist);
       startService(intent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onItemClick(int position) {
       if (position < 0) {
           return;
       }
       playTrack(position);
       getEventKey();
       getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and the action as its group: 6 for track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. Info is offered only when
     * the item exists, and ringtone also needs telephony. An invalid position produces an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
       if ((playlist != null) && playlist.isValidIndex(position)) {
           AudioItem audioItem = playlist.getItem(position);
           if (audioItem != null) {
               menu.setHeaderTitle(audioItem.title);
               int infoGroup = 6;
               menu.add(infoGroup, position, 0, R.string.audio_context_menu_track_info);
           }
           else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
           }
           if (ringtoneEnabled && hasTelephony()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
           }
           if (notificationEnabled) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
           }
           if (alarmEnabled) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
           }
           if (shareEnabled) {
               menu.add(4, position, 0, R.string.audio_context_menu_share);
           }
       }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
       return getString(R.string.Radio77116_activity_title);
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
       return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
       return false;
    }

    /**
     * Delegates to the shared theme helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
       return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
       return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, it continues into the storage permission step; otherwise the request
     * is dropped. The superclass is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == 50) {
           if (canWriteSettings()) {
               if ((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                   checkPermissionAndSetSound(pendingSoundType, pendingItemIndex);
               }
           }
           else {
               pendingSoundType = -1;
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
           int viewId = v.getId();
           switch (viewId) {
               // Play hands the playlist to the service and resumes at the playlist's current
               // index, or at 0 when there is no playlist.
               case R.id.play: {
                   if (audioService != null) {
                       audioService.setPlaylist(playlist);
                       audioService.playerType = 3;
                       Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                       int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                       msgIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                       msgIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                       startService(msgIntent);
                       getEventKey();
                       getActivityTitleForAnalytics();
                   }
                   break;
               }
               case R.id.pause: {
                   if (audioService != null) {
                       Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                       startService(msgIntent);
                   }
                   break;
               }
               case R.id.stop: {
                   if (audioService != null) {
                       Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                       startService(msgIntent);
                   }
                   break;
               }
               // When the service plays this list, it moves to the previous track itself.
               // Otherwise only the local current index moves and the list redraws, without
               // starting playback.
               case R.id.prev: {
                   if (isPlayingThisPlaylist()) {
                       Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                       startService(msgIntent);
                   }
                   else if (playlist != null) {
                       playlist.previous();
                       RecyclerView.Adapter adapter = recyclerView.getAdapter();
                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   }
                   else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
                   break;
               }
               // Same as previous; the local move passes AdvanceReason.MANUAL.
               case R.id.next: {
                   if (isPlayingThisPlaylist()) {
                       Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                       startService(msgIntent);
                   }
                   else if (playlist != null) {
                       playlist.next(Playlist.AdvanceReason.MANUAL);
                       RecyclerView.Adapter adapter = recyclerView.getAdapter();
                       if (adapter != null) {
                           adapter.notifyDataSetChanged();
                       }
                   }
                   else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
                   break;
               }
               case R.id.indicator_shuffle: {
                   // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode goes back to
                   // SEQUENTIAL, with a toast either way.
                   ShuffleMode shuffleMode = getShuffleMode();
                   switch (shuffleMode) {
                       case SEQUENTIAL: {
                           setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                           break;
                       }
                       default: {
                           setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                           break;
                       }
                   }
                   break;
               }
               case R.id.indicator_repeat: {
                   // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                   // cycle starts from OFF.
                   RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                   switch (repeatMode) {
                       case OFF: {
                           setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                           break;
                       }
                       case ONE_TRACK: {
                           setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                           break;
                       }
                       case ALL_TRACKS: {
                           setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                           break;
                       }
                   }
                   break;
               }
           }
       }
    }

    /**
     * Dispatches on the group chosen in onCreateItemContextMenu, plus download and playback groups
     * 11 to 19. Handled groups return true even when a guard skips the action, and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
       int position = item.getItemId();
       // The menu item id is the track position (see onCreateItemContextMenu); -1 is passed to
       // the superclass.
       if (position != -1) {
           switch (item.getGroupId()) {
               case 1: {
                   // Set as ringtone
                   if (ringtoneEnabled) {
                       // Write-settings access is checked before storage permission, so a missing
                       // settings grant goes through the system screen first and comes back
                       // through onActivityResult.
                       if (canWriteSettings()) {
                           checkPermissionAndSetSound(1, position);
                       }
                       else {
                           requestWriteSettingsAndSetSound(1, position);
                       }
                   }
                   break;
               }
               case 2: {
                   // Set as notification sound
                   if (notificationEnabled) {
                       if (canWriteSettings()) {
                           checkPermissionAndSetSound(2, position);
                       }
                       else {
                           requestWriteSettingsAndSetSound(2, position);
                       }
                   }
                   break;
               }
               case 3: {
                   // Set as alarm sound
                   if (alarmEnabled) {
                       if (canWriteSettings()) {
                           checkPermissionAndSetSound(3, position);
                       }
                       else {
                           requestWriteSettingsAndSetSound(3, position);
                       }
                   }
                   break;
               }
               case 4: {
                   // Share
                   if (shareEnabled) {
                       // Share text for the chosen track; when describeTrack yields nothing, the
                       // station name is used instead.
                       Intent playIntent = null;
                       if (playlist != null) {
                           AudioItem playItem = playlist.getItem(position);
                           if (playItem != null) {
                               String desc = describeTrack(playItem);
                               if (desc.length() == 0) {
                                   desc = getStationDescription();
                               }
                               playIntent = new Intent(Intent.ACTION_SEND);
                               playIntent.setType("text/plain");
                               playIntent.putExtra(Intent.EXTRA_TEXT, desc);
                           }
                           else {
                               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                           }
                       }
                       else {
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                       }
                       if (playIntent != null) {
                           startActivity(playIntent);
                       }
                   }
                   break;
               }
               case 6: {
                   // Track info
                   if (playlist != null) {
                       AudioItem playItem = playlist.getItem(position);
                       if (playItem != null) {
                           // The item is recorded first because showing dialog 3 runs
                           // onPrepareDialog, which reads it to start the fetch.
                           trackInfoItem = playItem;
                           showDialog(3);
                       }
                   }
                   break;
               }
               // Download, then play. A play intent for this position is wrapped in a
               // PendingIntent and given to the cache download as its completion intent. It
               // carries the player type, the playlist id, the manager's action prefix, the title
               // when non-empty, and a PendingIntent that loads the saved playlist. Each
               // PendingIntent gets its own code from RequestCodes.next().
               case 11: {
                   // Download, then play
                   if (playlist != null) {
                       AudioItem playItem = playlist.getItem(position);
                       if ((playItem != null) && playItem.isDownloadable() && ! playItem.type.isLiveStream()) {
                           int nextCode = RequestCodes.next();
                           Playlist currentPlaylist = playlist;
                           String title = playItem.title;
                           Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                   null, this, AudioService.class);
                           playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                           playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                           if (currentPlaylist != null) {
                               playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                           }
                           playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                   Radio77116_PlaylistManager.getActionPrefix());
                           if ((title != null) && ! title.isEmpty()) {
                               playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                           }
                           Intent loadIntent = Radio77116_PlaylistManager.buildLoadIntent(this, "Radio77116_playlist.json");
                           playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                   PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                           PendingIntent completeIntent = PendingIntent.getService(this, nextCode, playIntent, 0);
                           if (completeIntent != null) {
                               // A connected cache service takes the request directly; otherwise a
                               // DOWNLOAD intent starts the service with auto-play set and the
                               // same completion intent.
                               if (audioCacheService != null) {
                                   audioCacheService.download(playItem.uri, false, true, completeIntent);
                               }
                                else {
                                   Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                                   downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playItem.uri);
                                   downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                   downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", completeIntent);
                                   startService(downloadIntent);
                               }
                               getEventKey();
                               getActivityTitleForAnalytics();
                           }
                            else {
                               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                           }
                       }
                   }
                   break;
               }
               // Plain download without playing; live streams and items that are not downloadable
               // are skipped.
               case 12: {
                   // Download
                   if (playlist != null) {
                       AudioItem playItem = playlist.getItem(position);
                       if ((playItem != null) && playItem.isDownloadable() && ! playItem.type.isLiveStream()) {
                           if (audioCacheService == null) {
                               Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                       null, getApplicationContext(), AudioCacheService.class);
                               downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playItem.uri);
                               downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                               startService(downloadIntent);
                           }
                            else {
                               audioCacheService.queueDownload(playItem.uri);
                           }
                       }
                   }
                   break;
               }
               case 13: {
                   // Cancel download
                   if ((playlist != null) && (audioCacheService != null)) {
                       AudioItem playItem = playlist.getItem(position);
                       if (playItem != null) {
                           audioCacheService.cancelDownload(playItem.uri);
                       }
                   }
                   break;
               }
               // Groups 14 and 15 both start the track at this position.
               case 14:
               case 15: {
                   playTrack(position);
                   getEventKey();
                   getActivityTitleForAnalytics();
                   break;
               }
               // Pause and stop act only on the row that is the current track of the list the
               // service is playing; other rows are ignored.
               case 16: {
                   // Pause
                   if ((audioService != null) && (playlist != null)
                           && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                       audioService.playerType = 3;
                       audioService.setAutoPlay(false);
                       Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                       startService(audioIntent);
                   }
                   break;
               }
               case 17: {
                   // Stop
                   if ((audioService != null) && (playlist != null)
                           && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                       audioService.playerType = 3;
                       audioService.setAutoPlay(false);
                       Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                       startService(audioIntent);
                   }
                   break;
               }
               // Resets the stored download progress of the track to 0, stopping playback first if
               // it is the track being played. The list redraws only when something changed.
               case 18: {
                   // Clear cache status
                   if ((audioService != null) && (playlist != null)) {
                       boolean changed = false;
                       if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                           audioService.playerType = 3;
                           audioService.setAutoPlay(false);
                           audioService.stopPlayback();
                           if (audioCacheService != null) {
                               audioCacheService.setProgress(playlist.getUri(position), 0);
                           }
                           changed = true;
                       }
                        else if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getUri(position), 0);
                           changed = true;
                       }
                       if (changed) {
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null) {
                               adapter.notifyDataSetChanged();
                           }
                       }
                   }
                   break;
               }
               // Removes the cached file, either through the connected service or through a DELETE
               // intent that starts it.
               case 19: {
                   // Delete downloaded file
                   if (playlist != null) {
                       AudioItem playItem = playlist.getItem(position);
                       if (playItem != null) {
                           if (audioCacheService == null) {
                               Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                       null, getApplicationContext(), AudioCacheService.class);
                               deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playItem.uri);
                               startService(deleteIntent);
                           }
                           else {
                               audioCacheService.deleteCached(playItem.uri);
                           }
                       }
                   }
                   break;
               }
               default: {
                   return super.onContextItemSelected(item);
               }
           }
           return true;
       }
       return super.onContextItemSelected(item);
    }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, the
     * list and its layout manager exist before any playlist is shown, and saved state is read
     * before the playlist source is chosen because the track-info flags affect the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       broadcastManager = LocalBroadcastManager.getInstance(this);
       setToolbarTitle(R.string.Radio77116_activity_title);
       ViewStub ctrlView = (ViewStub) findViewById(R.id.music_controls);
       // With NO_ID the inflated view keeps the id from its own layout; if inflation yields no
       // view, the stub is hidden.
       if (ctrlView != null) {
           ctrlView.setLayoutResource(R.layout.radio_controls);
           ctrlView.setInflatedId(ViewStub.NO_ID);
           View v = ctrlView.inflate();
           if (v == null) {
               ctrlView.setVisibility(View.GONE);
           }
       }
       if (playButton == null) {
           playButton = (ImageButton) findViewById(R.id.play);
       }
       if (playButton != null) {
           playButton.setOnClickListener(this);
       }
       if (pauseButton == null) {
           pauseButton = (ImageButton) findViewById(R.id.pause);
       }
       if (pauseButton != null) {
           pauseButton.setOnClickListener(this);
       }
       if (stopButton == null) {
           stopButton = (ImageButton) findViewById(R.id.stop);
       }
       if (stopButton != null) {
           stopButton.setOnClickListener(this);
       }
       recyclerView = (RecyclerView) findViewById(R.id.recycler);
       recyclerView.setHasFixedSize(true);
       layoutManager = new LinearLayoutManager(this);
       recyclerView.setLayoutManager(layoutManager);
       // Picks the default station only while the field is still -1.
       if (stationIndex == -1) {
           stationIndex = StationNames.getDefaultIndex(this);
       }
       // A local flag, separate from the field: it also becomes true when a metadata fetch was
       // pending, since that dialog will reopen.
       boolean showingTrackInfo = false;
       if (savedInstanceState != null) {
           showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
           this.showingTrackInfo = showingTrackInfo;
           lastBadHtml = savedInstanceState.getString("LastBad7Html");
           trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
           if (trackInfoItem != null) {
               showingTrackInfo = true;
           }
           trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
           trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
           trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
           trackInfoYear = savedInstanceState.getString("TrackInfoYear");
           trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
           trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
           trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
           statusText = savedInstanceState.getString("StatusText");
           if (statusText != null) {
               setTrackTitle(statusText);
           }
           startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
           playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }
       boolean fromNotification = false;
       Intent intent = getIntent();
       if (intent != null) {
           // The intent's track extra is honored only on a fresh start; after recreation the
           // request was already handled.
           autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
           fromNotification = intent.getBooleanExtra("fromNotification", false);
       }
       // A fresh launch that did not come from a notification tries to auto-play track 0 once both
       // the playlist and the service are ready.
       autoPlayPending = (savedInstanceState == null) && ! fromNotification;
       // When the manager is idle, an expandable list is loaded from the saved file; otherwise the
       // list is built at once from the resource arrays and shown. When the manager is already
       // busy, its result arrives later by broadcast.
       if (! Radio77116_PlaylistManager.isLoadingOrExpanding(this)) {
           playlistExpandable = Playlist.isExpandable(this, R.array.Radio77116_track_types, R.array.Radio77116_track_files);
           if (playlistExpandable) {
               needRefreshAction = true;
               final long LOAD_ANYTIME = 0;
               final long ONE_DAY_MILLIS = 86400000;
               long maxAgeMillis = LOAD_ANYTIME;
               // Example: after recreation with the dialog up, either flag is true and
               // maxAgeMillis stays 0 (LOAD_ANYTIME); on a normal start it is one day, 86400000
               // ms.
               if (! this.showingTrackInfo && ! showingTrackInfo) {
                   maxAgeMillis = ONE_DAY_MILLIS;
               }
               loadPlaylist(maxAgeMillis);
           }
           else {
               Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
               expander.name = "Radio77116/radio_playlist_18";
               Playlist.PlaylistExpander tempExpander = expander.addTracks(this, R.array.Radio77116_track_files,
                       R.array.Radio77116_track_titles, R.array.Radio77116_track_descriptions, R.array.Radio77116_track_types);
               tempExpander.source = PlaylistSource.AUTOMATIC;
               tempExpander.shuffleMode = getShuffleMode();
               tempExpander.repeatMode = RepeatMode.OFF;
               tempExpander.ownerClassName = this.getClass().getName();
               playlist = tempExpander.build();
               refreshPlaylistView();
           }
       }
       else {
           // Only a fresh start recomputes expandability; after recreation the restored values
           // stand.
           if (savedInstanceState == null) {
               playlistExpandable = Playlist.isExpandable(this, R.array.Radio77116_track_types, R.array.Radio77116_track_files);
               needRefreshAction = playlistExpandable;
           }
           // If an expansion is already running, the refresh animation resumes.
           if (Radio77116_PlaylistManager.isExpanding(this)) {
               startRefreshAnimation();
           }
       }
       // Volume keys adjust the music stream while this screen is shown.
       setVolumeControlStream(AudioManager.STREAM_MUSIC);
       AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
       Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       if (display != null) {
           rotation = display.getRotation();
       }
       // -1 asks applyToolbarTheme to derive its colors from the toolbar theme.
       int theme = -1;
       applyToolbarTheme(theme);
    }

    /**
     * Managed dialogs: 2 shows the collected track info, and 3 is an indeterminate progress dialog
     * shown while the info is fetched. Dismissing dialog 2 clears showingTrackInfo. Cancelling
     * dialog 3 cancels the running task, drops the pending item and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
       Dialog dialog;
       switch (id) {
           case 2: {
               trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
               dialog = new AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialogInterface, int which) {
                               showingTrackInfo = false;
                           }
                       }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialogInterface) {
                               showingTrackInfo = false;
                           }
                       }).create();
               break;
           }
           case 3: {
               ProgressDialog progressDialog = new ProgressDialog(this);
               dialog = progressDialog;
               progressDialog.setMessage(getString(R.string.getting_track_info));
               progressDialog.setIndeterminate(true);
               progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialogInterface) {
                       if (trackInfoTask != null) {
                           trackInfoTask.cancel(true);
                           trackInfoTask = null;
                           trackInfoItem = null;
                           removeDialog(3);
                       }
                   }
               });
               break;
           }
           default: {
               dialog = super.onCreateDialog(id);
               break;
           }
       }
       return dialog;
    }

    /**
     * Share is placed in the toolbar when showShareAction is set and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a refresh requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)  {
       MenuInflater menuInflater = getMenuInflater();
       menuInflater.inflate(R.menu.radio_list_options_menu, menu);
       if (showShareAction) {
           MenuItem shareItem = menu.findItem(R.id.share);
           if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               if (shareItem != null) {
                   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                   shareItem.setIcon(R.drawable.ic_share_black_24dp);
               }
           }
       }
       else {
           menu.removeItem(R.id.share);
       }
       if (needRefreshAction) {
           refreshMenuItem = menu.findItem(R.id.refresh);
           if (startProgressPending) {
               startRefreshAnimation();
           }
       }
       else {
           refreshMenuItem = null;
           menu.removeItem(R.id.refresh);
       }
       return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
       super.onDelayedAdLoad();
       AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
       if (trackInfoTask != null) {
           trackInfoTask.cancel(true);
           trackInfoTask = null;
       }
       trackInfoItem = null;
       audioService = null;
       super.onDestroy();
    }

    /**
     * The shuffle options set the mode without a toast and report unhandled, so the superclass
     * also sees them; the repeat options are unhandled when there is no playlist. The result is
     * true if either this method or the superclass handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean handled = true;
       switch (item.getItemId()) {
           case R.id.goto_current_track: {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               break;
           }
           // Share text prefers the service's now-playing text unless it is the no_track string,
           // and adds the uri for a remote item. Without a service track it describes the
           // playlist's current item, and if the text is still empty it names the station.
           case R.id.share: {
               String shareMessage = "";
               if ((audioService != null) && audioService.hasTrack()) {
                   String title = audioService.getNowPlayingText();
                   if ((title != null) && (title.length() > 0)
                           && ! title.equals(getString(R.string.no_track))) {
                       shareMessage = getString(R.string.listening_to, title);
                   }
                   AudioItem currentItem = audioService.getCurrentItem();
                   if ((currentItem != null) && currentItem.isRemote()) {
                       if (shareMessage.length() > 0) {
                           shareMessage += " ";
                       }
                       shareMessage += currentItem.uri;
                   }
               }
               else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                   shareMessage = describeTrack(playlist.getCurrentItem());
               }
               if (shareMessage.length() == 0) {
                   shareMessage = getStationDescription();
               }
               Intent playIntent = new Intent(Intent.ACTION_SEND);
               playIntent.setType("text/plain");
               playIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
               startActivity(playIntent);
               break;
           }
           // The list position is saved before the playlist is expanded again, so
           // refreshPlaylistView can restore it when the expanded list is shown.
           case R.id.refresh: {
               saveListState();
               expandPlaylist();
               getEventKey();
               getActivityTitleForAnalytics();
               break;
           }
           case R.id.shuffle_mode_on: {
               setShuffleMode(ShuffleMode.SHUFFLE, null);
               handled = false;
               break;
           }
           case R.id.shuffle_mode_off: {
               setShuffleMode(ShuffleMode.SEQUENTIAL, null);
               handled = false;
               break;
           }
           case R.id.repeat_mode_off: {
               if (playlist != null) {
                   setRepeatMode(RepeatMode.OFF, null);
               }
               else {
                   handled = false;
               }
               break;
           }
           case R.id.repeat_mode_single: {
               if (playlist != null) {
                   setRepeatMode(RepeatMode.ONE_TRACK, null);
               }
               else {
                   handled = false;
               }
               break;
           }
           case R.id.repeat_mode_all: {
               if (playlist != null) {
                   setRepeatMode(RepeatMode.ALL_TRACKS, null);
               }
               else {
                   handled = false;
               }
               break;
           }
           case R.id.stop: {
               if (audioService != null) {
                   Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                   startService(msgIntent);
               }
               break;
           }
           default: {
               handled = false;
           }
       }
       return handled || super.onOptionsItemSelected(item);
    }

    private String getStationDescription() {
       return getString(R.string.listening_to, StationNames.getName(this, stationIndex));
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    public void onPause() {
       super.onPause();
       saveListState();
       retainedForConfigChange = false;
    }

    /**
     * For dialog 2, each row is shown with its text or hidden when empty, and the title falls back
     * to track_has_no_title. For dialog 3 this is where the metadata fetch starts, since prepare
     * runs each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       super.onPrepareDialog(id, dialog);
       switch (id) {
           case 2: {
               if (showingTrackInfo && (trackInfoView != null)) {
                   TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                   if (titleText != null) {
                       titleText.setText(
                               (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                   }
                   View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                   View artistLine = trackInfoView.findViewById(R.id.artist_line);
                   TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                   if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                       if (artistHeading != null) {
                           artistHeading.setVisibility(View.VISIBLE);
                       }
                       if (artistLine != null) {
                           artistLine.setVisibility(View.VISIBLE);
                       }
                       if (artistText != null) {
                           artistText.setText(trackInfoArtist);
                           artistText.setVisibility(View.VISIBLE);
                       }
                   }
                   else {
                       if (artistHeading != null) {
                           artistHeading.setVisibility(View.GONE);
                       }
                       if (artistLine != null) {
                           artistLine.setVisibility(View.GONE);
                       }
                       if (artistText != null) {
                           artistText.setVisibility(View.GONE);
                       }
                   }
                   View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                   View albumLine = trackInfoView.findViewById(R.id.album_line);
                   TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                   if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                       if (albumHeading != null) {
                           albumHeading.setVisibility(View.VISIBLE);
                       }
                       if (albumLine != null) {
                           albumLine.setVisibility(View.VISIBLE);
                       }
                       if (albumText != null) {
                           albumText.setText(trackInfoAlbum);
                           albumText.setVisibility(View.VISIBLE);
                       }
                   }
                   else {
                       if (albumHeading != null) {
                           albumHeading.setVisibility(View.GONE);
                       }
                       if (albumLine != null) {
                           albumLine.setVisibility(View.GONE);
                       }
                       if (albumText != null) {
                           albumText.setVisibility(View.GONE);
                       }
                   }
                   View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                   View yearLine = trackInfoView.findViewById(R.id.year_line);
                   TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                   if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                       if (yearHeading != null) {
                           yearHeading.setVisibility(View.VISIBLE);
                       }
                       if (yearLine != null) {
                           yearLine.setVisibility(View.VISIBLE);
                       }
                       if (yearText != null) {
                           yearText.setText(trackInfoYear);
                           yearText.setVisibility(View.VISIBLE);
                       }
                   }
                   else {
                       if (yearHeading != null) {
                           yearHeading.setVisibility(View.GONE);
                       }
                       if (yearLine != null) {
                           yearLine.setVisibility(View.GONE);
                       }
                       if (yearText != null) {
                           yearText.setVisibility(View.GONE);
                       }
                   }
                   View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                   View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                   TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                   if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                       if (shoutcastHeading != null) {
                           shoutcastHeading.setVisibility(View.VISIBLE);
                       }
                       if (shoutcastLine != null) {
                           shoutcastLine.setVisibility(View.VISIBLE);
                       }
                       if (shoutcastText != null) {
                           shoutcastText.setText(trackInfoShoutcast);
                           shoutcastText.setVisibility(View.VISIBLE);
                       }
                   }
                   else {
                       if (shoutcastHeading != null) {
                           shoutcastHeading.setVisibility(View.GONE);
                       }
                       if (shoutcastLine != null) {
                           shoutcastLine.setVisibility(View.GONE);
                       }
                       if (shoutcastText != null) {
                           shoutcastText.setVisibility(View.GONE);
                       }
                   }
                   View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                   View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                   TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                   if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                       if (descriptionHeading != null) {
                           descriptionHeading.setVisibility(View.VISIBLE);
                       }
                       if (descriptionLine != null) {
                           descriptionLine.setVisibility(View.VISIBLE);
                       }
                       if (descriptionText != null) {
                           descriptionText.setText(trackInfoDescription);
                           descriptionText.setVisibility(View.VISIBLE);
                           // Scrolling is posted so that it runs after the new text has been laid
                           // out.
                           final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                           if (scrollView != null) {
                               scrollView.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       scrollView.scrollTo(0, trackInfoScrollY);
                                   }
                               });
                           }
                       }
                   }
                   else {
                       if (descriptionHeading != null) {
                           descriptionHeading.setVisibility(View.GONE);
                       }
                       if (descriptionLine != null) {
                           descriptionLine.setVisibility(View.GONE);
                       }
                       if (descriptionText != null) {
                           descriptionText.setVisibility(View.GONE);
                       }
                   }
               }
               break;
           }
           case 3: {
           // Live streams get stream metadata unless the same uri just failed, in which case empty
           // metadata is shown without fetching; a null result records the uri as failed. Other
           // items use an asset task when packaged as assets and a stream task otherwise, and show
           // the result, or empty metadata when it is null.
           final AudioItem pendingItem = trackInfoItem;
           if (pendingItem != null) {
                   if (pendingItem.type.isLiveStream()) {
                       if (isNewBadHtml(pendingItem.uri)) {
                           trackInfoItem = pendingItem;
                           TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                               @Override
                               public void onTrackInfo(TrackMetadata metadata) {
                                   if (metadata == null) {
                                       lastBadHtml = pendingItem.uri;
                                       showTrackInfo(pendingItem, TrackMetadata.empty());
                                   }
                                   else {
                                       lastBadHtml = null;
                                       showTrackInfo(pendingItem, metadata);
                                   }
                               }
                           };
                           ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                           trackInfoTask = streamTask;
                           streamTask.execute(new String[] { pendingItem.uri });
                       }
                       else {
                           showTrackInfo(pendingItem, TrackMetadata.empty());
                       }
                   }
                   else {
                       trackInfoItem = pendingItem;
                       TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                           @Override
                           public void onTrackInfo(TrackMetadata metadata) {
                               showTrackInfo(pendingItem, (metadata != null) ? metadata : TrackMetadata.empty());
                           }
                       };
                       if (pendingItem.isAsset()) {
                           AssetInfoTask assetTask = new AssetInfoTask(listener);
                           trackInfoTask = assetTask;
                           try {
                               String url = pendingItem.uri;
                               String playlistFolder = (playlist != null) ? playlist.folder : null;
                               // The asset path is the playlist folder, a slash, then the uri:
                               // folder "music" and uri "a.mp3" give "music/a.mp3". With no folder
                               // or an empty one, the uri is used alone.
                               String audioFolder = (playlistFolder == null || "".equals(playlistFolder))
                                       ? ""  
                                       : playlistFolder + "/";
                               String uri = audioFolder + url;
                               AssetFileDescriptor afd = getAssets().openFd(uri);
                               assetTask.execute(new AssetFileDescriptor[] { afd });
                           }
                           catch (IOException ex) {
                               // If the asset cannot be opened, the fetch is abandoned and the
                               // progress dialog is removed through the handler, without showing
                               // any info.
                               ex.printStackTrace();
                               trackInfoTask = null;
                               trackInfoItem = null;
                               if (handler != null) {
                                   handler.post(new Runnable() {
                                       @Override
                                       public void run() {
                                           removeDialog(3);
                                       }
                                   });
                               }
                           }
                       }
                       else {
                           StreamInfoTask streamTask = new StreamInfoTask(listener);
                           trackInfoTask = streamTask;
                           streamTask.execute(new String[] { pendingItem.uri });
                       }
                   }
                }
                else if (handler != null) {
                   // With no pending item, the progress dialog is removed through the handler.
                   handler.post(new Runnable() {
                    @Override
                       public void run() {
                           removeDialog(3);
                       }
                   });
               }
               break;
           }
       }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 continue with the matching sound type and the stored item index, but only when
     * the first result is a grant; a denial or an empty result array does nothing. The pending
     * fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       switch (requestCode) {
           case 1: {
               if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                   startSetSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
           }
           case 2: {
               if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                   startSetSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
           }
           case 3: {
               if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                   startSetSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
               }
               break;
           }
           default: {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
               break;
           }
       }
       pendingSoundType = -1;
       pendingItemIndex = -1;
    }

    /**
     * When an expandable screen comes back from stop: if the manager's last status is EXPANDED,
     * the list is expanded again; if it is SAVED, the saved file is reloaded when at most one day
     * old.
     */
    @Override
    protected void onRestart() {
       super.onRestart();
       if (playlistExpandable) {
           AdManager.refresh();
           PlaylistStatus status = Radio77116_PlaylistManager.readStatus(this);
           if (status == PlaylistStatus.EXPANDED) {
               expandPlaylist();
               return;
           }
           if (status == PlaylistStatus.SAVED) {
               loadPlaylist(86400000L);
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
       retainedForConfigChange = true;
       return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info texts, the pending fetch item, the failed stream and the menu flags so
     * onCreate can rebuild the dialog and menu. The scroll offset is written only while the dialog
     * is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       if (trackInfoItem != null) {
           outState.putParcelable("GettingTrackInfo", trackInfoItem);
       }
       outState.putString("LastBad7Html", lastBadHtml);
       outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       if (showingTrackInfo && (trackInfoView != null)) {
           View scrollView = trackInfoView.findViewById(R.id.scrollview);
           if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
           }
       }
       outState.putString("TrackInfoTitle", trackInfoTitle);
       outState.putString("TrackInfoAlbum", trackInfoAlbum);
       outState.putString("TrackInfoArtist", trackInfoArtist);
       outState.putString("TrackInfoYear", trackInfoYear);
       outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       outState.putString("TrackInfoDescription", trackInfoDescription);
       outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
       outState.putBoolean("NeedRefreshAction", needRefreshAction);
       outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a binding exists or is in progress, then
     * registers the three receivers on the local broadcast manager, so they see only broadcasts
     * sent within this process. Each receiver is created only when absent, so repeated starts do
     * not register twice. The final state refresh does nothing until the connection arrives.
     */
    @Override
    public void onStart() {
       super.onStart();
       playerType = PodcastPreferences.getPlayerType(this);
       if (! serviceBound && ! serviceBinding) {
           serviceBinding = true;
           Intent startServiceIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
           startServiceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
           bindService(startServiceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
       }
       if (audioServiceReceiver == null) {
           IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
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
       if (setSoundReceiver == null) {
           IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
           filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           setSoundReceiver = new SetRingtoneReceiver();
           if (setSoundReceiver != null) {
               broadcastManager.registerReceiver(setSoundReceiver, filter);
           }
       }
       if (playlistManagerReceiver == null) {
           IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_LOADED");
           filter.addAction("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           filter.addAction("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_SAVED");
           filter.addAction("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           filter.addAction("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           playlistManagerReceiver = new PlaylistManagerReceiver();
           if (playlistManagerReceiver != null) {
               broadcastManager.registerReceiver(playlistManagerReceiver, filter);
           }
       }
       updatePlaybackState();
    }

    @Override
    public void onStop() {
       super.onStop();
       // The playlist is saved on stop unless the manager is already saving or expanding.
       if (playlistExpandable && ! Radio77116_PlaylistManager.isSavingOrExpanding(this)) {
           savePlaylist();
       }
       if (cacheSyncTask != null) {
           cacheSyncTask.cancel(true);
           cacheSyncTask = null;
       }
       // The binding is released on stop, also while still pending; onStart binds again.
       if (serviceBound || serviceBinding) {
           unbindService(playlistServiceConnection);
           serviceBound = false;
           serviceBinding = false;
       }
       // Receivers are unregistered and set to null so that the next onStart registers fresh ones.
       if (audioServiceReceiver != null) {
           broadcastManager.unregisterReceiver(audioServiceReceiver);
           audioServiceReceiver = null;
       }
       if (setSoundReceiver != null) {
           broadcastManager.unregisterReceiver(setSoundReceiver);
           setSoundReceiver = null;
       }
       if (playlistManagerReceiver != null) {
           broadcastManager.unregisterReceiver(playlistManagerReceiver);
           playlistManagerReceiver = null;
       }
       // onServiceConnected starts the blinker again if playback is still paused.
       if (blinker != null) {
           blinker.stop();
           if (timeCurrentView != null) {
               timeCurrentView.setVisibility(View.VISIBLE);
           }
       }
       // progressUpdater is removed from both views because it may have been posted on either; the
       // seek bar and title view references are then dropped so they are looked up again.
       if (timeCurrentView != null) {
           timeCurrentView.removeCallbacks(progressUpdater);
       }
       if (seekBar != null) {
           seekBar.removeCallbacks(progressUpdater);
       }
       trackTitleView = null;
       seekBar = null;
       stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none: the controls background is left as is, and only the toolbar
     * colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
       if (swatch != -1) {
           swatchColor = swatch;
           LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
           if (controls != null) {
               controls.setBackgroundColor(swatchColor);
           }
       }
       applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
       setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if (! "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
               "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
           }
       }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one with repeat OFF and the stored shuffle mode, is synced into the service, and is shown.
     * The service also receives it directly unless there is no service or it holds a different
     * non-null list, judged against the playlist before the replacement.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           boolean updateService = true;
           if ("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
               if ((audioService == null)
                       || (audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist)) {
                   updateService = false;
               }
               RepeatMode repeatMode = RepeatMode.OFF;
               ShuffleMode shuffleMode = getShuffleMode();
               // The result travels through the manager's static shared slot, not in the intent.
               Playlist loadedPlaylist = Radio77116_PlaylistManager.getSharedPlaylist();
               if (loadedPlaylist != null) {
                   playlist = loadedPlaylist;
                   playlist.repeatMode = repeatMode;
                   playlist.shuffleMode = shuffleMode;
                   syncServicePlaylist(playlist);
                   refreshPlaylistView();
                   // A loaded playlist is written back to the file at once; an expanded one is
                   // not, since expandPlaylist asked the manager to save after expanding.
                   savePlaylist();
                   if (updateService) {
                       audioService.setPlaylist(playlist);
                       audioService.playerType = 3;
                   }
                   updatePlaybackState();
                   if ((audioService != null) && isPlayingThisPlaylist()
                           && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                       startBlinking();
                   }
               }
               return;
           }
           // No saved playlist could be loaded, so the resource arrays are expanded instead.
           if ("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               expandPlaylist();
               return;
           }
           if ("com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
               if ((audioService == null)
                       || (audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist)) {
                   updateService = false;
               }
               RepeatMode repeatMode = RepeatMode.OFF;
               ShuffleMode shuffleMode = getShuffleMode();
               Playlist expandedPlaylist = Radio77116_PlaylistManager.getSharedPlaylist();
               if (expandedPlaylist != null) {
                   playlist = expandedPlaylist;
                   playlist.repeatMode = repeatMode;
                   playlist.shuffleMode = shuffleMode;
                   syncServicePlaylist(playlist);
                   refreshPlaylistView();
                   if (updateService) {
                       audioService.setPlaylist(playlist);
                       audioService.playerType = 3;
                   }
               }
               stopRefreshAnimation();
               return;
           }
           // Only ERROR is acted on here; its status extra is parsed with valueOf, and only
           // ERROR_EXPANDING stops the refresh animation.
           if (! "com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                   && "com.gardario.Music70s.radio.Radio77116.PlaylistManager.broadcast.ERROR".equals(action)) {
               String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
               if (status != null) {
                   switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
       }
    }

    /**
     * Follows the audio service's broadcasts, but only while the service is on this activity's
     * playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if (! isPlayingThisPlaylist()) {
               return;
           }
           if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
               intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
               // The state extra must name a PlaybackState constant, or valueOf throws.
               switch (AudioService.PlaybackState.valueOf(state)) {
                   // Preparing shows pause at once and clears progress; Stopped resets progress
                   // and blanks the title unless it already reads no_track; Playing refreshes
                   // state and restarts the updater; Paused starts the blinking time.
                   case Preparing:
                       if (audioService != null) {
                           setTrackTitle(audioService.getNowPlayingText());
                       }
                       updatePlayPauseButtons(true);
                       stopBlinking();
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setTimeText("0:00");
                       break;
                   case Stopped:
                       resetProgress();
                       updatePlayPauseButtons(false);
                       stopBlinking();
                       if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                           setTrackTitle("");
                       }
                       break;
                   case Playing:
                       updatePlaybackState();
                       updatePlayPauseButtons(true);
                       stopBlinking();
                       break;
                   case Paused:
                       updatePlayPauseButtons(false);
                       startBlinking();
                       break;
                   default:
                       break;
               }
               // Every state change redraws the list so that rows can show the new state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
               return;
           }
           // POSITION_CHANGED sets the seek bar, when present, and the time text from the
           // SEEK_POSITION extra, 0 when absent.
           if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                   int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                   seekBar.setProgress(position);
                   setTimeText(TimeFormatter.format(position));
                   return;
               }
               int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
               return;
           }
           // A missing or empty text becomes no_track. A non-empty text is blanked while the
           // service is stopped and the title does not already read no_track.
           if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
               if ((text != null) && (text.length() != 0)) {
                   if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                           && (statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                       text = "";
                   }
               }
               else {
                   text = getString(R.string.no_track);
               }
               setTrackTitle(text);
               return;
           }
           // An ERROR broadcast puts its message in the title; TRACK_CHANGED gets no handling
           // here.
           if (! "com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
                   && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                   setTrackTitle(errorMessage);
               }
           }
       }
    }

    // Reconciles the download cache state of each track with the files and the player.
    final class CacheSyncTask extends AsyncTask {
       /**
        * The activity whose playlist, services and list are read; every access in this task goes
        * through this reference.
        */
       Radio77116 radio;

       /**
        * Walks the playlist items, stopping early when cancelled, and returns whether any cache
        * status changed. Both branches reconcile flags: a flagged item stays flagged only on Wi-Fi
        * with its file present, and a DOWNLOADED item becomes flagged on Wi-Fi with its file and
        * NONE otherwise. For example, a DOWNLOADED track checked while off Wi-Fi becomes NONE.
        */
       @Override
       protected final Object doInBackground(Object[] params) {
           Playlist currentPlaylist = radio.playlist;
           boolean updated = false;
           if ((currentPlaylist != null) && (radio.audioCacheService != null)) {
               boolean isWifi = NetworkState.isWifi();
               boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
               if (radio.audioService != null) {
                   boolean playingThis = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                   // When the service plays another list the current item is AudioItem.empty(),
                   // and isCurrent is used only together with playingThis.
                   AudioItem currentItem = playingThis ? radio.audioService.getCurrentItem() : AudioItem.empty();
                   int count = radio.playlist.size();
                   for (int index = 0;
                       (index < count) && ! isCancelled();
                       ++index) {
                       AudioItem audioItem = radio.playlist.getItem(index);
                       if (audioItem != null) {
                           String url = audioItem.uri;
                           boolean isCurrent = audioItem.isSameAs(currentItem);
                           if (radio.audioCacheService.isRegistered(url)) {
                               CacheItem localCacheItem = radio.audioCacheService.getItem(url);
                               if (localCacheItem.flagged) {
                                   if (! (isWifi && radio.cachedFileExists(localCacheItem.fileName))) {
                                       radio.audioCacheService.setFlagged(url, false);
                                       updated = true;
                                   }
                               }
                                else if (localCacheItem.state == CacheState.DOWNLOADED) {
                                   if (isWifi && radio.cachedFileExists(localCacheItem.fileName)) {
                                       radio.audioCacheService.setFlagged(url, true);
                                   }
                                   else {
                                       radio.audioCacheService.setStatus(url, CacheState.NONE);
                                   }
                                   updated = true;
                               }
                               CacheState cacheState = localCacheItem.state;
                               // QUEUED items are queued for download again when the network
                               // allows downloads; items left PLAYING or STREAMING but not being
                               // played here are set to STOPPED.
                               if (isDownloadAllowed && (cacheState == CacheState.QUEUED)) {
                                   if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                       radio.audioCacheService.queueDownload(audioItem.uri);
                                   }
                               }
                                else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                   && (! playingThis || ! isCurrent)) {
                                   radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                                   updated = true;
                               }
                           }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its status is left as it
                            // is.
                            if (playingThis && isCurrent) {
                               CacheState newState;
                               if (radio.audioService.isPlaying()) {
                                   if (radio.audioService.isStreaming()) {
                                       newState = CacheState.STREAMING;
                                   }
                                    else {
                                       newState = CacheState.PLAYING;
                                   }
                               }
                                else {
                                   if (! radio.audioService.isPaused()) {
                                       continue;
                                   }
                                   newState = CacheState.PAUSED;
                               }
                               radio.audioCacheService.setStatus(url, newState);
                               updated = true;
                           }
                       }
                   }
               }
                else {
                   // Without an audio service only the flag and downloaded reconciliation runs.
                   int count = radio.playlist.size();
                   for (int index = 0;
                       (index < count) && ! isCancelled();
                       ++index) {
                       AudioItem audioItem = radio.playlist.getItem(index);
                       if (audioItem != null) {
                           String url = audioItem.uri;
                           if (radio.audioCacheService.isRegistered(url)) {
                               CacheItem localCacheItem = radio.audioCacheService.getItem(url);
                               if (localCacheItem.flagged) {
                                   if (isWifi && radio.cachedFileExists(localCacheItem.fileName)) {
                                       continue;
                                   }
                                   radio.audioCacheService.setFlagged(url, false);
                               }
                                else {
                                   if (localCacheItem.state != CacheState.DOWNLOADED) {
                                       continue;
                                   }
                                   if (isWifi && radio.cachedFileExists(localCacheItem.fileName)) {
                                       radio.audioCacheService.setFlagged(url, true);
                                   }
                                   else {
                                       radio.audioCacheService.setStatus(url, CacheState.NONE);
                                   }
                               }
                               updated = true;
                           }
                       }
                   }
               }
            }
           else if (radio.playlist != null) {
               AudioCacheService audioCacheService = radio.audioCacheService;
           }
           // The boolean is boxed into the Object result that onPostExecute unboxes.
           return updated;
       }

       @Override
       protected final void onCancelled() {
       }

       /**
        * Redraws the list only when the task finished without being cancelled and changed
        * something.
        */
       @Override
       protected final void onPostExecute(Object result) {
           Boolean updated = (Boolean) result;
           if (! isCancelled() && updated && (radio.recyclerView != null)) {
               RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           }
       }
    }
}
