/*
 * Runs one radio playlist screen that shows a list of tracks and drives a bound AudioService
 * through start-service intents. The playlist is either built straight from resource arrays in
 * onCreate or requested from Radio77102_PlaylistManager (load, expand, save). The manager's
 * answers come back as local broadcasts to PlaylistManagerReceiver, which installs the new
 * playlist in the adapter and hands it to the service. onStart binds the service and registers
 * three local receivers, and onStop undoes both and saves the playlist. Service broadcasts update
 * the play and pause buttons, the title, the seek bar and a time label that blinks while paused.
 * Row context menus start asynchronous track-info lookups shown in dialogs 3 and 2, set ringtones
 * after permission checks, share text and run cache actions.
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
import android.support.annotation.Nullable;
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

/**
 * The activity is its own click listener, row-click listener and row context-menu listener;
 * updatePlaylistView passes this for all three roles when it creates the PlaylistAdapter.
 */
public class Radio77102
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Delay in milliseconds between progress ticks: progressRunnable and updatePlaybackUi post a
     * tick 1000 ms ahead, so the seek bar and time label refresh about once a second while the
     * service reports playing.
     */
    private static final int REFRESH_SIGNAL_LEVEL_INTERVAL_MILLISECS = 1000;

    // permission type
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    /**
     * These codes also serve as the request code given to ActivityCompat.requestPermissions and
     * are matched again in onRequestPermissionsResult; pendingPermissionType holds one of them, or
     * -1 when no request is pending.
     */
    private static final int PERMISSION_TYPE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_TYPE_ALARM_SOUND = 3;

    private static boolean enabled = true;
    /**
     * One ThemeHelper shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    /**
     * Last swatch colour received in onToolbarSwatchReady; it is painted as the background of the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last written to the title view, kept so it can be saved in instance state
     * and compared with the no_track string by the receivers.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected; stays null until then, is set to null again in
     * onDestroy, and every caller checks it before use.
     */
    private AudioService audioService;
    /**
     * The receivers are created and registered in onStart and set back to null after unregistering
     * in onStop; the null test in onStart prevents registering the same kind twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to true and false only by the cacheConnection callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete actions start AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a finished result cannot touch the list after the screen
     * stops.
     */
    private CacheSyncTask syncTask;

    // track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is reset to 0 for each new lookup, saved
     * in instance state and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog; a null or empty value hides the heading, divider and text of
     * its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 shows; it is saved as a
     * parcelable so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata lookup gave nothing; volatile makes a write from
     * one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track arrays call for expansion by the playlist manager; it gates
     * saving in onStop and reloading in onRestart and survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared after the
     * first chance to start track 0, whether or not that track started.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configurationChanging;

    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check, so it must
     * exist before any of them run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // UI state tracking for animated icons
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshItem is found, and the value is saved
     * across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; it is set whenever
     * the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK button and cancel both clear it,
     * and it is saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; when it has the same content as the service's playlist it is
     * swapped for the service's own object, so both sides share one current index and state.
     */
    private Playlist playlist;
    private CacheRequest adLoader;

    /**
     * These views are looked up lazily on first use; onStop sets titleView and progressBar back to
     * null, so they are found again after the next start.
     */
    private SeekBar progressBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means no station name chosen; onCreate fills it with the StationNames default index, and
     * the share actions use it for the fallback text.
     */
    int appNameResId = -1;

    // UI state tracking for permission requests
    private int pendingPermissionType = -1;
    /**
     * The type and the playlist index survive the trip through the settings screen or the
     * permission prompt; both return to -1 on cancel, denial or completion, and onActivityResult
     * only continues when both are set.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Placeholder colours until applyControlColor replaces them with the theme or swatch colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccent = 0xDFFFFFFF;

    /**
     * serviceBound follows the connection callbacks, while connectStarted is set as soon as
     * bindService is called; onStart checks both so it never binds twice before the callback
     * arrives, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean connectStarted = false;

    // context menu features
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls whether the share entry is added to the row context menu and handled in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its own icon; when false it is
     * removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips each time, so the time label
     * alternates between shown and hidden.
     */
    private boolean labelVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to change
     * dialogs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack on a fresh start; -1 means none, and
     * it is consumed once by whichever of onServiceConnected and updatePlaylistView runs with both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this screen to AudioService: on connect it sets up the UI, shares or adopts the
     * playlist and carries out any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; get()
            // may return null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Acts only when the service is working on this screen's playlist; otherwise the UI
            // keeps its idle state.
            updatePlaybackUi();

            // onStop stops the blinker, so it is started again here when the service is still
            // paused on this playlist.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist();

                // The service has no tracks: it gets this playlist with auto play off, and nothing
                // starts unless the auto play step below asks for it.
                if (service_playlist == null || service_playlist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(service_playlist))
                {
                    // Adopting the service's object means later index or state changes on either
                    // side show up on both; the adapter is rebound to the same object.
                    playlist = service_playlist; // UI playlist adopts the playlist held by the service

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(service_playlist);
                    }
                }

                // A track may start only if the service is stopped, or is paused on a different
                // playlist. For example, a service playing anything, or paused on this same list,
                // gives false and is left alone.
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
                boolean may_start = audioService.isStopped() || audioService.isPaused() && !same_playlist;

                // The explicit AutoPlayTrack index wins over the generic start of track 0; both
                // flags are cleared even when may_start is false, so a later reconnect does not
                // start playback unexpectedly.
                if (autoPlayTrack >= 0)
                {
                    if (may_start)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (may_start)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is pointed at audio_cache.dat and told to queue a merge of this
            // screen's Radio77102_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio77102_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Drops the cache request along with the connection.
            cacheBound = false;
            adLoader = null;
        }
    };

    // blinks the time label while playback is paused
    private Blinker progressUpdater = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs on each blinker tick; without a time label there is nothing to blink and the
            // state is not flipped.
            if (timeView != null)
            {
                timeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Progress loop: it reads the service position, updates the seek bar and the time label, and
     * posts itself again only while the service is playing, so it ends by itself on pause or stop;
     * onStop also removes any queued tick from both views.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none, and the label shows 0:00
                    // instead of a formatted time.
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The next tick is queued on the seek bar when it exists, otherwise on the
                    // time label, which matches where onStop removes the callbacks.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressRunnable, REFRESH_SIGNAL_LEVEL_INTERVAL_MILLISECS);
                    }

                    // Returns so that the label-only branch below runs only when there is no seek
                    // bar.
                    return;
                }

                int pos = audioService.getPosition();

                if (pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressRunnable, REFRESH_SIGNAL_LEVEL_INTERVAL_MILLISECS);
                }
            }
        }
    };

    /**
     * The title comes first, followed by the non-empty parts in brackets. For example, title
     * "Song", album "A" and artist "B" give "Song (A, B)". A remote item adds " " and its uri.
     * With no title only the uri is used. The result is wrapped in listening_to, unless it is
     * empty.
     */
    private String getNowPlayingText(@Nullable AudioItem item)
    {
        String track_info = "";

        if (item != null)
        {
            String text = item.title;

            if (text != null && text.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The third bracket part is read from item.year into the variable named shoutcast;
                // only non-empty parts join, separated by ", ".
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    text += " (";

                    if (hasAlbum)
                    {
                        text += album;

                        if (hasArtist)
                        {
                            text += ", ";
                            text += artist;
                        }

                        if (hasShoutcast)
                        {
                            text += ", ";
                            text += shoutcast;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;

                        if (hasShoutcast)
                        {
                            text += ", ";
                            text += shoutcast;
                        }
                    }
                    else if (hasShoutcast)
                    {
                        text += shoutcast;
                    }

                    text += ")";
                }

                // Only remote items get their uri appended, after a single space.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }

                track_info = text;
            }
            else
            {
                // With no title the uri alone is the text, and an empty uri leaves track_info
                // empty.
                text = item.uri;

                if (text != null && text.length() > 0)
                {
                    track_info = item.uri;
                }
            }
        }

        // An empty result comes back as "" rather than a wrapped empty string, so the share
        // callers can swap in the station name.
        return track_info.length() == 0 ? "" : getString(R.string.listening_to, track_info);
    }

    /**
     * Storage-permission gate for setting a track as ringtone, notification or alarm sound. Type
     * and index are stored first because the answer can come later through
     * onRequestPermissionsResult. With the permission already granted the ringtone is set at once
     * and the pending state is cleared before returning.
     */
    private void requestPermissionThen(final int requestCode, final int pendingIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = pendingIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Not granted: either explain first through a confirm dialog or ask directly; in both
        // cases the type code is used as the request code.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // The negative button shares this listener, so anything other than
                                // BUTTON_POSITIVE drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77102.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // The outcome arrives later in onRequestPermissionsResult, which uses the stored
            // index.
            return;
        }

        // Each permission type maps to its RingtoneManager type; an unknown code does nothing.
        switch (requestCode)
        {
            case PERMISSION_TYPE_RINGTONE:
                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_TYPE_NOTIFICATION_SOUND:
                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_TYPE_ALARM_SOUND:
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request finished synchronously, so no pending state is left behind.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks Radio77102_PlaylistManager to load Radio77102_playlist.json with the given maximum age
     * in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second case leads to expandPlaylist. Callers pass 86400000
     * (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long max_age_millisecs)
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77102.PlaylistManager.action.LOAD", null, this,
                Radio77102_PlaylistManager.class);

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77102_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);

        startService(intent);
    }

    /**
     * Called from the stream lookup listener. The pending fields are cleared at once so a state
     * save from now on does not restart the lookup, while the dialog work is posted to the main
     * thread. Dialog 3 is removed rather than dismissed so onCreateDialog builds it fresh next
     * time, and dialog 2 starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be the
     * same object. The mode name is stored under PLAYLIST_MODE, where getShuffleMode reads it back
     * when the next playlist is built or loaded. commit writes synchronously. Menu callers pass a
     * null message, so only the shuffle button shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode new_mode, @Nullable String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = new_mode;
        }

        Playlist service_pls = null;

        if (audioService != null)
        {
            service_pls = audioService.getPlaylist();
        }

        if (service_pls != null)
        {
            service_pls.shuffleMode = new_mode;
        }

        SharedPreferences shared_prefs = getPrefs();

        if (shared_prefs != null)
        {
            SharedPreferences.Editor editor = shared_prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", new_mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the screen's playlist through its
     * field; the name is stored under REPEAT_MODE and a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode new_mode, @Nullable String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(new_mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = new_mode;
        }

        SharedPreferences shared_prefs = getPrefs();

        if (shared_prefs != null)
        {
            SharedPreferences.Editor editor = shared_prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", new_mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the song title goes after a blank
     * line, so "Radio" and "Tune" give "Radio", two line breaks, "Tune". The second block has five
     * lines: online or offline status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are always emptied, so those sections hide.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast_info;

        // TrackMetadata.empty() is compared by identity, so only that shared object counts as
        // "no metadata". A separately built empty object would still fill the listener lines.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            // The platform line separator keeps the line breaks native to the device.
            String separator = System.getProperty("line.separator");

            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;

            // Any non-zero status counts as online; zero counts as offline.
            shoutcast_info = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcast_info = "";
        }

        trackShoutcast = shoutcast_info;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead, and a null listener only closes the dialog.
     */
    private void showConfirmDialog(String msg, @Nullable DialogInterface.OnClickListener listener,
                                   @Nullable DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Play and pause are mutually exclusive: exactly one is VISIBLE and the other GONE
        // whenever both views exist.
        boolean playback_active = playing && isPlaybackActive();

        // The buttons are looked up lazily, because this can run before onCreate has cached them
        // or after the layout changes.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playback_active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playback_active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks the
     * file at the path the service builds for the name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last failed stream; a null lastBadHtml makes
     * every non-null uri new. onPrepareDialog uses it to skip a second lookup of a stream that
     * already failed.
     */
    private boolean isNewHtml(@Nullable String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why settings access is needed and, on OK, opens the system screen for managing
     * write-settings access with request code 50. The result comes back in onActivityResult, which
     * continues to the storage check only if access is now granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = pendingIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen directly on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist new_playlist)
    {
        if (audioService != null && new_playlist != null)
        {
            Playlist service_playlist = audioService.getPlaylist();

            if (service_playlist != null)
            {
                // Playlist.prepare is called before the playlists are compared.
                Playlist.prepare();

                // When the service's list does not match the screen's list, the current track is
                // carried over only if the new list has the same content; a list with other
                // content makes the method return without touching the service.
                if (!service_playlist.matches(playlist))
                {
                    if (!service_playlist.isSameAs(new_playlist))
                    {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri. For example, uri U at index 4 in the old list and 6 in the new
                    // one gives 6.
                    int index = service_playlist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = new_playlist.indexOf(current);

                            if (index == -1)
                            {
                                index = new_playlist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (new_playlist.isValidIndex(index))
                    {
                        new_playlist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets the rows show playing or paused correctly.
                new_playlist.playbackState = audioService.getState();
            }

            // A service with no playlist still receives the new one here.
            audioService.setPlaylist(new_playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * A null or empty message is ignored; otherwise the single toast gets the new text and is
     * shown again, replacing any message still on screen.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means use the primary colour of the toolbar theme; if that theme attribute
     * does not resolve, themeColor keeps its previous value. The accent falls back to themeColor
     * and takes the theme accent when the theme resolves. Play, pause and stop icons are tinted,
     * and the title and time texts are coloured with themeColor.
     */
    private void applyControlColor(int color)
    {
        if (color == -1)
        {
            int theme_id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (theme_id != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme_id));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }

        themeAccent = themeColor;

        int theme_id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (theme_id != 0)
        {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme_id), themeColor);
        }

        ImageView play_view = (ImageView) findViewById(R.id.play);

        if (play_view != null)
        {
            play_view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_view = (ImageView) findViewById(R.id.pause);

        if (pause_view != null)
        {
            pause_view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title_view = (TextView) findViewById(R.id.track_title);

        if (title_view != null)
        {
            title_view.setTextColor(themeColor);
        }

        TextView time_view = (TextView) findViewById(R.id.time_current);

        if (time_view != null)
        {
            time_view.setTextColor(themeColor);
        }

        ImageView stop_view = (ImageView) findViewById(R.id.stop);

        if (stop_view != null)
        {
            stop_view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order, each ending with a long toast: external storage mounted, playlist
     * present, valid index with an item, not a live stream, telephony present for the ringtone
     * type only. On success SetRingtoneService gets the item, the playlist folder and the type,
     * and reports back through broadcasts. For example, an alarm sound on a device without
     * telephony still goes ahead.
     */
    private void setRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily, so calls that come before or after the layout is ready do not
     * fail.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    /**
     * Sets the current index on the screen's playlist even if nothing can play yet. Only when the
     * adapter has an item at the index and the service is connected is the service given the
     * playlist and a play intent with TRACK_INDEX. titleView is cleared so updatePlaybackUi, which
     * writes the status only when titleView is null, refreshes the title.
     */
    public void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // playlistView must exist here; it is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            // Without a live binding the same intent is used to bind, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound)
            {
                connectStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * The text is stored before the view lookup, so it survives in instance state even when the
     * title view is missing.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int name_id;

        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    name_id = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    name_id = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            name_id = R.string.alarm_sound;
        }

        return getString(name_id);
    }

    /**
     * Returns "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before the EXPAND request, the manager's loaded playlist is set to one built with only a
     * name, modes and owner; the manager then reads the four track resource arrays and saves to
     * the file afterwards. The spinner starts here, and PlaylistManagerReceiver stops it on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77102.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77102_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio77102/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio77102_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77102_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77102_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77102_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77102_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77102_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * The adapter is created once with this activity in its three listener roles, and later calls
     * only swap the playlist. The scroll position is restored from preferences. Then the same auto
     * play rule as in onServiceConnected runs, so whichever of playlist and service comes second
     * starts the track.
     */
    private void updatePlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77102));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !same_playlist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto play there is nothing more to do, and autoPlayPending stays
                // false.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !same_playlist)
                {
                    playTrack(0);
                }
            }

            // Cleared after either branch, so auto play happens at most once per launch.
            autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; the file keeps PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
    }

    /**
     * The stored name wins over the live playlist; valueOf throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode constant. Without a stored name it falls back to the
     * playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences shared_prefs = getPrefs();
        String mode_name = shared_prefs != null ? shared_prefs.getString("PLAYLIST_MODE", null) : null;

        if (mode_name != null)
        {
            mode = Playlist.ShuffleMode.valueOf(mode_name);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Uses the activity's own preferences; with nothing stored, it scrolls to position 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1, as with an empty list). It also stores
     * the playlist's state name and current index, and is called from onPause and before a
     * refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The label is forced visible after stopping, so a blink cannot leave it hidden; without a
     * time label the blinker is left running.
     */
    private void stopBlinking()
    {
        if (progressUpdater != null && timeView != null)
        {
            progressUpdater.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is connected and holds a playlist with the same content as this
     * screen's; it gates UI updates and every service broadcast.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the app needs the separately granted write-settings access; before that it is
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view, which shows the progress indicator; without the menu item
     * yet, the request is remembered and onCreateOptionsMenu carries it out.
     */
    private void startRefreshProgress()
    {
        boolean pending;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            // the refresh action is not available yet; start once the menu is created
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Clears the pending flag too, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private void startBlinking()
    {
        if (progressUpdater != null)
        {
            progressUpdater.start();
        }
    }

    /**
     * Acts only when the service plays this screen's list. The status text is written only when
     * titleView is null, which holds after onStop or playTrack, and the progress loop starts only
     * while the service is playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setStatusText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.postDelayed(progressRunnable, REFRESH_SIGNAL_LEVEL_INTERVAL_MILLISECS);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is stored there before the SAVE
     * intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77102.PlaylistManager.action.SAVE", null, this,
                Radio77102_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77102_playlist.json");
        Radio77102_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone (only with telephony), 2
     * notification sound, 3 alarm sound, 4 share. A position outside the playlist gets no entries.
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
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio77102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen; after a grant the
        // flow moves on to the storage permission with the stored type and index.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                {
                    requestPermissionThen(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist and its current index (0 without a playlist) to the service with
     * player type 3. Pause and stop go straight to the service. Previous and next go to the
     * service only while it plays this list; otherwise they move the highlighted index and refresh
     * the rows without playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When this list is not the active one, only the highlighted row moves and nothing
                // plays.
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }

                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getShuffleMode
                // reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row and the group id the action; for example, choosing share
        // on row 3 gives group 4 and item 3.
        int itemId = item.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 stores the item and shows progress dialog 3, and onPrepareDialog for id 3 starts
        // the lookup.
        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);

                if (selected != null)
                {
                    pendingItem = selected;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Settings write access is checked first; without it the user is sent to the
                    // settings screen, and the storage permission is asked after coming back.
                    if (canWriteSettings())
                    {
                        requestPermissionThen(PERMISSION_TYPE_RINGTONE, itemId);
                        break;
                    }

                    requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, itemId);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionThen(PERMISSION_TYPE_NOTIFICATION_SOUND, itemId);
                        break;
                    }

                    requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION_SOUND, itemId);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionThen(PERMISSION_TYPE_ALARM_SOUND, itemId);
                        break;
                    }

                    requestWriteSettingsPermission(PERMISSION_TYPE_ALARM_SOUND, itemId);
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);

                        if (selected != null)
                        {
                            // Uses the row's now-playing text; empty text falls back to the
                            // listening_to line with the station name.
                            String text = getNowPlayingText(selected);
                            String share_text = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, appNameResId))
                                    : text;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share_text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // download and play when done
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // a new one does not reuse an earlier one for an equal intent.
                        int request_code = RequestCodes.next();
                        Playlist current_playlist = playlist;
                        String title = selected.title;

                        Intent play_intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
                                AudioService.class);
                        play_intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
                        play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                        if (current_playlist != null)
                        {
                            play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", current_playlist.id);
                        }

                        play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77102_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            play_intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }

                        Intent load_intent = Radio77102_PlaylistManager.createLoadIntent(this, "Radio77102_playlist.json");
                        play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));

                        PendingIntent service = PendingIntent.getService(this, request_code, play_intent, 0);

                        if (service != null)
                        {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same autoplay PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(selected.uri, false, true, service);
                            }
                            else
                            {
                                Intent download_intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selected.uri);
                                download_intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                download_intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", service);
                                startService(download_intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    // Download only, and only for downloadable items that are not live streams; it
                    // queues directly or starts the service without autoplay.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    // Resets the row's saved cache progress to 0; if the row is the playing track,
                    // playback stops first. The rows are redrawn only when something changed.
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);

                    if (selected != null)
                    {
                        // Deletes the cached file directly through a bound service, or through a
                        // DELETE intent to AudioCacheService.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            default:
                // Any other group goes to the base class, which returns without the final true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Steps run in this order: inflate the controls, wire the buttons, set up the list, restore
     * saved state, read the launch intent, obtain the playlist, then set up volume, ad, rotation
     * and colours. The list must exist before the playlist step, because updatePlaylistView uses
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77102_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The stub is replaced by radio_controls; with NO_ID as inflated id the inflated root
            // keeps its own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            // Filled only when still -1, with the default station index.
            appNameResId = StationNames.getDefaultIndex(this);
        }

        boolean restoring_track_info;

        if (savedInstanceState != null)
        {
            // A pending lookup counts as restoring track info as well; either case makes the
            // playlist load below use a maximum age of 0 instead of one day.
            restoring_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring_track_info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoring_track_info = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoring_track_info = false;
        }

        Intent intent = getIntent();
        boolean from_notification;

        if (intent != null)
        {
            // AutoPlayTrack is used only on a fresh launch, so recreating the activity after
            // rotation does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            from_notification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            from_notification = false;
        }

        // Auto play of track 0 is armed only for a fresh launch that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !from_notification;

        // With the manager idle, the resource arrays decide: an expandable playlist is loaded from
        // its file through the manager, otherwise it is built from the arrays right here.
        if (!Radio77102_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77102_track_types,
                    R.array.Radio77102_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed when a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoring_track_info ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio77102/radio_playlist_4";

                Playlist.PlaylistExpander resource_builder = builder.addTracks(this, R.array.Radio77102_track_files,
                        R.array.Radio77102_track_titles,
                        R.array.Radio77102_track_descriptions,
                        R.array.Radio77102_track_types);
                resource_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                resource_builder.shuffleMode = getShuffleMode();
                resource_builder.repeatMode = Playlist.RepeatMode.OFF;
                resource_builder.ownerClassName = getClass().getName();

                // Built synchronously, so updatePlaylistView runs auto play now if the service is
                // already connected, and onServiceConnected does it otherwise.
                playlist = resource_builder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // The manager is busy and its result will arrive by broadcast; on a fresh launch both
            // flags are worked out here, and after recreation they come from saved state.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77102_track_types,
                        R.array.Radio77102_track_files);
            }

            // The spinner shows again if an expansion is still running.
            if (Radio77102_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary colour until a swatch arrives.
        applyControlColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info and 3 shows indeterminate progress during a
     * lookup. The view of dialog 2 is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Closing dialog 2 by OK or cancel clears showingTrackInfo so it is not
     * restored.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
            {
                // waiting for track info
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                // Backing out of the wait cancels the running lookup, clears the pending item and
                // removes the dialog so it is rebuilt next time; without a task the dialog just
                // closes.
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Pins or removes the share item, then keeps the refresh item only when needRefreshAction is
     * set. A spinner requested earlier through progressPending starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction)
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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            // Without a refresh action, refreshItem is null, so start and stop requests only touch
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into contentAdLayout after the base class handles the delayed
        // load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; the binding itself is released
     * earlier, in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled set to false passes the item to the base class. The shuffle items change the mode
     * and still report false, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist restores it in
                // updatePlaylistView.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Uses the service's now-playing text unless it is empty or equals no_track, then
            // appends the uri of a remote current item. Without a service track, the text comes
            // from the screen's current item. For example, text "Song" and remote uri U give the
            // listening_to form of "Song" followed by " U".
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String now_playing = audioService.getNowPlayingText();

                    if (now_playing != null && now_playing.length() > 0
                            && !now_playing.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, now_playing);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                String share_text = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, appNameResId))
                        : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent only with a connected service, yet it always counts as handled.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll position, state and current index here lets restoreListPosition bring the
     * list back.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the sections; for 3 it starts the
     * lookup that later replaces 3 with 2. Each section's heading, divider and text are shown or
     * hidden together, according to whether its field is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title_text != null)
                {
                    // A null or empty title shows the track_has_no_title string.
                    title_text.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artist_heading != null)
                    {
                        artist_heading.setVisibility(View.VISIBLE);
                    }

                    if (artist_line != null)
                    {
                        artist_line.setVisibility(View.VISIBLE);
                    }

                    if (artist_text != null)
                    {
                        artist_text.setText(trackArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artist_heading != null)
                    {
                        artist_heading.setVisibility(View.GONE);
                    }

                    if (artist_line != null)
                    {
                        artist_line.setVisibility(View.GONE);
                    }

                    if (artist_text != null)
                    {
                        artist_text.setVisibility(View.GONE);
                    }
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (album_heading != null)
                    {
                        album_heading.setVisibility(View.VISIBLE);
                    }

                    if (album_line != null)
                    {
                        album_line.setVisibility(View.VISIBLE);
                    }

                    if (album_text != null)
                    {
                        album_text.setText(trackAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (album_heading != null)
                    {
                        album_heading.setVisibility(View.GONE);
                    }

                    if (album_line != null)
                    {
                        album_line.setVisibility(View.GONE);
                    }

                    if (album_text != null)
                    {
                        album_text.setVisibility(View.GONE);
                    }
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (year_heading != null)
                    {
                        year_heading.setVisibility(View.VISIBLE);
                    }

                    if (year_line != null)
                    {
                        year_line.setVisibility(View.VISIBLE);
                    }

                    if (year_text != null)
                    {
                        year_text.setText(trackYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (year_heading != null)
                    {
                        year_heading.setVisibility(View.GONE);
                    }

                    if (year_line != null)
                    {
                        year_line.setVisibility(View.GONE);
                    }

                    if (year_text != null)
                    {
                        year_text.setVisibility(View.GONE);
                    }
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setText(trackShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcast_heading != null)
                    {
                        shoutcast_heading.setVisibility(View.GONE);
                    }

                    if (shoutcast_line != null)
                    {
                        shoutcast_line.setVisibility(View.GONE);
                    }

                    if (shoutcast_text != null)
                    {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (description_heading != null)
                    {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null)
                    {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (description_text != null)
                    {
                        description_text.setText(trackDescription);
                        description_text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; this is the only branch that restores it.
                        final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll_view != null)
                        {
                            // restore the saved scroll position once the layout is done
                            scroll_view.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if (description_heading != null)
                    {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null)
                    {
                        description_line.setVisibility(View.GONE);
                    }

                    if (description_text != null)
                    {
                        description_text.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams get listener metadata through ShoutcastInfoTask, unless this uri
                // already failed.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                // A null or shared empty result records the uri, so the next
                                // request for the same stream skips the lookup and shows the
                                // title-only dialog.
                                if (metadata == null || metadata == TrackMetadata.empty())
                                {
                                    // skip the lookup for this address next time
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }

                    // A stream that failed before gets the title-only dialog at once, with no
                    // network lookup.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;

                // For files the title falls back to the item's title, album, artist and year come
                // from the result (null when there is none), and the stream section is cleared;
                // the dialog swap is posted to the main thread.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackAlbum = info != null ? info.album : null;
                        trackArtist = info != null ? info.artist : null;
                        trackYear = info != null ? info.year : null;
                        trackShoutcast = "";
                        trackDescription = item.description;

                        pendingTask = null;
                        pendingItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try
                    {
                        String file = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins a non-empty folder and the uri with "/", so folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; with no folder the uri is
                        // used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        // AssetManager.openFd throws IOException when the asset is missing or
                        // stored compressed.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item, neither a live stream nor an asset, is looked up from its uri by
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on the next pass of the main loop.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the permission type. A grant sets the ringtone for the stored index,
     * while a denial or an empty result array, as when the prompt is interrupted, does nothing
     * visible. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Applies only to an expandable playlist: it refreshes ads, then re-expands when the manager's
     * status is EXPANDED, or reloads with a one-day maximum age when it is SAVED; any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio77102_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are read back in onCreate. The scroll offset is written only while the
     * info dialog shows, and the pending item only while a lookup runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll_view = trackInfoView.findViewById(R.id.scrollview);

            if (scroll_view != null)
            {
                trackInfoScrollY = scroll_view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once with the START action and player type 3, using connectStarted so that a second
     * onStart before the callback does not bind again. It then registers the three local receivers
     * and refreshes the playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !connectStarted)
        {
            connectStarted = true;

            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            // The receivers also require the default category on incoming broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist when the manager is neither saving nor expanding, then cancels
     * the cache sync. After that it unbinds, unregisters the receivers, stops the blinker and
     * removes queued progress ticks from both views. titleView and progressBar are dropped so the
     * next start finds them again and refreshes the status text.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio77102_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || connectStarted)
        {
            // Unbinds also when only connectStarted is set, because bindService was already called
            // for that connection.
            unbindService(audioConnection);
            serviceBound = false;
            connectStarted = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (progressUpdater != null)
        {
            progressUpdater.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }

        if (timeView != null)
        {
            // Ticks may have been queued on either view, so both are cleared.
            timeView.removeCallbacks(progressRunnable);
        }

        if (progressBar != null)
        {
            progressBar.removeCallbacks(progressRunnable);
        }

        titleView = null;
        progressBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 means none, so the background stays as it is; as an int, opaque white
     * 0xFFFFFFFF also equals -1. The text colour goes to applyControlColor, where -1 again selects
     * the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColor(textColor);
    }

    /**
     * Does not call super, so the base class gets no notice when the user leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts, while SAVED changes
     * nothing. LOADED and EXPANDED replace the screen's playlist with the manager's static one,
     * repeat forced OFF and the stored shuffle mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean update_service = true;

            if ("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: with no service, or a
                // service on a different playlist, the service is not switched over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    update_service = false;
                }

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loaded = Radio77102_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // The service gets the list with its current track kept, the view and auto
                    // play come next, and the list is written back to its file.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();

                    if (update_service)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // The blinker starts again if the service is paused on the new list.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager has nothing to load, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
                return;
            }

            if ("com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    update_service = false;
                }

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist expanded = Radio77102_PlaylistManager.getLoadedPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    if (update_service)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
                return;
            }

            if (!"com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardario.Music70s.radio.Radio77102.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus
                    // constant. Only ERROR_EXPANDING has an effect, and it stops the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this screen's playlist.
     * STATE_CHANGED updates buttons, status, progress and blinking by state and then redraws the
     * rows; POSITION_CHANGED moves the bar and label; text changes update the title; ERROR shows
     * the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact name of an AudioService.PlaybackState constant. A missing or
                // unknown state extra throws here instead of falling to the default branch.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and sets the progress back to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and clears the title, unless the title
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the UI, which also restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time label.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // A missing SEEK_POSITION reads as 0 and shows 0:00.
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track. Real text is blanked while the service is
                // stopped and the title holds something other than no_track, so a late update does
                // not bring back a finished track's title.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setStatusText(text);
                return;
            }

            if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Radio77102 activity;

        /**
         * Reconciles each registered item's cache state with the files on disk and, when the
         * service is connected, with what it is playing. It returns a Boolean that tells
         * onPostExecute whether to redraw, and the loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist current_playlist = activity.playlist;
            boolean changed = false;

            if (current_playlist != null && activity.cacheService != null)
            {
                // The flag named storage_readable comes from NetworkState.isWifi() and gates every
                // file check below, while download_allowed gates re-queueing.
                boolean storage_readable = NetworkState.isWifi();
                boolean download_allowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean is_current_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, playing_item is AudioItem.empty()
                    // rather than the service's current item.
                    AudioItem playing_item = is_current_playlist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean is_playing_item = item.isSameAs(playing_item);

                            if (activity.cacheService.isRegistered(uri))
                            {
                                CacheItem cache_item = activity.cacheService.getItem(uri);

                                // Flagged without a readable file becomes unflagged. Unflagged and
                                // DOWNLOADED becomes flagged when its file exists, otherwise NONE.
                                if (cache_item.flagged)
                                {
                                    if (!(storage_readable && activity.cachedFileExists(cache_item.fileName)))
                                    {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storage_readable && activity.cachedFileExists(cache_item.fileName))
                                    {
                                        activity.cacheService.setFlagged(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cache_item.state;

                                // A QUEUED item is sent for download again when downloads are
                                // allowed, if it is downloadable and not a live stream.
                                if (download_allowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!is_current_playlist || !is_playing_item))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row mirrors the service: playing and streaming gives
                            // STREAMING, playing alone PLAYING, paused PAUSED; a stopped service
                            // leaves the row unchanged.
                            if (is_current_playlist && is_playing_item)
                            {
                                CacheItem.CacheState new_status;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        new_status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        new_status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    new_status = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(uri, new_status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flagged and downloaded checks run, and every item
                    // that reaches the end of the body counts as a change.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isRegistered(uri))
                            {
                                CacheItem cache_item = activity.cacheService.getItem(uri);

                                if (cache_item.flagged)
                                {
                                    if (storage_readable && activity.cachedFileExists(cache_item.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setFlagged(uri, false);
                                }
                                else
                                {
                                    if (cache_item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storage_readable && activity.cachedFileExists(cache_item.fileName))
                                    {
                                        activity.cacheService.setFlagged(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is boxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
