/*
 * Runs a radio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and sends play, pause, stop, skip, shuffle and repeat commands to a bound
 * AudioService, mostly as service start intents. Loading and expanding the playlist run in a
 * separate playlist manager service, whose results come back as local broadcasts. Playback state,
 * position and now-playing text arrive the same way through AudioServiceReceiver, which reacts
 * only while the service is playing this activity's playlist. onStart binds the service and
 * registers three receivers, and onStop undoes all of it. Row context menus and sound permissions
 * carry a parked request between callbacks, and track info passes through a loading dialog to an
 * info dialog.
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

//---- ACTIVITY CLASS ----//
public class Radio165788 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //-- Constants --//
    private static final int PERMISSION_RINGTONE_REQUEST = 1;
    /**
     * Request codes 1 to 3 serve three purposes at once: the pendingType value, the permission
     * request code, and the key that requestSoundPermission and onRequestPermissionsResult map to
     * a RingtoneManager type. They must stay distinct from each other.
     */
    private static final int PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int PERMISSION_ALARM_REQUEST = 3;
    /**
     * Ids of managed dialogs used with showDialog and removeDialog. onCreateDialog builds each one
     * once per creation, and onPrepareDialog runs again every time it is shown. They share numbers
     * with the permission codes but live in a separate namespace.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_LOADING = 3;
    /**
     * Result code for the system write-settings screen. It is matched in onActivityResult to
     * resume a parked sound request.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    //-- Static variables --//
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it. It is used only to answer isParentReachable.
     */
    private static ThemeHelper activityHelper = new ThemeHelper();

    //-- Member variables --//
    int stationId = -1;
    /**
     * Sound request waiting for a permission outcome. A value of -1 in both fields means none is
     * pending. Both are set before any prompt and cleared once it resolves, so they carry the
     * request from requestSettingsPermission or requestSoundPermission into onActivityResult or
     * onRequestPermissionsResult.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null; // don't recreate Toast every time
    /**
     * Local broadcast channel that every receiver in this activity registers on. onCreate sets it,
     * and the activity lifecycle runs onCreate before onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;

    // Activity state
    private int textColor = -536870913;
    /**
     * The initial value stays in place only while applyThemeColor has neither a swatch color nor a
     * toolbar theme attribute. accentColor is always overwritten from textColor there.
     */
    private int accentColor = -536870913;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and applied to the controls layout.
     */
    private int backgroundColor;
    /**
     * serviceBound turns true in onServiceConnected, while serviceStarting marks a bindService
     * call whose connection has not arrived yet. onServiceConnected does not clear
     * serviceStarting. onStop unbinds when either flag is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads the saved file or builds the list in place, and whether onRestart and onStop
     * talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is saved across recreation under
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set when showRefreshItem runs before the menu item exists, so onCreateOptionsMenu can start
     * the animation once the item is found.
     */
    private boolean refreshPending;
    /**
     * True only on a fresh launch that did not come from a notification. Track 0 plays the first
     * time a playlist and the service are both available, and then the flag clears.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the next onPause.
     */
    private boolean retainedInstance;
    /**
     * True while the info dialog is on screen. Its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    // Overflow menu options
    private boolean ringtoneMenuEnabled = false;
    /**
     * These flags gate the row context menu entries. The three sound entries are checked again in
     * onContextItemSelected before any permission step.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether share is kept as an always-shown toolbar action or
     * removed from the menu.
     */
    private boolean shareActionVisible = true;

    // Blinker variables
    private boolean blinkVisible = false;

    // Track info cache variables
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_LOADING) and cleared
     * when a result or a failure arrives. It is also saved, so a recreated activity knows a fetch
     * was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is kept so that cancelling the loading dialog, or destroying
     * the activity, can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Cached text for the info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they round-trip through the saved state bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Declared volatile. It holds the URI of the last live stream whose metadata came back empty.
     * The loading dialog skips the fetch for that same URI and shows empty info at once.
     */
    volatile String lastBadHtml;

    // Views
    private TextView titleView;
    /**
     * These views are found lazily. setTimeText, setTitleText and updatePlayPauseButtons look a
     * view up whenever its field is null, and onStop nulls titleView and seekBar so they are
     * looked up again later.
     */
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver. While it is null,
     * progressUpdater and the position broadcast update only the time text.
     */
    private SeekBar seekBar;
    /**
     * onCreate sets this before any handler reads it. Several handlers call getAdapter on it
     * without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the info dialog. It is inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    private String statusText; // for restoring view
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of refreshTrackList and onServiceConnected first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    //-- Finals --//
    private final Handler handler = new Handler();

    /**
     * The activity's own playlist. It is replaced by the manager's loaded list on load or expand
     * broadcasts, or by the service's instance when both describe the same list according to
     * isSameAs.
     */
    private Playlist playlist;
    /**
     * Direct reference obtained through the binder. It is null until connected and again after
     * onDestroy. Most commands still go through startService intents built from this object's
     * action getters.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. The context menu actions fall back to service intents while it
     * is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver field is non-null exactly between registration in onStart and unregistration
     * in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    //-- Scheduling/sync objects --//
    private CacheRequest infoTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Refresh action from the options menu. It is null before the menu is built, and also when
     * refreshNeeded was false and the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Display rotation read at creation, or -1 when no display was available.
     */
    private int rotation = -1;

    /**
     * Tracks the cacheConnection binding. It is cleared on disconnect together with infoTask.
     */
    private boolean cacheBound;

    /**
     * Each tick sets the time view visible when blinkVisible is true and invisible otherwise, then
     * flips the flag. Playback callers start the blinker only while paused, and whenever they stop
     * it they force the view visible so it cannot stay hidden mid-blink.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service reports playing, so polling ends on its
     * own once playback stops. It posts on seekBar when that exists and on timeView otherwise.
     * onStop removes pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Make sure that track is still playing
            if (audioService == null)
                return;

            int position;

            if (seekBar != null)
            {
                // getPosition returns -1 for no position. In that case the same -1 is handed to
                // the seek bar and the time text resets.
                if ((position = audioService.getPosition()) != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Ensure that progress is reset
                    seekBar.setProgress(position);

                    // Ensure that timer is reset
                    setTimeText("0:00");
                }

                // The next run is queued only while playing. A paused or stopped service leaves
                // the runnable unscheduled until syncPlaybackUi posts it again.
                if (audioService.isPlaying())
                {
                    // Requeue runnable to update again in one second
                    seekBar.postDelayed(this, 1000);
                }
            }
            else
            {
                // timeView is the posting target in this branch. The setTimeText call just before
                // it looks the view up if the field was still null.
                if ((position = audioService.getPosition()) != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                {
                    // Requeue runnable to update again in one second
                    timeView.postDelayed(this, 1000);
                }
            }
        }
    };

    //-- Create a user-visible description of the track --//
    private String describeTrack(AudioItem item)
    {
        // Example: title "Song", album "Hits", no artist and details "Live" give "Song (Hits,
        // Live)". With no title the URI is used alone. showsUri appends the URI after a space. A
        // non-empty result is formatted through listening_to; an empty one is returned as is.
        String description = "";
        boolean hasAlbum, hasArtist, hasDetails;
        String title, album, artist, details;


        if (item != null)
        {
            if ((title = item.title) != null && title.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                details = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasDetails = details != null && details.length() > 0;


                if (hasAlbum || hasArtist || hasDetails)
                {
                    description = title + " (";

                    if (hasAlbum)
                    {
                        description += album;

                        if (hasArtist)
                            description += ", " + artist;

                        if (hasDetails)
                            description += ", " + details;
                    }
                    else if (hasArtist)
                    {
                        description += artist;

                        if (hasDetails)
                            description += ", " + details;
                    }
                    else if (hasDetails)
                        description += details;

                    description += ")";
                }
                else
                {
                    description = title;
                }

                if (item.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";

                    description += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                description = item.uri;
            }
        }

        // The empty check keeps the caller's fallback working: the share code replaces an empty
        // result with the station name.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Below API 23 there is no runtime check for this access, so true is returned. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            // For this version, use the native API 23 way of determining write settings permission
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }


    /**
     * A missing TelephonyManager counts as having telephony. Only a reported phone type of none
     * returns false, which hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony()
    {
        // If device has no telephony, the phone type will be TelephonyManager.PHONE_TYPE_NONE (0)
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    //-- Check external storage availability --//
    private static boolean isStorageMounted()
    {
        // A read-only mount reports a different state string and therefore counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //-- Set ringtone --//
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the ringtone service's success and error actions. Both are
         * accepted without any change to the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing
            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every action is ignored unless the service
     * currently holds a playlist that isSameAs this activity's, so playback started from another
     * list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;

            // Exit immediately if service is not ours
            if (!isPlayingThisPlaylist())
                return;

            // The state extra carries an enum constant name. PlaybackState.valueOf throws for a
            // null or unknown name, so every state broadcast must include a valid one.
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                int player   = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing shows the pause button, a steady time view and a zero position
                    // before any audio is heard.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        // Update indicators
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Reset progress bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Reset timer
                        setTimeText("0:00");
                        break;

                    // Stopped resets position and time and shows the play button. The title is
                    // cleared only when it holds real track text.
                    case Stopped:
                        // Get views if we don't already have them
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        // Reset seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Reset timer
                        setTimeText("0:00");

                        // Update indicators
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the text view unless it is empty or contains the string "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    // Paused is the only state that starts the blinker. Every other state stops
                    // it.
                    case Paused:
                        // Update indicators
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // syncPlaybackUi refreshes the title and time and schedules progressUpdater
                    // before the buttons are set to show pause.
                    case Playing:
                        syncPlaybackUi();

                        // Update indicators
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Update Items
                RecyclerView.Adapter adapter;

                // Every state change redraws the whole track list, so row contents can follow the
                // new state.
                if ((adapter = trackList.getAdapter()) != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing seek position extra defaults to 0, which shows as 0:00.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Missing or empty text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is blanked, unless the current status is null or
                // already no_track. For example, with status "Song" and state Stopped, new text
                // "Song" becomes "". With status null, the new text is kept.
                text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0)
                {
                    // If state is "stopped" only show a message if needed
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // Clear it unless it is empty or contains the string "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                else
                    text = getString(R.string.no_track);

                setTitleText(text);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Do nothing
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title as it was.
                text = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (text != null)
                    setTitleText(text);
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
     * Receives results of the playlist manager's load, expand, save and error actions. On load and
     * expand it adopts the manager's buffered playlist with repeat OFF and the stored shuffle
     * mode, passes it to the service, and redraws the list. A failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. The service is switched to the new list
                // only if it had no list or was playing the old one. After the assignment below,
                // isSameAs would compare against the new list instead.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still current, so getShuffleMode can fall back to
                // that list's mode when no stored preference exists.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Static accessor for whatever playlist the manager buffered. A null result means
                // nothing usable arrived, and the activity keeps its current list.
                Playlist loadedPlaylist = Radio165788_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter is refreshed, so the loaded list already carries the
                    // service's current index and state when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylistFile();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Ensure time and seek bar reflect current position
                    syncPlaybackUi();

                    // Blink time text while paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist in case of failure to load from storage
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist loadedPlaylist = Radio165788_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished whether or not a playlist arrived, so the refresh
                // animation stops in both cases.
                hideRefreshItem();
            }
            else if ("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

                if (error != null)
                {
                    // valueOf throws for a status name it does not know. Only ERROR_EXPANDING has
                    // an effect, stopping the refresh animation; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }

        }
    }

    //-- Hand a newly loaded playlist to the audio service, keeping the service's current track --//
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing without a bound service or without a list to hand over.
        if (audioService != null && loadedPlaylist != null)
        {
            // oldList is the list the service holds at this moment.
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null)
            {
                Playlist.prepare();

                // The caller has already stored the loaded list in playlist. If the service's list
                // does not match it, the current track is carried over, but only when both lists
                // are the same playlist according to isSameAs. For any other playlist the method
                // returns here and leaves the service untouched.
                if (!oldList.matches(playlist))
                {
                    if (!oldList.isSameAs(loadedPlaylist))
                        return;

                    // Get the currently playing index
                    int newIndex = oldList.getCurrentIndex();

                    // The service list's own index is kept while its entry is still the item the
                    // service is playing. Otherwise the playing item is searched in the loaded
                    // list, first by identity and then by URI. For example, an old index of -1
                    // with the playing item found at 2 gives 2. An index of -1 or an out-of-range
                    // result leaves the loaded list's current index unchanged.
                    if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            newIndex = loadedPlaylist.indexOf(item);

                            if (newIndex == -1)
                                newIndex = loadedPlaylist.indexOfUri(item.uri);
                        }
                        else
                            newIndex = -1;
                    }

                    // If we found it, ensure current index matches
                    if (loadedPlaylist.isValidIndex(newIndex))
                        loadedPlaylist.setCurrentIndex(newIndex);
                }

                // The loaded list takes over the service's playing, paused or stopped state,
                // whether or not the index was carried over.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no list at all; the loaded list is then handed
            // over as it is.
            audioService.setPlaylist(loadedPlaylist);
            // Every place that hands the service a playlist also sets playerType to 3, the same
            // value sent as the PLAYER_TYPE extra when binding.
            audioService.playerType = 3;
        }
    }

    //-- AudioService interface --//
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // On connection it reads the service from the binder's serviceRef, syncs the controls, and
        // resumes blinking if paused. It then either gives the service this playlist or adopts the
        // service's matching one, and finally consumes any autoplay request. The cast assumes the
        // bound service is an AudioService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The null checks below allow for serviceRef.get() returning null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // serviceStarting stays set here; onStop resets both flags when it unbinds.
            serviceBound = true;

            // Set player controls
            syncPlaybackUi();

            // Blink time text while paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlistCopy = audioService.getPlaylist();

                // If service has no playlist, set the current one
                if (playlistCopy == null || playlistCopy.size() == 0)
                {
                    // Autoplay is switched off on the service in both branches, so playback starts
                    // only through the playTrack calls below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Otherwise if current and service's playlist match, use the service's playlist and update the track list
                else if (playlist.isSameAs(playlistCopy))
                {
                    // Adopting the service's instance means later index and mode changes apply to
                    // the same object the service plays from.
                    playlist = playlistCopy;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter;
                    if ((adapter = (PlaylistAdapter)trackList.getAdapter()) != null)
                        adapter.setPlaylist(playlistCopy);
                }

                // A paused service on this list is left paused, while a stopped service, or one
                // paused on another list, starts the requested track. For example, with
                // autoPlayTrack 3 and the service paused on another station, track 3 plays. Paused
                // on this list, nothing plays, but the request is still cleared.
                boolean start = playlist.isSameAs(audioService.getPlaylist());
                // If we have been passed an AutoPlayTrack, play it now
                if (autoPlayTrack >= 0)
                {
                    // Play the intended track
                    if (audioService.isStopped() || (audioService.isPaused() && !start))
                        playTrack(autoPlayTrack);

                    // Reset variables
                    autoPlayTrack = -1;
                    // Both flags clear even when nothing was played, so the request is not retried
                    // on a later connection.
                    playFirstTrack = false;
                }
                // Otherwise, if we have been asked to play the first track, play it now
                else if (playFirstTrack)
                {
                    // Play the intended track
                    if (audioService.isStopped() || (audioService.isPaused() && !start))
                        playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps the old reference until onDestroy nulls it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) { serviceBound = false; }
    };

    /**
     * Connection to the cache service. On connect it selects audio_cache.dat as the current file
     * and queues a merge of Radio165788_cache.dat. On disconnect it drops the bound flag and
     * infoTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;    // Set bound flag

            // Set the cache files to use
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio165788_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            infoTask = null;
        }

    };

    //-- Scan all items to see which are cached or queued for download --//

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads. doInBackground dereferences it
         * without a check, so it must be set before execute.
         */
        Radio165788 owner;

        /**
         * Walks every playlist item off the main thread and reconciles cache entries with files on
         * disk and with the service's playback. It returns true when any status or flag changed,
         * so onPostExecute can redraw the list. The loop stops early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed, isCurrent, playing;
            boolean haveFile;
            boolean haveNetwork, wifiConnected;
            AudioItem currentItem;
            String uri;
            CacheItem item;
            CacheItem.CacheState state;

            changed = false;

            // Without both a playlist and a cache service nothing is scanned, and the result stays
            // false.
            if (owner.playlist != null && owner.cacheService != null)
            {
                //--
                // Get network connectivity
                //--
                haveNetwork = NetworkState.isOnline();
                // Downloads of queued items start only when isDownloadAllowed returns true.
                wifiConnected = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    // When the service is playing another list, currentItem is the empty item, so
                    // no row counts as current.
                    playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    currentItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, size = owner.playlist.size(); i < size && ! isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        uri = audioItem.uri;
                        haveFile = false;
                        isCurrent = audioItem.isSameAs(currentItem);

                        // Unregistered URIs skip every cache check but can still have their row
                        // status set further down.
                        if (owner.cacheService.isRegistered(uri))
                        {
                            item = owner.cacheService.getItem(uri);

                            // A flagged item keeps its flag only while a network is available and
                            // its cache file exists; otherwise the flag is cleared. Because
                            // haveNetwork is part of the test, being offline also clears flags.
                            if (item.flagged)
                            {
                                if (haveNetwork && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(item.fileName)).exists())
                                {
                                    haveFile = true;
                                }

                                if (!haveFile)
                                {
                                    owner.cacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded, unflagged item becomes flagged when its file is
                                // found and otherwise falls back to NONE. Either way the list
                                // counts as changed.
                                if (haveNetwork && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(item.fileName)).exists())
                                {
                                    haveFile = true;
                                }

                                if (haveFile)
                                    owner.cacheService.setFlagged(uri, true);
                                else
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            state = item.state;

                            // A queued item is sent to download only when downloads are allowed,
                            // the item is downloadable and it is not a live stream.
                            if (wifiConnected && state == CacheItem.CacheState.QUEUED)
                            {
                                // Do not auto-download 'live' streams
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    owner.cacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A row left marked PLAYING or STREAMING is reset to STOPPED
                                // unless it is the service's current item on this list.
                                if (! playing || ! isCurrent)
                                {
                                    //-- Something was playing but it is not our current song --//
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        //-- Update row indicators --//
                        if (playing && isCurrent)
                        {
                            // If we are the current playlist
                            if (owner.audioService.isPlaying())
                                owner.cacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (owner.audioService.isPaused())
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            // Reached only after a PLAYING, STREAMING or PAUSED status was
                            // written. A service in any other state hits the continue above and
                            // leaves changed as it was.
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the flag and downloaded checks run. There is no
                    // current item, no queueing and no row status update.
                    for (int i = 0, size = owner.playlist.size(); i < size && ! isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        uri = audioItem.uri;
                        haveFile = false;

                        if (owner.cacheService.isRegistered(uri))
                        {
                            item = owner.cacheService.getItem(uri);
                            state = item.state;

                            if (item.flagged)
                            {
                                if (haveNetwork && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(item.fileName)).exists())
                                {
                                    haveFile = true;
                                }

                                // A flagged item whose file is present is skipped and counts as no
                                // change.
                                if (! haveFile)
                                    owner.cacheService.setFlagged(uri, false);
                                else
                                    continue;

                                changed = true;
                            }
                            else if (state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (haveNetwork && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(item.fileName)).exists())
                                {
                                    haveFile = true;
                                }

                                if (haveFile)
                                    owner.cacheService.setFlagged(uri, true);
                                else
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            // Boxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * Runs on the main thread. It redraws the list only for an uncancelled run that reported a
         * change, and only while the list view exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean refresh;

            refresh = (Boolean)result;

            if (! isCancelled() && refresh && owner.trackList != null)
            {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    //-----------------------
    // Implement ContextMenuListener
    //-----------------------
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        //-- Create row-specific context menu --//
        if (playlist != null && playlist.isValidIndex(position))
        {
            // An invalid position adds nothing. For a valid one, the track-info entry in group 6
            // is added only when the item is non-null, while the sound and share entries are added
            // even when the item is null.
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // Create info submenu
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            // Notification
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            // Alarm
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Share
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    //-----------------------
    // Implement ItemClickListener
    //-----------------------
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored, so no index is set and nothing plays.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio165788_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Lowercasing the fixed type name always yields radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Delegates to the static ThemeHelper, passing the string material.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    /**
     * Class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Inflates the controls into the stub, wires the buttons and the list, and restores cached
     * dialog and menu state. It then either asks the playlist manager to load the saved list,
     * builds the list from resources, or, when the manager is already busy, waits for its
     * broadcast. It ends by loading the ad and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        boolean restore;
        boolean trackInfoPending;

        // Call super-class to create the Activity, get the saved state, and set the content view
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set action bar text
        setToolbarTitle(R.string.Radio165788_activity_title);

        // Inflate init layout now
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated view keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            if ((stub.inflate()) == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Ensure common views are available
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        // The activity itself is the click listener, and onClick dispatches on the view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Ensure common views are available
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Ensure common views are available
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change the list's own
        // bounds, so updates skip relayout of the parent.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Check for station changes
        if (stationId == -1)
        {
            // stationId starts at -1, so every new instance takes the default station index.
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null)
        {
            // trackInfoPending is true when the info dialog was showing or a fetch was in flight.
            // Its only effect is the maximum age passed to loadPlaylistFile below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one written in onSaveInstanceState, LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was interrupted by recreation.
            if ((pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when onSaveInstanceState did not store a scroll offset.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore title text
            if ((statusText = savedInstanceState.getString("StatusText")) != null)
                setTitleText(statusText);

            // Restore options menu items
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The restored menu flags let onCreateOptionsMenu rebuild the refresh item and resume
            // its animation.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        if ((intent = getIntent()) != null)
        {
            // Read only on a fresh start. After recreation autoPlayTrack stays -1, so the same
            // launch intent does not start playback a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification sets restore, which keeps playFirstTrack false.
            restore = intent.getBooleanExtra("fromNotification", false);
        }
        else
            restore = false;

        // Indicate that we're ready to play the first track
        playFirstTrack = (savedInstanceState == null && !restore);

        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent. Its result arrives later through the receiver registered in onStart.
        if (! Radio165788_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Load the saved playlist if this one is expandable, otherwise build it from resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165788_track_types, R.array.Radio165788_track_files);

            // Expandable lists go through the manager asynchronously, while fixed lists are built
            // here on the main thread.
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 86,400,000 ms, which is 24 hours, on a normal start. It is 0
                // when track info was showing or pending.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander;

                // A fixed list is built from the four track array resources and shown at once,
                // without involving the manager.
                expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio165788/radio_playlist_63";
                // addTracks returns the expander to keep using, and the result is assigned back
                // before the remaining fields are set.
                expander = expander.addTracks(this, R.array.Radio165788_track_files, R.array.Radio165788_track_titles, R.array.Radio165788_track_descriptions, R.array.Radio165788_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The owner class name ties the built list to this activity class.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here as well. After recreation the restored
            // values are kept.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165788_track_types, R.array.Radio165788_track_files);

            // Show refresh indicator
            if (Radio165788_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }


        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad now
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display comes from the window service.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 means no swatch color yet, so applyThemeColor falls back to the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Inflates radio_list_options_menu and then trims it. Share becomes an always-shown action
     * with the share icon, or is removed. Refresh stays only while refreshNeeded holds, and its
     * reference is stored so pending animation requests can start. The base class's three-argument
     * overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate options menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set share action button type
        if (shareActionVisible)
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

        // Enable refresh item?
        if (refreshNeeded)
        {
            // Get reference to the menu refresh item
            refreshItem = menu.findItem(R.id.refresh);

            // Start animating refresh button
            if (refreshPending)
                showRefreshItem();
        }
        else
        {
            // Clearing the reference keeps showRefreshItem and hideRefreshItem from touching a
            // removed item. showRefreshItem then only sets refreshPending.
            refreshItem = null;

            // Remove the refresh item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        // Clean up track info
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * When result is false, the item goes on to the superclass. The shuffle items set result to
     * false even after they are handled, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            // Always shows the no_current_track message, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Each repeat item needs a playlist; without one, the superclass gets the item.
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            // The description is chosen in three steps: first the service's now-playing text, plus
            // the URI for remote items; then the activity's current item through describeTrack;
            // finally the station name. For example, service text "Song" on a remote item gives
            // listening_to filled with "Song", a space, and the item's URI.
            case R.id.share:
                String description = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String text;
                    AudioItem audioItem;

                    // Text equal to no_track is not shared. A remote item can still contribute its
                    // URI alone.
                    if ((text = audioService.getNowPlayingText()) != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, text);

                    // A remote item's URI is appended after a space, or stands alone when the text
                    // was skipped.
                    if ((audioItem = audioService.getCurrentItem()) != null && audioItem.isRemote())
                    {
                        if (description.length() > 0)
                            description += " ";

                        description += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    // If audio service is not handling the media use the current item
                    description = describeTrack(playlist.getCurrentItem());

                // Generate friendly text for stations
                if (description.length() == 0)
                    description = getString(R.string.listening_to, StationNames.getName(this, stationId));

                // Create share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The plain-text ACTION_SEND intent is started directly, without a chooser.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;

            case R.id.stop:
                // Stop is sent as a start intent that uses the service's own stop action and
                // class.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.refresh:
                // Remember where we are
                saveListPosition();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Shuffle items save the mode with no toast, since the message argument is null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            default:
                result = false;
                break;
        }

        // Process other options menu selections
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, and the playlist's state, each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Ensure list position is stored
        saveListPosition();

        // Reset retained instance flag
        retainedInstance = false;
    }

    /**
     * Runs before every showing of a managed dialog. For the info dialog, it copies the cached
     * track info fields into the inflated view and hides each section whose value is empty. For
     * the loading dialog, it starts the metadata fetch for pendingItem, or schedules the dialog's
     * removal when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_TRACKINFO)
        {
            // showingTrackInfo false means the dialog was already closed, so the view is not
            // refilled.
            if (showingTrackInfo && trackInfoView != null)
            {
                View heading, line;
                TextView text;
                ScrollView scroller;

                // An empty or null title shows track_has_no_title instead.
                if ((text = (TextView)trackInfoView.findViewById(R.id.title_text)) != null)
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are shown or hidden together based
                // on one field. Artist, album, year and stream details repeat this pattern, and
                // any of the three views may be missing from the layout.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                // Only the description section restores trackInfoScrollY. With no description, the
                // scroll offset is not applied.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll to last position after view size is valid
                        if ((scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview)) != null)
                        {
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_LOADING)
        {
            // Create/modify the dialog now
            if (pendingItem != null)
            {
                // The final local lets both listener callbacks refer to the item after pendingItem
                // has been cleared.
                final AudioItem item = pendingItem;

                // Live streams fetch stream metadata through a dedicated info task, unless their
                // URI equals lastBadHtml; in that case empty info is shown at once. Other items
                // use StreamInfoTask, or AssetInfoTask for packaged assets.
                if (item.type.isLiveStream())
                {
                    // Callback when info is ready
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    //-- Stream requires parsing for metadata --//
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        // Parse page for stream metadata
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                        loadTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else // !item.type.isLiveStream()
                {
                    pendingItem = item;

                    // Callback when info is ready
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Non-asset items are passed to the task by URI, while assets are opened here
                    // and passed as a file descriptor.
                    if (!item.isAsset())
                    {
                        //-- A regular (on-line) file --//
                        StreamInfoTask fileTask = new StreamInfoTask(listener);
                        loadTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        //-- An asset packaged with the app --//
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;

                        //-- Get asset URI --//
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets may live in the playlist's folder. For example, folder
                            // "music" and URI "a.mp3" open music/a.mp3, while a null or empty
                            // folder opens a.mp3.
                            String filename = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            // openFd throws IOException for a missing asset, which ends the
                            // request below.
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // The request state is reset, and removal is posted to the handler so
                            // it runs after onPrepareDialog has returned for this dialog.
                            loadTask = null;
                            pendingItem = null;

                            // Ensure dialog is removed
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_LOADING);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to load. The dialog is removed once
                // onPrepareDialog has returned.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_LOADING);
                        }
                    });
            }
        }
    }

    //-- Returns true if the address differs from the last bad one --//
    private boolean isNewHtml(String html)
    {
        // A null URI counts as not new, so no fetch is started for it.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies to expandable playlists only. The list is requested again according to the manager's
     * last status: EXPANDED starts a fresh expansion, and SAVED reloads the file, accepting it up
     * to 24 hours old. Any other status sends nothing.
     */
    @Override
    protected void onRestart()
    {
        // Called after onStop() when user has navigated back to activity

        super.onRestart();

        if (!playlistExpandable)
            return;

        // Because of the early return above, ads are refreshed only on the expandable path.
        AdManager.refresh();

        // getStatus reads the manager's last recorded status for this context.
        PlaylistStatus status = Radio165788_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED)
            // Expand again
            expandPlaylist();
        else if (status == PlaylistStatus.SAVED)
            loadPlaylistFile(86400000L);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        // Call super-class to do most of the work
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Marks that a configuration change is retaining this instance. The next onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is captured only while
     * the info dialog is shown; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save custom values into the savedInstanceState.

        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is in progress, so onCreate can tell that track info was
        // pending.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View view;

        // The scroll offset is taken from the live ScrollView, and the field is updated as well.
        if (showingTrackInfo && trackInfoView != null && (view = trackInfoView.findViewById(R.id.scrollview)) != null)
        {
            trackInfoScrollY = view.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save options menu items
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save title field
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, registers the three local receivers if they are not
     * registered yet, and syncs the controls. The bind uses the START action with 3 as the
     * PLAYER_TYPE extra.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get stream type
        streamType = PodcastPreferences.getPlayerType(this);

        //-- Connect to audio service to allow playback --//
        if (!serviceBound && !serviceStarting)
        {
            // serviceStarting is set before bindService, so another onStart before the connection
            // arrives does not bind a second time.
            serviceStarting = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when their field is null; onStop unregisters
        // them and resets the fields.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver((BroadcastReceiver)audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Register ringtone service receiver
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Register playlist manager receiver
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio165788.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Set player controls for views that change location
        syncPlaybackUi();
    }

    /**
     * Undoes onStart in order. It saves an expandable playlist unless the manager is busy, cancels
     * the cache scan, and unbinds, which also covers a pending bind. It then unregisters the
     * receivers, stops blinking and progress polling, and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // If playlist manager is expandable, save the playlist, if the manager is not currently busy
        if (playlistExpandable && !Radio165788_PlaylistManager.isSavingOrExpanding(this))
            // Save the released playlist to retain changes
            savePlaylistFile();

        // Cancel syncing
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from Audio Service
        if (serviceBound || serviceStarting)
        {
            // unbindService runs for a bind that is still pending as well, so no late connection
            // arrives after stop.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Un-register audio service receiver
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver((BroadcastReceiver)audioReceiver);
            audioReceiver = null;
        }

        // Un-register ringtone service receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Un-register playlist manager receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinker != null)
        {
            blinker.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }

        // progressUpdater may be queued on either view, so pending runs are removed from both.
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Ensure views are reset
        titleView = null;
        // Dropped so both views are looked up again after a restart. timeView is kept.
        seekBar = null;
        // Also clears refreshPending, so the next menu build does not resume the animation.
        hideRefreshItem();
    }

    /**
     * A bgColor of -1 means there is no background color to apply. swatchColor is passed on, and
     * -1 again selects the theme fallback there.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, int swatchColor)
    {
        // Set views
        if (bgColor != -1)
        {
            backgroundColor = bgColor;

            // The cast assumes the view with id music_controls is a LinearLayout.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }

        applyThemeColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Base class hook that supplies audio_main as the layout. onCreate needs R.id.recycler in it,
     * since that view is used without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches on the view id. Play, pause and stop always go to the service. Previous and next
     * go to the service only when it is playing this list; otherwise they just move this list's
     * current index and redraw. Shuffle and repeat toggle modes and show a toast.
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
                    // Ensure that service has a playlist to use
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX is the list's current index, passed as is even when it is -1, or
                    // 0 when there is no playlist.
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // isPlayingThisPlaylist is true only with a non-null service, so audioService is
                // set in this branch.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    // Without the service, only the highlighted row moves and nothing plays.
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles using the effective mode from getShuffleMode. Any mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 and any unknown group fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context items carry the track position as their item id and the action as their group
        // id, as set up in onCreateItemContextMenu.
        int index = item.getItemId();

        //-- Handle context menu clicks --//
        if (index != -1)
        {
            boolean dataChanged;

            // Groups 1 to 4 and 6 come from onCreateItemContextMenu, and 11 to 19 follow the same
            // convention. Every handled group returns true, even when its guard skips the work.
            switch (item.getGroupId())
            {
                // Sound items follow two paths. With write-settings access the storage permission
                // check comes next; otherwise the user is first sent to the system settings
                // screen. Either way, the type and position are parked in pendingType and
                // pendingTrack.
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // Check for settings modification permission and request settings write access if necessary
                        if (canWriteSettings())
                            requestSoundPermission(PERMISSION_RINGTONE_REQUEST, index);
                        else
                            requestSettingsPermission(PERMISSION_RINGTONE_REQUEST, index);
                    }
                    break;

                case 2:
                    // Notifications
                    if (notificationMenuEnabled)
                    {
                        // Check for settings modification permission and request settings write access if necessary
                        if (canWriteSettings())
                            requestSoundPermission(PERMISSION_NOTIFICATION_REQUEST, index);
                        else
                            requestSettingsPermission(PERMISSION_NOTIFICATION_REQUEST, index);
                    }
                    break;

                case 3:
                    // Alarm Sound
                    if (alarmMenuEnabled)
                    {
                        // Check for settings modification permission and request settings write access if necessary
                        if (canWriteSettings())
                            requestSoundPermission(PERMISSION_ALARM_REQUEST, index);
                        else
                            requestSettingsPermission(PERMISSION_ALARM_REQUEST, index);
                    }
                    break;

                // Shares the chosen row's description. It falls back to the station name when
                // describeTrack returns empty, for example for an item with neither a title nor a
                // URI.
                case 4:
                    // Share
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        AudioItem audioItem;

                        if (playlist != null)
                        {
                            if ((audioItem = playlist.getItem(index)) != null)
                            {
                                String description = describeTrack(audioItem);

                                // Generate friendly text for stations
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, StationNames.getName(this, stationId));

                                // Create share intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        // Share
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stores the item and shows the loading dialog; onPrepareDialog then starts the
                // fetch.
                case 6:
                    // Info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;

                            // Create or reuse dialog
                            showDialog(DIALOG_LOADING);
                        }
                    }
                    break;

                // Builds a pending PLAY intent for this row carrying the playlist id, the manager
                // prefix, an optional title and a pending load intent for the saved playlist file.
                // That intent is handed to the cache service as its autoplay intent. Live streams
                // and non-downloadable items are skipped.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                        {
                            // PendingIntents that differ only in extras match one another, so
                            // distinct request codes keep each play and load intent with its own
                            // extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                            if (currentList != null)
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentList.id);

                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165788_PlaylistManager.getPreferencesPrefix());

                            // Make sure we always have a title
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);

                            // Make sure playlist is reloaded
                            Intent loadIntent = Radio165788_PlaylistManager.getLoadIntent(this, "Radio165788_playlist.json");
                            // The nested load intent is itself wrapped as a service PendingIntent
                            // with its own request code.
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // If the PendingIntent cannot be created, an error toast is shown and
                            // no download starts.
                            if (playPending != null)
                            {
                                // Queue a download with auto-start
                                if (cacheService != null)
                                    cacheService.download(audioItem.uri, false, true, playPending);
                                else
                                {
                                    Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPending);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Plain download with the same eligibility rule as case 11: the item must be
                // downloadable and not a live stream. AUTOPLAY is false on the intent path.
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        Intent cacheIntent = null;

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download now
                            if (cacheService == null)
                            {
                                cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false); // don't play until cached
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the request is ignored.
                case 13:
                    // Cancel
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem;

                        if ((audioItem = playlist.getItem(index)) != null)
                            cacheService.cancelDownload(audioItem.uri);

                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // Play
                    // Start playing
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service is playing. Other rows are ignored.
                case 16: // Pause
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Resets the row's saved progress to 0. For the track the service is playing on
                // this list, playback stops first. The list is redrawn only when something
                // changed, so a non-current row changes nothing without a cache service.
                case 18:
                    // Clear
                    dataChanged = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress(uri, 0);
                            }

                            dataChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, 0);

                            dataChanged = true;
                        }

                        if (dataChanged)
                        {
                            RecyclerView.Adapter adapter;

                            // Update views
                            if ((adapter = trackList.getAdapter()) != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the row's cached file, either directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    // Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        Intent cacheIntent = null;

                        if (audioItem != null)
                        {
                            if (cacheService == null)
                            {
                                cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else
                                cacheService.deleteCached(audioItem.uri);

                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted, the parked
     * request continues to the storage permission step; otherwise it is dropped. The superclass
     * sees every result, including this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //-- Perform action after returning from external activity --//
        switch (requestCode)
        {
            case REQUEST_MODIFY_SETTINGS:
                // Check for permission to write modify settings
                if (canWriteSettings())
                {
                    // If permission granted, go ahead and call the original function so it can check for normal permissions
                    if (pendingType != -1 && pendingTrack != -1)
                        requestSoundPermission(pendingType, pendingTrack);
                }
                else
                {
                    // Clear pending query
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }

        // Give parent class a chance to respond
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to a RingtoneManager type and starts setting the sound for
     * pendingTrack when the storage permission was granted. The pending fields are cleared
     * afterwards for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Inherit other permission results
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending query
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Creates each managed dialog once. Creating the info dialog stores its content view in
     * trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;

        switch (id)
        {
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent; the dialog builder attaches it through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Flag dialog as being removed
                        showingTrackInfo = false;
                    }
                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Flag dialog as being removed
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_LOADING:
                ProgressDialog progress;

                // An indeterminate progress dialog. Cancelling it while a task runs stops the
                // fetch and removes the dialog, so the next showDialog builds a fresh one. Without
                // a running task, cancelling does nothing extra.
                dlg = progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // If dismissed, cancel the operation
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;

                            // Ensure dismissal
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                break;

            default:
                // Other ids go to the superclass, and its dialog is returned unchanged.
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    //-- Display results of loading track info, including Shoutcast metadata --//
    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Clears the request state at once and posts the rest to the handler. The posted code replaces
     * the loading dialog with the info dialog. It first fills the track info fields with the title
     * and current song, a status and listener summary, and the item's description, and resets the
     * scroll offset.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared before the post, so a state save in the gap no longer records the finished
        // request.
        pendingItem = null;
        loadTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String details;

                    // Dismiss any loading dialog currently displayed (if it exists)
                    removeDialog(DIALOG_LOADING);

                    // Set track info details
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String NL = System.getProperty("line.separator");
                        // For example, title "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune". With an empty song title, only "Station"
                        // remains.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + NL + NL + metadata.getSongTitle() : item.title;

                        // A status of 0 reads as offline and any other value as online. The
                        // following lines add listener counts, peak, maximum and bitrate, each on
                        // its own line.
                        details = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        details += NL + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        details += NL + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        details += NL + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        details += NL + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        details = "";
                    }

                    trackInfoShoutcast = details;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched metadata.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Show track info now
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    // A live stream that produced no metadata is remembered, so the next info
                    // request for the same URI skips the fetch.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which may be different
     * objects. It then stores the mode under PLAYLIST_MODE, where getShuffleMode finds it first
     * from then on. commit writes synchronously on the calling thread.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist serviceList;

        // Set playlist mode
        if (this.playlist != null)
            this.playlist.shuffleMode = mode;

        // Set playlist mode
        serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;

        // With no bound service or no service list, only the local list and the preference change.
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        // Save shuffle mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    //-- Show a message --//
    private void showToast(String text)
    {
        // Ensure non-empty text
        if (text != null && text.length() > 0)
        {
            // A single Toast is reused, so a new message replaces the text of the one on screen
            // instead of queueing behind it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Repeat goes to the service through its setter and to this list's field, and is stored under
     * REPEAT_MODE. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Save repeat mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The positive and negative buttons share okHandler, which tells them apart by the button id.
     * Cancelling the dialog goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        // Inform user why the permission is needed
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    //-- Perform the ringtone being set --//
    private void startSetRingtone(int index, int type)
    {
        AudioItem item;
        Intent intent;

        // Checks run in this order: mounted storage, a playlist, a valid item, not a live stream,
        // and telephony for ringtones. Each failure shows its own message and stops.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    // Only process existing assets and files
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Unable to set ringtone on devices without telephony
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set up intent to create the appropriate ringtone type
                    intent = new Intent(this, SetRingtoneService.class);
                    // The item, its playlist folder and the RingtoneManager type are sent to
                    // SetRingtoneService. The item must be Parcelable or Serializable for
                    // putExtra.
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);

                    // Start ringtone service
                    startService(intent);
                }
                else
                {
                    // We have a bad index
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // We don't have a playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    //-- Update player controls --//
    private void updatePlayPauseButtons(boolean visible)
    {
        // Pause shows only when it is requested and the service is playing this list; in every
        // other case play shows. At most one of the two buttons is visible.
        boolean showPause = visible && isPlayingThisPlaylist();

        // Ensure buttons exist
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        // Enable or disable button
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        // Ensure buttons exist
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        // Enable or disable button
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks the view up on first use. Without R.id.time_current in the layout, the call has no
     * effect.
     */
    private void setTimeText(String text)
    {
        // Get views if we don't already have them
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);

        // Set position text
        if (timeView != null)
            timeView.setText(text);
    }

    //-- Play an AudioItem --//
    private void playTrack(int position)
    {
        AudioItem item;
        Intent intent;
        PlaylistAdapter adapter;

        // The current index is set even if nothing starts below, so the row still becomes current.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Play track
        adapter = (PlaylistAdapter)trackList.getAdapter();
        // The item is taken from the adapter. A null adapter, a null item or no service means no
        // play intent is sent.
        item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            // Ensure that service has a playlist to use
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
            startService(intent);

            // Ensure view updates on connection
            titleView = null;

            // Bind to audio service to allow playback
            if (!serviceBound)
            {
                // titleView was nulled above so that syncPlaybackUi rewrites the title, because it
                // sets the title only while that field is null. When not yet bound, the same play
                // intent is used to bind, and onServiceConnected then syncs the controls.
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Update player controls
                syncPlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it can be saved and compared by
     * the receiver.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        // Get views if we don't already have them
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        // Set title text
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new java.lang.IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Buffers a playlist built from an expander that carries the name, source, modes and owner
     * class but had no addTracks call. It then sends EXPAND with the four track array resource ids
     * and the JSON file name. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165788_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio165788/radio_playlist_63";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();

        // Buffer the expander in the playlist manager
        Radio165788_PlaylistManager.setPlaylist(expander.build());

        // Set up intent to expand the selected playlist
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165788_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165788_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165788_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165788_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165788_playlist.json");
        // The manager is also asked to save the expanded list to the same file that
        // loadPlaylistFile reads.
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start playlist manager
        startService(intent);

        // Let user know that we're busy
        showRefreshItem();
    }

    /**
     * Attaches an adapter on first use or swaps its playlist, then restores the saved scroll
     * position. When the service is already bound, it also consumes any pending autoplay request.
     */
    private void refreshTrackList()
    {
        PlaylistAdapter adapter;

        if (trackList == null)
            return;

        // The adapter receives the activity three times, as context and as both listeners, along
        // with the row layout for this screen.
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165788));
        else
        {
            if ((adapter = (PlaylistAdapter)trackList.getAdapter()) != null)
                adapter.setPlaylist(playlist);
        }

        // Restore last position from preferences
        restoreListPosition();

        // Start playing if we need to
        boolean start;

        // Without the service, autoPlayTrack and playFirstTrack stay set for onServiceConnected to
        // consume.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                start = playlist.isSameAs(audioService.getPlaylist());

                // A requested track plays when the service is stopped, or paused on a different
                // playlist. A service paused on this list stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !start))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (playFirstTrack)
            {
                start = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !start))
                    playTrack(0);
            }
            else
                return;

            // Do not play the first track again for any reason
            playFirstTrack = false;
        }
    }

    //-- Synchronize player UI elements with state of audio service --//
    private void syncPlaybackUi()
    {
        int position;

        // Does nothing unless the service is playing this list, so another list's state never
        // shows here.
        if (audioService != null && isPlayingThisPlaylist())
        {
            // The title is written only while titleView is null, meaning it was never looked up or
            // was reset by playTrack or onStop. Progress polling starts after 1000 ms, and only
            // when the service is playing and timeView exists.
            if (audioService.hasTrack())
            {
                // Get name of playing file and display it
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                // Set time text
                if ((position = audioService.getPosition()) != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    // Ensure that timer is reset
                    setTimeText("0:00");

                // Start progress update if service is already in the playing state
                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");

            // Set play buttons appropriate to app state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private SharedPreferences getPrefs()
    {
        // This file is named, not per activity, unlike getPreferences used for the list position.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order is the stored PLAYLIST_MODE, then this list's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode defaultValue = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // If no mode, use current or saved one
        if (defaultValue == null)
            if (playlist != null)
                defaultValue = playlist.shuffleMode;
            else if (audioService != null)
                defaultValue = audioService.getShuffleMode();
            else
                defaultValue = Playlist.ShuffleMode.SEQUENTIAL;

        return defaultValue;
    }

    /**
     * True only when the service is bound, this activity has a playlist, and isSameAs matches it
     * against the service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        Playlist serviceList;
        boolean result = false;

        // Get service playlist if currently running
        if(audioService != null)
        {
            if(playlist != null)
            {
                serviceList = audioService.getPlaylist();

                if (playlist.isSameAs(serviceList))
                    result = true;
            }
        }

        return result;
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum accepted age in milliseconds.
     * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165788.PlaylistManager.action.LOAD", null, this, Radio165788_PlaylistManager.class);

        // Set up intent to load the saved playlist into the manager playlist
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165788_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start playlist manager
        startService(intent);
    }

    /**
     * Uses the activity's own preferences. A missing listIndex scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, for example when a
     * single row is taller than the list. With a playlist, it also stores the playback state name
     * and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            // Save state to preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor;

                // Get editor and persist first visible item
                if ((editor = prefs.edit()) != null)
                {
                    // Store state to preferences
                    editor.putInt("listIndex", position);

                    // Store playlist state
                    if (playlist != null)
                    {
                        // playbackState must be non-null here, because its name is stored.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Parks the request and explains why access is needed. On OK it opens the system
     * write-settings screen for this app's package with REQUEST_MODIFY_SETTINGS. Negative, cancel
     * or dismissal drops the request.
     */
    private void requestSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending query
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Clear pending query
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the request is
     * cleared. Otherwise the permission is requested, first through a rationale dialog when the
     * platform says one should be shown. The request code is the sound type, so
     * onRequestPermissionsResult can map it back.
     */
    private void requestSoundPermission(int type, int index)
    {
        pendingType = type;
        pendingTrack = index;

        // Check for external storage write permission and request it if necessary
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK issues the permission request, and its negative button or
            // cancel drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request external storage write permission after the rationale has been shown
                                ActivityCompat.requestPermissions(Radio165788.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending query
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Clear pending query
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                // Request external storage write permission without showing a rationale
                ActivityCompat.requestPermissions(Radio165788.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission already granted
            switch (type)
            {
                // A type outside the three codes starts nothing, but the request is still cleared
                // below.
                case PERMISSION_RINGTONE_REQUEST:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_REQUEST:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_REQUEST:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

            }

            // Clear pending query
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    //-- Save the playlist --//
    private void savePlaylistFile()
    {
        // setPlaylist runs before startService, so the manager's buffer already holds the current
        // list when the SAVE request is handled.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio165788.PlaylistManager.action.SAVE", null, this, Radio165788_PlaylistManager.class);

        // Set up intent to save the buffered playlist to file
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165788_playlist.json");

        // Buffer the playlist in the playlist manager
        Radio165788_PlaylistManager.setPlaylist(playlist);

        // Tell manager to save the buffered playlist
        startService(intent);
    }

    /**
     * Expands the refresh item's action view. With no item yet, refreshPending records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * refreshPending is cleared in every case, even when no item exists.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshPending = false;
    }

    /**
     * Chooses the controls' text color: the given swatch color, else the toolbar theme's primary
     * color, else the current textColor. The accent color is then derived from it through the
     * theme when a toolbar theme exists. Only textColor reaches the views: the play, pause and
     * stop tints and the title and time text.
     */
    private void applyThemeColor(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int themeAttr;

            // Use the toolbar theme's color, if there is one
            if ((themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme)) != 0)
            {
                swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.textColor = swatchTextColor;
            }
        }
        else
        {
            // Set the buffered color
            this.textColor = swatchTextColor;
        }

        // Set the view accent color to the computed color
        this.accentColor = textColor;

        // Override the theme-derived color with a computed contrasting color
        int themeAttr;
        // Without a toolbar theme attribute, accentColor keeps the textColor copied just above.
        if ((themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme)) != 0)
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);

        // Set play and pause button image tint
        ImageView playButton = (ImageView)findViewById(R.id.play);

        // SRC_IN replaces the icon's colors with textColor while keeping its shape.
        if (playButton != null)
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // Set play and pause button image tint
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // Set text view color (title and time)
        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setTextColor(textColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(textColor);

        // Set stop button image tint
        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
}
