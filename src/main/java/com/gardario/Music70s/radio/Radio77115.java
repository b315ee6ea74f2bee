/*
 * Shows a radio station list, keeps it in step with a bound audio playback service, and turns
 * taps, menu choices and broadcasts into play, pause, stop, download and ringtone requests.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load or expand it; the manager answers by local broadcast, and
 * PlaylistManagerReceiver then adopts the result. onStart binds AudioService and registers the
 * receivers, and onStop undoes all of it, so the service and receivers are live only between those
 * two calls. The activity's playlist and the service's playlist are kept matched through isSameAs
 * checks. A pending auto-play is started by whichever of onServiceConnected or refreshList first
 * sees both a playlist and a service.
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
import android.content.res.Resources;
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

/**
 * Activity for one radio list; it handles its own button clicks and the adapter's row-click and
 * context-menu callbacks, so all playback, menu and dialog state lives in the fields below and is
 * shared by those callbacks.
 */
public class Radio77115 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //----------- Music variables --------------

    private static boolean SHOW_SEEK_BAR = true;

    /**
     * One static helper shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Current list shown and played; null until it is built in onCreate or delivered by the
     * playlist manager, and swapped for the service's own object when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Used to save and restore the scroll position through the activity's preferences key
     * "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the tracks must be loaded or expanded by the playlist manager service rather than
     * built in place; it is saved across recreation and also gates onRestart's reload and onStop's
     * save.
     */
    private boolean playlistExpandable;

    private int toolbarColor;
    /**
     * Starting tint value; applyColorTheme replaces it once it finds a toolbar theme or receives
     * an explicit color.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Looked up lazily by setTitleText; set back to null in onStop and playTrack so the next title
     * update looks the view up again and syncPlaybackUi rewrites the title.
     */
    private TextView trackInfoTitleView;
    /**
     * Looked up lazily by setTimeText; the blinker and progressUpdater both act on it.
     */
    private TextView currentTimeView;

    /**
     * May be null: progressUpdater and the position broadcast then update only the time text, and
     * onStop clears it so the Stopped broadcast looks it up again.
     */
    private SeekBar seekBar;
    /**
     * Exists only while the options menu keeps the refresh item; null before the menu is built or
     * when refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because broadcasts and clicks can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart creates
     * and registers it, onStop unregisters it and sets it to null, so a second onStart never
     * registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when cacheServiceConnection connects; while it is null the download, delete and queue
     * actions fall back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheRequest audioCacheConnection;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a request to expand the refresh action view made before the menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is set.
     */
    private boolean progressWhenReady;

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Compared against a live item's URI before a metadata query; when they are equal the query is
     * skipped and empty metadata is shown. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means no station chosen; onCreate replaces it with the default index, and share text
     * falls back to that station's name.
     */
    int stationIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ringtone, notification and alarm entries are added to a track's context menu only when their
     * flags are true, and their handlers do nothing while false; sharing is the one enabled by
     * default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Set as soon as bindService is called so onStart does not bind twice while the connection is
     * still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * True while the track info dialog is on screen; cleared by the dialog's OK and cancel
     * listeners and saved in the instance state so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by dialog 2; showTrackInfo fills these fields, onPrepareDialog copies them into
     * the views, and onSaveInstanceState/onCreate carry them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value restored in onCreate means a fetch was
     * running when the activity was torn down.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Vertical scroll of the description area, saved only while the dialog is showing and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True on a fresh start not opened from a notification; asks for the first track to be played
     * once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Permission flow state; -1 in both means nothing is pending. requestCode holds the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and requestArg the track position,
     * kept across the permission dialogs and the system settings screen.
     */
    private int requestCode = -1;
    private int requestArg = -1;
    /**
     * Inflated once by onCreateDialog(2) and filled by onPrepareDialog each time the dialog is
     * shown.
     */
    private View trackInfoView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Flips on every blinker tick, so the time text alternates between shown and hidden while
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it by the info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so it can be
     * saved and compared with the no-track string.
     */
    private String statusText;
    /**
     * Cancelled in onStop; its loop checks isCancelled for each item, so cancelling ends the scan
     * early.
     */
    private Radio77115.CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Display rotation captured in onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * Found lazily by id and reused; updateControls swaps play and pause visibility, while stop
     * stays visible.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, only on a fresh
     * start; -1 means none. Whichever auto-play path runs first consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Binding callbacks; on connect they adopt or hand over the playlist and then start any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be a ServiceBinder; audioService may still come back null
            // from the reference, which is why the steps below check it again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons right away; it does nothing unless the service is
            // already serving this activity's playlist.
            syncPlaybackUi();
            // onStop stops the blinker, so it is restarted here when the service is paused on this
            // list.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list: if it is the same list, its object is
                // adopted so current index and state come from the service. A service with no list
                // or an empty one is given this activity's list instead. A service holding a
                // different list is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy so the current track and state match
                        playlist = servicePlaylist;
                        // 3 is the same player type value that the intents in this activity send
                        // as PLAYER_TYPE.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped, or paused on another list.
                // Example: the service is paused on this same list, so canAutoPlay is false and
                // the user's paused track is not restarted.
                boolean service_is_same_as_playlist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !service_is_same_as_playlist);
                // An explicit track index takes priority over the play-first-track request; both
                // flags are cleared whether or not playback started, so the request never fires
                // twice.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plays index 0 when no specific track was asked for.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; bindRequested stays set, so onStart does not bind again until
        // onStop has unbound.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Sets the current cache file first and then queues a merge of this screen's cache
            // file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77115_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears cacheBound and audioCacheConnection so later code sees the cache service as
            // gone.
            cacheBound = false;
            audioCacheConnection = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips
            // the flag; because the blinker may stop on a hidden tick, every stop path sets the
            // view back to VISIBLE.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once a second and writes it to the seek bar and time text; it
     * reposts itself only while the service is playing, so it dies out on pause or stop, and
     * onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio77115.this.audioService == null) {
                return;
            }
            if (Radio77115.this.seekBar != null) {
                int position = Radio77115.this.audioService.getPosition();
                // -1 means the service has no position; the text then shows "0:00" and the seek
                // bar gets the value unchanged.
                if (position != -1) {
                    Radio77115.this.seekBar.setProgress(position);
                    Radio77115.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio77115.this.seekBar.setProgress(position);
                    Radio77115.this.setTimeText("0:00");
                }

                // Reposted on the seek bar when one exists and on the time view otherwise; onStop
                // removes the callback from both, so either choice is cancelled.
                if (Radio77115.this.audioService.isPlaying()) {
                    // Update again in one second
                    Radio77115.this.seekBar.postDelayed(this, 1000);
                }
            } else {
                // Without a seek bar only the time text is updated.
                int position = Radio77115.this.audioService.getPosition();
                if (position != -1) {
                    Radio77115.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio77115.this.setTimeText("0:00");
                }

                if (Radio77115.this.audioService.isPlaying()) {
                    // Update again in one second
                    Radio77115.this.currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Dispatches the control buttons by view id; views with other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's list to the service and sends the play action with
                    // the list's current index (0 when there is no list), through startService so
                    // playback keeps a started service and not only a binding.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they just move the local cursor and redraw the rows, and with no list at all
                // they show an error toast.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the persisted shuffle mode, so it follows the saved setting
                // even if the list object holds another value.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing list or a
                // null mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Named preference file (mode 0, private) holding PLAYLIST_MODE and REPEAT_MODE; the list
     * scroll position is kept separately in getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
    }

    /**
     * Resolves the shuffle mode: a saved PLAYLIST_MODE wins, then the list's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved text is not
     * an exact ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Applies the mode to the local list and to the service's list (which may be the same object),
     * then saves it so getPlaylistMode returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) playlist.shuffleMode = order;

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = order;

        // Save the changed setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the new value is on disk before the toast
                // appears.
                ed.commit();
            }
        }

        // Menu callers pass null, so menu choices change the mode silently while the indicator
        // buttons show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the new mode through its setter while the local list's field is set
     * directly; both are updated so prev and next behave the same whether or not the service is
     * playing this list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Save the changed setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeat.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A skeleton list
     * carrying name, shuffle mode, repeat OFF and owner class is stored in the manager's static
     * slot first, then the EXPAND intent names the four arrays and the JSON file and asks for a
     * save afterwards. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Intent used to launch the playlist management service
        Context appContext = this.getApplicationContext();
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.EXPAND", null, appContext, Radio77115_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77115/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        // Must be stored before startService, because the manager picks up this skeleton from its
        // static slot when it handles the intent.
        Radio77115_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77115_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77115_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77115_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77115_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77115_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Expands the refresh action view, or defers that until the menu exists, until
        // hideRefreshItem collapses it on the expand result.
        showRefreshItem();
    }

    /**
     * Binds the current list to the RecyclerView, restores the saved scroll position and then
     * tries the pending auto-play. With no RecyclerView it does nothing at all, auto-play
     * included.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            //this is the point where the RecyclerView gets filled with media
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77115));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter swap so the saved index refers to rows of the new list.
        restoreListPosition();
        // Start a pending auto-play once the service is available
        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: with autoPlayIndex 2 and the service stopped, track
            // 2 plays and both flags are cleared. With the service playing the same list nothing
            // starts, but the flags are still cleared.
            if (autoPlayIndex >= 0) {
                boolean service_is_same_as_playlist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped or is paused on another
                // playlist. A service already playing this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !service_is_same_as_playlist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean service_is_same_as_playlist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !service_is_same_as_playlist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flags are left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns "radio_event", the lowercased type name plus a suffix.
     */
    private static String analyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    //helper methods for the track context menu
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = "";
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String detail = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                // Parentheses are added only if at least one detail exists, so a bare title gets
                // no empty "()".
                if (hasArtist || hasAlbum || hasDetail) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDetail) {
                            title += ", " + detail;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDetail) {
                            title += ", " + detail;
                        }
                    } else if (hasDetail) {
                        title += detail;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }

            trackDescription = title;
        }

        // The track title and stream url are included in the text shared
        if (trackDescription.length() == 0) {
            return trackDescription;
        }
        return this.getString(R.string.listening_to, trackDescription);
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo() {
    }
    void refreshTrackInfoViews() {
    }
    void prepareTrackInfoDialog() {
    }

    /**
     * Result callback for info fetches, which may run off the UI thread, so all view and dialog
     * work is posted to the handler. The pending item and task are cleared at once so a cancel no
     * longer targets a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {

        pendingItem = null;
        pendingTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog, so the next showDialog(3) rebuilds it and
                    // onPrepareDialog starts a new fetch.
                    Radio77115.this.removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity, as a marker for "no stream info".
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String infoName = info.getSongTitle();
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Rock FM" and song "Hit" give "Rock FM", an empty line, then "Hit".
                        String title = infoName.length() > 0 ? item.title + lineSeparator + lineSeparator + infoName : item.title;
                        trackInfoTitle = title;
                        // Status reads online when status is non-zero, followed by one line each
                        // for current/unique listeners, peak, maximum and bitrate.
                        shoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info carries no artist, year or album, so those are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the info dialog; onPrepareDialog copies the fields above into it.
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI as well as for the URI stored in lastBadHtml; both cases skip the
     * network query in onPrepareDialog.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
    //end helper methods for the track context menu

    private void showRefreshItem() {
        // With the menu already built the refresh action view is expanded now; otherwise
        // progressWhenReady lets onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a menu built later does
     * not expand it.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {
        Radio77115 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = radio.playlist;
            boolean changed = false;

            // Nothing is reconciled without both a list and the cache service; the result is then
            // false.
            if (list != null && radio.audioCacheService != null) {
                boolean on_wifi = NetworkState.isWifi();
                boolean is_online = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean service_is_same_as_playlist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is not playing this list, the current item is a
                    // placeholder, so no row is treated as the current track.
                    AudioItem cur_item = service_is_same_as_playlist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int n = radio.playlist.size();
                    for (int i = 0; i < n; ++i) {

                        // onStop calls cancel(true); checking on every item lets the loop stop
                        // promptly.
                        if (isCancelled()) break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean item_is_cur_track = item.isSameAs(cur_item);

                            if (radio.audioCacheService.isRegistered(url)) {
                                CacheItem ci = radio.audioCacheService.getItem(url);
                                if (ci.flagged) {
                                    // Only keep the flag if the file is there
                                    if (!(on_wifi && (radio.audioCacheService == null || (ci.fileName == null || ci.fileName.length() <= 0) ? false : new File(radio.audioCacheService.getFilePath(ci.fileName)).exists()))) {
                                        radio.audioCacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is flagged on Wi-Fi when its file exists;
                                    // otherwise its state is reset to NONE. Either branch counts
                                    // as a change.
                                    if (on_wifi && (radio.audioCacheService == null || (ci.fileName == null || ci.fileName.length() <= 0) ? false : new File(radio.audioCacheService.getFilePath(ci.fileName)).exists())) {
                                        radio.audioCacheService.setFlagged(url, true);
                                    } else {
                                        // The file is gone, so reset the state
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Only the current track of the service's playlist can be playing or streaming
                                CacheItem.CacheState state = ci.state;
                                // A queued item starts downloading only while downloads are
                                // allowed, and only if it is downloadable and not a live stream.
                                if (is_online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Playing or streaming marks on any row other than the
                                    // service's current track are reset to STOPPED.
                                    if (!service_is_same_as_playlist || !item_is_cur_track) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the player state on the current track
                            if (service_is_same_as_playlist && item_is_cur_track) {
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and DOWNLOADED checks run; each
                    // continue skips items left unchanged so changed is not set for them.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n; ++i) {

                        if (isCancelled()) break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (radio.audioCacheService.isRegistered(url)) {
                                CacheItem ci = radio.audioCacheService.getItem(url);
                                if (ci.flagged) {
                                    // Only keep the flag if the file is there
                                    if (on_wifi && (radio.audioCacheService == null || (ci.fileName == null || ci.fileName.length() <= 0) ? false : new File(radio.audioCacheService.getFilePath(ci.fileName)).exists())) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlagged(url, false);
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (on_wifi && (radio.audioCacheService == null || (ci.fileName == null || ci.fileName.length() <= 0) ? false : new File(radio.audioCacheService.getFilePath(ci.fileName)).exists())) {
                                        radio.audioCacheService.setFlagged(url, true);
                                    } else {
                                        // The file is gone, so reset the state
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg0) {

            // The result is cast to Boolean, matching what doInBackground returns; the rows are
            // redrawn only for a changed, uncancelled pass.
            if (!this.isCancelled() && ((Boolean) arg0).booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, time text and title; everything is ignored
     * unless the service is serving this activity's list, so playback of another list never
     * touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) return;

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact PlaybackState name. A missing extra throws
                // NullPointerException, and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: title from the service, pause button shown,
                    // blinking stopped with the time visible, and progress back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            // Reset progress to 0 on a new track
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // syncPlaybackUi also schedules progressUpdater, which then keeps
                        // reposting while playback continues.
                        Radio77115.this.syncPlaybackUi();
                        updateControls(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Play button back, and the time starts blinking to show the pause.
                        updateControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The adapter needs to know the state of the current track when it is
                    // bound to the view
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is read as 0.
                if (seekBar != null) {
                    int seek_position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setTimeText(TimeFormatter.format(seek_position));
                } else {
                    int seek_position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seek_position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text is blanked when the
                // service is stopped and the title is not already the no-track string. Example:
                // "Song A" arriving after a stop while the title reads "Song A" gives an empty
                // title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the text once playback has stopped
                    title = "";
                }
                setTitleText(title);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                // Only an error broadcast that carries a message changes the title.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
                // A ringtone error occurred
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list is adopted and handed to
     * the service, a missing list triggers an expansion, and an expansion error collapses the
     * refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service with no list counts as the same.
                boolean playing_same_as_playlist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();
                Playlist current = Radio77115_PlaylistManager.getCurrentPlaylist();
                // The incoming list always gets repeat OFF and the saved shuffle mode, whatever
                // the manager stored.
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    // Hand the loaded playlist to the audio service, keeping its current track
                    Playlist savedPlaylist = playlist;
                    // Labeled block: break applyPlaylist skips the hand-over when the service
                    // holds an unrelated list. A matching list and a service with no list both
                    // reach setPlaylist; a list with the same identity first gets its current
                    // index recovered.
                    applyPlaylist:
                    if (audioService != null && savedPlaylist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null) {
                            Playlist.prepare();
                            if (audioPlaylist.matches(playlist)) {
                                // Nothing to do
                            } else if (audioPlaylist.isSameAs(savedPlaylist)) {
                                int cur_title_index = audioPlaylist.getCurrentIndex();
                                // If the service list has no current index, or its item there is
                                // not the service's current item, the playing item is looked up in
                                // the new list, first as an object and then by URI. Example: the
                                // playing stream's URI sits at row 4 of the new list, indexOf
                                // gives -1 and indexOfUri gives 4, so row 4 becomes current.
                                if (cur_title_index == -1 || !AudioItem.areSame(audioPlaylist.getItem(cur_title_index), audioService.getCurrentItem())) {
                                    // Look up the playing track in the loaded playlist
                                    AudioItem it = audioService.getCurrentItem();
                                    if (it != null) {
                                        cur_title_index = savedPlaylist.indexOf(it);
                                        if (cur_title_index == -1) {
                                            cur_title_index = savedPlaylist.indexOfUri(it.uri);
                                        }
                                    } else {
                                        cur_title_index = -1;
                                    }
                                }
                                // An index of -1 leaves the new list's own current index in place.
                                if (savedPlaylist.isValidIndex(cur_title_index)) {
                                    savedPlaylist.setCurrentIndex(cur_title_index);
                                }
                            } else {
                                break applyPlaylist;
                            }
                            // Carries the service's playback state onto the new list so rows and
                            // controls show it.
                            savedPlaylist.playbackState = audioService.getState();
                        }

                        audioService.setPlaylist(savedPlaylist);
                        audioService.playerType = 3;
                    }

                    refreshList();
                    // Writes the adopted list back through the manager.
                    savePlaylist();

                    // A true value implies audioService was non-null, so this second hand-over
                    // cannot hit a null service.
                    if (playing_same_as_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio77115.this.syncPlaybackUi();

                    // Restarts blinking for a list that is paused in the service, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the tracks are built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing_same_as_playlist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();
                Playlist current = Radio77115_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    // Hand the expanded playlist to the audio service, keeping its current track
                    Playlist savedPlaylist = playlist;
                    applyPlaylist:
                    if (audioService != null && savedPlaylist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null) {
                            Playlist.prepare();
                            if (audioPlaylist.matches(playlist)) {
                                // Nothing to do
                            } else if (audioPlaylist.isSameAs(savedPlaylist)) {
                                int cur_title_index = audioPlaylist.getCurrentIndex();
                                if (cur_title_index == -1 || !AudioItem.areSame(audioPlaylist.getItem(cur_title_index), audioService.getCurrentItem())) {
                                    // Look up the playing track in the expanded playlist
                                    AudioItem it = audioService.getCurrentItem();
                                    if (it != null) {
                                        cur_title_index = savedPlaylist.indexOf(it);
                                        if (cur_title_index == -1) {
                                            cur_title_index = savedPlaylist.indexOfUri(it.uri);
                                        }
                                    } else {
                                        cur_title_index = -1;
                                    }
                                }
                                if (savedPlaylist.isValidIndex(cur_title_index)) {
                                    savedPlaylist.setCurrentIndex(cur_title_index);
                                }
                            } else {
                                break applyPlaylist;
                            }
                            savedPlaylist.playbackState = audioService.getState();
                        }

                        audioService.setPlaylist(savedPlaylist);
                        audioService.playerType = 3;
                    }

                    refreshList();
                    if (playing_same_as_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException if the status is not an exact
                // PlaylistStatus name; only ERROR_EXPANDING has an effect.
                String stateStr = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
                    switch (state) {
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
        }
    }
    //end service receivers

    //start audio lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen and decides where the list comes from: the manager service when the
        // tracks are expandable, or the resource arrays directly. It also restores the track info
        // and menu state, and reads the auto-play request from the launching intent.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77115_activity_title);

        // Load the music controller controls, and set references to buttons
        ViewStub controls_stub = (ViewStub) findViewById(R.id.music_controls);
        // The layout is chosen before inflating; with inflated id NO_ID the inflated controls keep
        // their own id.
        if (controls_stub != null) {
            controls_stub.setLayoutResource(R.layout.radio_controls);
            controls_stub.setInflatedId(View.NO_ID);
            View controls = controls_stub.inflate();
            if (controls == null) {
                controls_stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub has been inflated, so views from the controls layout can be
        // found.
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

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout of itself on
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new instance always starts at -1, so the default station is taken here.
        if (stationIndex == -1) {
            // No station selected, so use the default station
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was under way, which also affects the
            // playlist max age chosen below.
            showTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was on screen before recreation.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The starting intent may ask to auto-play a track
        boolean from_notification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the requested track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            from_notification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal fresh launch sets it true, a launch from the notification or a
        // recreation sets it false.
        autoPlayPending = savedInstanceState == null && !from_notification;

        // If the manager is not already loading, either ask it to load the saved list or build the
        // list here right away.
        if (!Radio77115_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77115_track_types, R.array.Radio77115_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Don't accept a cached playlist while track info is showing
                boolean reload = showingTrackInfo || showTrackInfo;
                // 86400000 ms is 24 hours; while track info is showing or pending the max age is 0
                // instead.
                loadPlaylist((!reload ? 86400000L : 0L));
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio77115/radio_playlist_17";

                expander = expander.addTracks(this, R.array.Radio77115_track_files, R.array.Radio77115_track_titles, R.array.Radio77115_track_descriptions, R.array.Radio77115_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                // Set the playlist ID
                expander.ownerClassName = this.getClass().getName();

                // A non-expandable list is complete at once, so it is bound immediately without
                // waiting for the manager.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the list once onStart
            // registers the receiver; expandability is recomputed only on a fresh start since
            // recreation restored it.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77115_track_types, R.array.Radio77115_track_files);
            }

            if (Radio77115_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Left at -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to read the color from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Legacy managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while
        // info is fetched. Other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog can fill
                // it every time it is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from restoring a
                            // dismissed dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next request builds and prepares a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    public void onDestroy() {
        // Cancels any running info fetch and drops the references before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // 50 is the request code used for the system write-settings screen; if access was granted,
        // the stored ringtone request is retried, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user granted the permission, so try again
                if (this.requestCode != -1 && this.requestArg != -1) {
                    requestSoundPermission(this.requestCode, this.requestArg);
                }
            } else {
                this.requestCode = -1;
                this.requestArg = -1;
            }
        }

        super.onActivityResult(requestCode, result, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // Called each time a managed dialog is shown, so dialog 2 is refilled from the current
        // fields and dialog 3 starts a new fetch.
        super.onPrepareDialog(id, d);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the no-title string.
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Make these visible/invisible as required
                    int visibility;
                    View label_line;
                    View label_text;
                    TextView content;
                    TextView icy_text;
                    ScrollView scroll_view;

                    label_line = trackInfoView.findViewById(R.id.artist_heading);
                    label_text = trackInfoView.findViewById(R.id.artist_line);
                    icy_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, line and text of each section are shown together or hidden
                    // together, depending on whether its field is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setText(trackInfoArtist);
                            icy_text.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setVisibility(visibility);
                        }
                    }

                    label_line = trackInfoView.findViewById(R.id.album_heading);
                    label_text = trackInfoView.findViewById(R.id.album_line);
                    icy_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setText(trackInfoAlbum);
                            icy_text.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setVisibility(visibility);
                        }
                    }

                    label_line = trackInfoView.findViewById(R.id.year_heading);
                    label_text = trackInfoView.findViewById(R.id.year_line);
                    icy_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setText(trackInfoYear);
                            icy_text.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setVisibility(visibility);
                        }
                    }

                    label_line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    label_text = trackInfoView.findViewById(R.id.shoutcast_line);
                    icy_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setText(trackInfoShoutcast);
                            icy_text.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (icy_text != null) {
                            icy_text.setVisibility(visibility);
                        }
                    }

                    label_line = trackInfoView.findViewById(R.id.description_heading);
                    label_text = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores a scroll position, because the scroll
                    // view is looked up only in this branch.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(visibility);
                            scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll_view != null) {
                                final ScrollView scrollView = scroll_view;
                                // Posted so the scroll happens after the dialog has been laid out;
                                // before layout there is nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (label_line != null) label_line.setVisibility(visibility);
                        if (label_text != null) label_text.setVisibility(visibility);
                        if (content != null) {
                            content.setVisibility(visibility);
                        }
                    }
                }
                break;

            case 3:
                // The info fetch starts here, when the progress dialog is prepared; its callback
                // ends in showTrackInfo, which removes this dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried for stream metadata unless the URI is null or
                        // equals lastBadHtml, in which case empty metadata is shown at once.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            Radio77115ResultListener callback = new Radio77115ResultListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio77115TrackInfoCallback callback = new Radio77115TrackInfoCallback(this, item);
                        // Asset items are opened through the asset manager; the playlist folder is
                        // prefixed when set. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String itemUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    itemUrl = folder + "/" + itemUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(itemUrl);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending fetch is cleared and
                                // the fallback info runnable is posted instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio77115TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset files are read by URL in the background.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // No pending item, for example a dialog shown without a track, so the
                        // error runnable is posted.
                        handler.post(new Radio77115ErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the context-menu groups and map to ringtone, notification and
        // alarm; requestArg still holds the track position. Example: code 2 granted for track 5
        // calls setRingtoneFromPlaylist(5, TYPE_NOTIFICATION). The pending request is cleared
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromPlaylist(this.requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromPlaylist(this.requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromPlaylist(this.requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.requestArg = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;
        // Share is forced into the toolbar when enabled and removed from the menu otherwise.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            menu.removeItem(R.id.share);
            item = null;
        }
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        // The refresh item is kept only for expandable lists, and a deferred expand request is
        // applied now that it exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text plus the URI of a remote item,
            // then describes the local list's current item, then falls back to the station name.
            // Example: no service track and no current index gives "listening to" plus the station
            // name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String now_playing = audioService.getNowPlayingText();
                    if (now_playing != null && now_playing.length() > 0 && !now_playing.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, now_playing);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Repeat choices are handled only when a list exists; otherwise the superclass gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shuffle choices leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                if (true) {
                    // The scroll position is saved first because the expanded list reaches
                    // refreshList, which restores it.
                    saveListPosition();
                    expandPlaylist();

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, matching the menu
        // built in onCreateItemContextMenu; group 6 means track info.
        int position = item.getItemId();
        if (position != -1) {
            int group_id = item.getGroupId();
            if (group_id != 6) {
                switch (group_id) {
                    case 1:
                        // Each sound type needs write-settings access first; with it, the flow
                        // moves on to the storage permission, and without it the user is sent to
                        // the system settings screen, whose result returns to onActivityResult.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSoundPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSoundPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSoundPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;

                    case 4:
                        // Share the track
                        if (shareAllowed) {
                            // Shares a track chosen from the list, falling back to the station
                            // name when describeTrack returns empty text.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(position);
                                if (track != null) {
                                    String description = describeTrack(track);
                                    if (description.length() == 0) {
                                        description = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, description);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    case 11:
                        // Download the track and play it when ready
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                                // Two request codes are drawn so the play PendingIntent and the
                                // load PendingIntent differ; PendingIntents with the same request
                                // code and matching intents would be the same object.
                                int code = RequestCodes.next();
                                Playlist playlist_to_play = playlist;
                                String url = audio.uri;
                                String title = audio.title;

                                Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                                if (playlist_to_play != null) {
                                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist_to_play.id);
                                }

                                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77115_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                                }
                                // The play request carries a PendingIntent that reloads this list
                                // from its JSON file, along with the play intent wrapped in a
                                // service PendingIntent.
                                Intent load_intent = Radio77115_PlaylistManager.createLoadIntent(this, "Radio77115_playlist.json");
                                int request_code = RequestCodes.next();
                                PendingIntent load_subintent = PendingIntent.getService(this, request_code, load_intent, 0);
                                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", load_subintent);
                                PendingIntent subintent = PendingIntent.getService(this, code, intent, 0);
                                if (subintent != null) {
                                    // Goes straight to the bound cache service when present;
                                    // otherwise a DOWNLOAD intent with autoplay and the
                                    // PendingIntent is sent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(url, false, true, subintent);
                                    } else {
                                        Intent service = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", url);
                                        service.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                        service.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", subintent);
                                        startService(service);
                                    }
                                    analyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Queue a download
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                                // Queues without auto-play, through the bound service or by
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audio.uri);
                                } else {
                                    Intent service = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audio.uri);
                                    service.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                    startService(service);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancel an item queued for download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null) {
                                audioCacheService.cancelDownload(audio.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(position);

                        analyticsEvent();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause and stop apply only when the service plays this playlist and the
                        // position passes isCurrentIndex.
                        if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 18:
                        // Reset the play position
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the playing row playback is stopped as well as its saved
                            // progress reset to 0; other rows only have their progress reset,
                            // which needs the cache service.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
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

                    case 19:
                        // Delete the cached file
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null) {
                                // Deletes through the bound cache service or, without it, by a
                                // DELETE intent.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audio.uri);
                                } else {
                                    Intent service = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audio.uri);
                                    startService(service);
                                }
                            }
                        }
                        break;

                    default:
                        // Unknown groups go to the superclass.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Show the track info
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    this.pendingItem = track;
                    showDialog(3);
                }
            }
            // Every recognised group reports the item handled, even when a flag or missing list
            // made it do nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate; the scroll offset is stored only while the
        // info dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state an expandable list is refreshed according to the
        // manager's saved status: EXPANDED expands again, SAVED loads with the 24-hour max age,
        // and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77115_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        // Reads the player type, binds the service once, registers the three receivers and syncs
        // the controls; onStop undoes each step.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; bindRequested blocks a
        // repeat bind while the connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter command_intent = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            command_intent.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            command_intent.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            command_intent.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            command_intent.addAction("com.gardario.Music70s.radio.broadcast.ERROR");

            // A filter with CATEGORY_DEFAULT still matches broadcast intents that carry no
            // categories.
            command_intent.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, command_intent);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter command_intent = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            command_intent.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");

            command_intent.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, command_intent);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intent = new IntentFilter("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addAction("com.gardario.Music70s.radio.Radio77115.PlaylistManager.broadcast.ERROR");

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intent);
            }
        }

        syncPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playback info each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache pass,
        // unbinds, unregisters the receivers and clears the timers and cached views.
        super.onStop();

        if (playlistExpandable && !Radio77115_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound as well. unbindService does not call
        // onServiceDisconnected, so both flags are cleared here.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // The updater may have been posted on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Makes the next title update look the view up again and lets syncPlaybackUi rewrite it.
        trackInfoTitleView = null;

        seekBar = null;

        // Collapses the refresh item so a restart does not show it expanded from a finished
        // expansion.
        hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Shows pause and hides play only when playing is true and the service serves this list; in
     * every other case play is shown and pause hidden.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlaybackActive()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is serving this list. The title is written only when
     * trackInfoTitleView is null, the time from the service position, with progressUpdater
     * scheduled one second later while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackInfoTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Finds the time view on first use; a layout without it makes this a no-op.
     */
    private void setTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty menu. Each entry uses its group id for the action
        // and the position as the item id, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone as well as its flag; notification and alarm depend only on
            // their flags.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        // Start playback of the selected track
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * Checks external storage, list, index, live-stream type and, for ringtones, a phone, in that
     * order, each failure giving its own toast; only then is the ringtone service started with the
     * item, folder and type.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Without a phone only the ringtone can't be set; alarm and
                        // notification sounds still can
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M write access to system settings needs no runtime grant; from M on it is
        // checked through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    // True when the audio service is serving this activity's playlist
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts; any other storage state gives false.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment
            .getExternalStorageState());
        if (mounted) {
            return true;
        }

        return false;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    private String getRingtoneTypeName(int ringtone_type) {
        int id;
        // Only the three RingtoneManager types used in this activity are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtone_type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtone_type));
        }
        return getString(id);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device that returns no TelephonyManager is treated as having a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and then either asks for the storage permission or, when it is already
     * granted, sets the sound at once and clears the stored request. A denied or cancelled
     * rationale dialog also clears it, and a system permission result returns through
     * onRequestPermissionsResult.
     */
    private void requestSoundPermission(int index, int track_index) {
        requestCode = index;
        requestArg = track_index;

        // See if the permission is requested first
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Get confirmation from the user before requesting the permission
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field requestCode is read when the button is tapped; it
                                // still holds index unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Radio77115.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        requestArg = -1;
                    }
                });
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    index);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneFromPlaylist(this.requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromPlaylist(this.requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromPlaylist(this.requestArg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            requestCode = -1;
            requestArg = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Sends the user to the system screen that grants this app write access to settings; the
     * positive branch returns early so the stored code and track survive for the retry in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int index, final int track_index) {
        requestCode = index;
        requestArg = track_index;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestCode = -1;
                        requestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCode = -1;
                requestArg = -1;
            }
        });
    }

    private void applyColorTheme(int newThemeColor) {
        // -1 means "use the toolbar theme's primary color"; if no toolbar theme is found
        // themeColor keeps its previous value.
        if (newThemeColor == -1) {
            int theme_id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                Context activity_theme = ThemeUtils.getThemedContext(this, theme_id);
                newThemeColor = ThemeUtils.getPrimaryColor(activity_theme);
                themeColor = newThemeColor;
            }
        } else {
            themeColor = newThemeColor;
        }

        // If not set, the default accent color is the theme color
        accentColor = themeColor;
        int theme_id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            Context activity_theme = ThemeUtils.getThemedContext(this, theme_id);
            accentColor = ThemeUtils.getAccentColor(activity_theme, themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the theme color.
            playView.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView trackInfo = (TextView) findViewById(R.id.track_title);
        if (trackInfo != null) {
            trackInfo.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int newThemeColor) {
        // -1 means no swatch, so the controls background is left as it is; the theme color is
        // applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout llContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (llContainer != null) {
                llContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(newThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string used for the toolbar.
        return this.getString(R.string.Radio77115_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {return parentChecker.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than expires_msecs; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expires_msecs) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.LOAD", null, this, Radio77115_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77115_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expires_msecs);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attach the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77115.PlaylistManager.action.SAVE", null, this, Radio77115_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77115_playlist.json");

        // Stored before startService because the manager saves whatever sits in this static slot.
        Radio77115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        // Activity-private preferences; with no saved value the list scrolls to index 0.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            // Retrieve state data
            int index = settings.getInt("listIndex", 0);

            // Scroll to the saved position
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, so 0 is saved instead.
            int top_index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top_index == -1) top_index = 0;

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top_index);

                    if (playlist != null) {
                        // Also records the list's playback state name and current index alongside
                        // the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when the view is missing, so it is still saved and compared
        // later.
        this.statusText = title;
        if (this.trackInfoTitleView == null) {
            this.trackInfoTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackInfoTitleView != null) {
            this.trackInfoTitleView.setText(title);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set on the local list before the service receives it, so a
            // service that was not yet bound starts on this track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so without an adapter or item at that position
        // nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio77115.this, audioService.getClass());
                playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Forces the next sync to write the new track's title.
                trackInfoTitleView = null;

                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // then syncs the UI; otherwise the sync happens now.
                if (!serviceBound) {
                    bindRequested = true;
                    // The connection's callback then syncs the UI once bound.
                    this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }
}
