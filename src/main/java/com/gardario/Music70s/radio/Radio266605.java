/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it intents whose
 * actions the service itself supplies. Loading and expansion run in Radio266605_PlaylistManager,
 * which hands the resulting Playlist over through its static current-playlist slot and reports
 * back by local broadcasts; PlaylistManagerReceiver turns those into adapter updates and service
 * syncs. AudioServiceReceiver turns playback broadcasts into button, title, time and seek bar
 * updates. Receivers are registered and the service bound in onStart, and both are undone in
 * onStop, so onCreate must already have set localBroadcastManager. Shuffle and repeat modes
 * persist in a named preferences file, while scroll position and playback state go to the
 * activity's own preferences.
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

/**
 * Receives clicks from the playback buttons and from playlist rows and their context menus;
 * updateAdapter passes this activity to PlaylistAdapter as both the item click listener and the
 * context menu listener.
 */
public class Radio266605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    // components
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and the receiver compares it with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection.onServiceConnected and cleared in onDestroy. It
     * stays null until the first bind completes, so every control path tests it before use.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop; the null test in onStart keeps the receiver from
     * being registered twice, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null. Download, delete and progress actions call it directly when
     * present and otherwise start AudioCacheService with an intent carrying the track uri.
     */
    private AudioCacheService audioCache;
    private Radio266605.SetRingtoneReceiver setRingtoneReceiver;
    private Radio266605.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels this background cache scan and drops the reference.
     */
    private Radio266605.CacheSyncTask cacheSyncTask;
    /**
     * Stays -1 until onCreate fills in StationNames' default index; the share actions use the
     * station name as fallback text when no track text can be built.
     */
    int stationId = -1;

    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved and restored through the bundle,
     * reapplied in onPrepareDialog, and reset to 0 each time showTrackInfo opens fresh info.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog. setTrackInfoFields fills these, onPrepareDialog shows
     * or hides each section by whether its string is empty, and all six survive restarts through
     * the saved bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable
     * so a restored activity knows a fetch was pending, and it is cleared when info arrives, the
     * fetch fails or the user cancels.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewHtml compares against it so
     * the same stream is not queried again; it is volatile because it is read and written from
     * different callbacks, and it survives restarts under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // persisted state
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of updateAdapter and
     * onServiceConnected first sees both a playlist and a bound service consumes it by starting
     * track 0 when the player may be taken over.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, meaning a configuration
     * change is in progress, and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu is not built yet or the refresh action was
     * removed. showRefreshItem and hideRefreshItem expand and collapse it to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while refreshItem was still null, so
     * onCreateOptionsMenu can show it once the item exists. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh action only in
     * that case.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is open. It is saved across restarts, and on restore it
     * makes onCreate pass a maximum age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;

    // playlist state
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cacheRequest;

    // playback views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // private data
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 when nothing
     * is pending. It doubles as the runtime-permission request code so onRequestPermissionsResult
     * can map the answer back to a sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position waiting on the same permission, or -1. Every exit of the permission flow,
     * whether granted, refused or cancelled, resets both fields to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Colour given to the controls; applyThemeColors overwrites it from the toolbar theme or the
     * swatch colour.
     */
    private int themeColor = -536870913;
    /**
     * Set by applyThemeColors from the theme's accent colour, starting from themeColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and disconnect. serviceStarting is set as
     * soon as bindService is called, so onStop unbinds even when the connection has not arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches: onCreateItemContextMenu adds a row only when its switch is on, and
     * onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blinker runnable on each tick to flash the current time while paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on its thread. Track-info callbacks post dialog changes through it
     * so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It wins over
     * autoPlayPending, and both are cleared once an autoplay attempt runs.
     */
    private int autoPlayTrack = -1;


    /**
     * Builds the menu from radio_list_options_menu, then removes or adjusts the share and refresh
     * items according to the current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate local menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // set the share action button
        if (showShareAction)
        {
            // The share item is forced into the action bar with its share icon; when sharing is
            // off it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // set the icon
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

        // set the refresh action button
        if (needsRefresh)
        {
            // Kept in refreshItem so showRefreshItem and hideRefreshItem can expand and collapse
            // it later. If a refresh began before the menu existed, refreshPending makes the
            // progress show now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshItem();
        }
        else
        {
            // Nulling refreshItem makes later showRefreshItem calls only set refreshPending
            // instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the AndromoActivity overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the stop, share, refresh, go-to-track, shuffle and repeat menu items; anything not
     * marked handled falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.stop)
        {
            // The stop action string comes from the service, so the same stop intent is used
            // whatever player the service runs.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Radio266605.this, audioService.getClass()));

            handled = true;
        }
        else if (id == R.id.share)
        {
            // The share text is chosen in order: the service's now-playing text plus the item uri
            // when the item is remote; else the playlist's current item through
            // buildNowPlayingText; else "listening to" the station name. For example, with the
            // service idle and no current index, only the station fallback applies.
            String text = "";

            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                // A title equal to the no_track string is treated as no title, so the placeholder
                // text is never shared.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // refresh the playlist
            saveScrollPosition();
            refreshPlaylist();

            // analytics names
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Shuffle mode by precedence: the name stored under "PLAYLIST_MODE", then the activity's
     * playlist, then the service, then SEQUENTIAL. A stored name must match a ShuffleMode
     * constant, because valueOf throws IllegalArgumentException for any other string.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Repeat mode by the same precedence: the stored "REPEAT_MODE" name, then the playlist's mode,
     * then OFF. The service is not consulted here.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        if (saved != null)
            return Playlist.RepeatMode.valueOf(saved);
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which may be the
     * same object, then persists it so getPlaylistMode returns it after a restart. A null or empty
     * toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist is updated too so a running player follows the new mode without
        // waiting for the next setPlaylist.
        if (p != null)
            p.shuffleMode = shuffleMode;

        // save the shuffle mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before any later read by
                // getPlaylistMode.
                ed.commit();
            }
        }

        if (toast != null && !"".equals(toast))
            showToast(toast);
    }

    /**
     * Mirrors setShuffleMode, except that the service takes the mode through its own setter
     * instead of a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // save the repeat mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toast != null && !"".equals(toast))
            showToast(toast);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        // Cleared here, so the flag only stays true between a retained-instance handoff and the
        // following pause.
        configChanging = false;
    }

    /**
     * Records the first fully visible row, plus the playlist's playback state and current index,
     * in the activity's private preferences; restoreScrollPosition reads "listIndex" back.
     * NO_POSITION, for an empty list or when no row is fully visible, is stored as 0.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // get current scroll position
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            // get and edit preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    // save visible index and playlist state
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks Radio266605_PlaylistManager to write the playlist to Radio266605_playlist.json. The
     * Playlist object goes through the manager's static current-playlist slot, while the intent
     * carries only the action and the file name.
     */
    private void savePlaylist()
    {
        // save the playlist
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio266605.PlaylistManager.action.SAVE", null, Radio266605.this, Radio266605_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio266605_playlist.json");
        // The slot must be filled before startService, so the save request finds this playlist in
        // it.
        Radio266605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Called when the activity retains an instance across a configuration change; the flag marks
     * that a change is in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Stores track-info, refresh and status state under keys that onCreate reads back; a renamed
     * key here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the state of the list
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // save web page that yielded no metadata to avoid refetching it on activity restart
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the dialog is up; otherwise the last stored
        // trackInfoScrollY is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * When the playlist is expandable, an expansion that had finished (EXPANDED) is redone, a
     * SAVED one is reloaded if it is at most 86400000 ms (24 hours) old, and any other status
     * leaves things alone. Non-expandable playlists are not touched.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // refresh the ad
            AdManager.refresh();

            // refresh the playlist if expanded, reload it if saved
            PlaylistStatus status = Radio266605_PlaylistManager.getStatus(Radio266605.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Re-reads the player type, starts binding AudioService, registers the three local receivers,
     * and refreshes the controls. Each step is guarded so a repeated onStart without onStop does
     * not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // read the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // bind the audio service
        if (!serviceBound && !serviceStarting)
        {
            // Set before bindService so a second onStart, or onStop, sees a bind in progress.
            serviceStarting = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, Radio266605.this, AudioService.class);
            // Player type 3 is the same value this activity writes into audioService.playerType
            // and into its play intents.
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register to be notified of audio service events
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts handled by AudioServiceReceiver; CATEGORY_DEFAULT is added so
            // intents carrying that category still match the filter.
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio266605.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // register to be notified when ringtone or alarm or notification has been set
        if (setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService for ringtone, notification and alarm requests.
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio266605.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // register to be notified of playlist manager events
        if (playlistManagerReceiver == null)
        {
            // Load, expand, save and error broadcasts from the playlist manager;
            // PlaylistManagerReceiver handles them.
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio266605.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing while audioService is null or plays another playlist; otherwise it
        // refreshes title, time and buttons at once.
        updateNowPlaying();
    }


    //
    // called when the AudioCacheService is bound or unbound
    //
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceRef, points it at audio_cache.dat and queues
        // a merge of this playlist's own cache file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // get cache service reference
            audioCache = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
            cacheBound = true;

            // set the current file
            audioCache.setCurrentFile("audio_cache.dat");

            // queue merge of the file from the previous playlist
            audioCache.queueMerge("Radio266605_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache service also drops the pending cache request.
            cacheBound = false;
            cacheRequest = null;
        }
    };


    //
    // called when the AudioService is bound or unbound
    //
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Once connected, syncs the playlists between activity and service and then runs any
        // pending autoplay. This is the second place autoplay can start; the first is
        // updateAdapter, for when the playlist arrives after the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // get player service reference
            audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());
            serviceBound = true;

            // update playback UI
            updateNowPlaying();
            if (audioService != null)
            {
                // A player already paused on this playlist resumes the blinking time display that
                // onStop stopped.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startTimeBlink();
            }

            // ensure playlist is loaded
            if (playlist != null && audioService != null)
            {
                // Three cases: an empty service takes this playlist; a service holding the same
                // playlist keeps its own copy, which the activity and adapter then adopt so both
                // see one object; a service on a different playlist is left as it is.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // use the playlist held by the player service
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // sync the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // setup service to play from the given track; as in refreshList, only when the
                // service is stopped, or paused on another playlist
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A specific track wins over the default first-track autoplay; both flags are
                // cleared even when canAutoPlay is false, so autoplay is attempted once.
                if (autoPlayTrack >= 0)
                {
                    // autoplay from specific track index
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // autoplay from first track
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Saves an expandable playlist, cancels the cache scan, unbinds the service, unregisters
     * receivers and stops the time and progress updates, undoing what onStart set up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // persist this list
        if (playlistExpandable && !Radio266605_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the audio service, also while a bind is still pending
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // unregister receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinker != null)
        {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        // progressUpdater may be queued on either view, depending on whether seekBar was set when
        // it last ran, so it is removed from both.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Nulling these views makes setTrackTitle and resetProgress look them up again, and makes
        // updateNowPlaying reset the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so a refresh still running when the activity left does not
        // show progress on return.
        hideRefreshItem();
    }


    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only mounts and every other
     * state count as missing.
     */
    private static boolean hasExternalStorage()
    {
        Boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            result = true;
        return result;
    }


    /**
     * Final step before setting a sound: with WRITE_EXTERNAL_STORAGE already granted it sets the
     * sound right away; otherwise it requests the permission, after an explanation dialog if
     * Android asks for one. The permission type is the request code, so onRequestPermissionsResult
     * finishes the job. For example, an alarm request for track 7 stores 3 and 7, asks with code
     * 3, and a grant calls setAsSound(7, TYPE_ALARM).
     */
    private void checkStoragePermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain why the permission is needed
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request the permission
                                ActivityCompat.requestPermissions(Radio266605.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, any other button and a dismissed dialog all clear the
                                // pending request, so a later permission result does not act on a
                                // stale track.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            }
            else
            {
                // request the permission without explanation
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        }
        else
        {
            // already have the external storage write permission
            switch (permissionType)
            {
                case 1:
                    // ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // notification sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // alarm sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Needed when the app may not modify system settings. It explains why, then opens the system
     * screen for this package with request code 50, and onActivityResult resumes with
     * checkStoragePermission if the user granted it.
     */
    private void requestSettingsPermission(int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // explain why the permission is needed
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this package rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }


    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Before Android M apps could write system settings without asking, so only M and later call
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
            result = false;

        return result;
    }


    /**
     * Only request code 50 is handled here. The result code is ignored and the permission is
     * checked again directly, since the settings screen does not report the user's choice in its
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // write settings permission request
            case 50:
            {
                // got modify system settings permission?
                boolean granted = canWriteSettings();
                if (granted)
                {
                    // Continues only when both pending values are still set, so a cancelled or
                    // already finished request is not replayed.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                } else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        // The superclass also sees request code 50 after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * grantResults is empty when the request was interrupted, which counts the same as a refusal.
     * Request codes 1 to 3 are the sound types set by checkStoragePermission; other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2:
            {
                // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3:
            {
                // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Cleared after every result, granted or not, including codes handled by the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Dispatches the music-control buttons. Play, pause and stop go through service intents;
     * previous and next either command the service or, when it plays another playlist, only move
     * this playlist's cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands the service this playlist and asks it to start at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null)
                {
                    // initialize service state
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // start the player indicated by the playback state
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio266605.this, audioService.getClass());

                    // start on the current item
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    // analytics names
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Radio266605.this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Radio266605.this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local cursor moves and the list redraws to mark the new current row.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, Radio266605.this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Radio266605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, Radio266605.this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Radio266605.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE from the effective mode that
                // getPlaylistMode resolves, and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String alert = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, alert);
                }
                else
                {
                    String alert = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, alert);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // get current mode
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        // set the new mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK:
                    {
                        // set the new mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * A negative position is ignored; any other row starts playing that track through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        // sanity check
        if (position < 0)
            return;

        // start the player
        playTrack(position);

        // analytics names
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Builds a row's context menu. The menu item id carries the row position and the group id
     * names the action; this method only adds groups 6, 1, 2, 3 and 4, gated by the feature
     * switches.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position, so an empty menu results.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // group 6
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, so phone-less devices do not offer it.
            if (ringtoneEnabled && hasCellularRadio())
            {
                // group 1
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                // group 2
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                // group 3
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                // group 4
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Builds the share text for an item. For example, title "Song", artist "A" and year "1975"
     * give "Song (A, 1975)", then a space and the url when there is one. An item with no title
     * uses only its url. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // build a long description of the given item
                String separator = ", ";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The bracket is added only when at least one of artist, album or year is present,
                // and the parts keep that order with ", " between them.
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += separator + album;
                        if (haveYear)
                            title += separator + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += separator + year;
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // append the url if the item has one
                if (item.isRemote())
                {
                    String url = item.uri;
                    // The space keeps the title and the url apart; title is never empty here, so
                    // the space is always added.
                    if (title.length() > 0)
                        title += " ";
                    title += url;
                }

                text = title;
            }
            else
            {
                // Without a title the item's uri alone becomes the text, and an empty uri leaves
                // the result empty.
                String note = item.uri;
                if (note != null && note.length() > 0)
                    text = item.uri;
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }


    /**
     * A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The context menu item id is the playlist position, because onCreateItemContextMenu passes
        // position as the item id. The group id selects the action.
        int index = menuItem.getItemId();

        // ignore unknown item
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        //
        // group 1 with this activity replies by setting as ringtone.
        //
        if (groupId == 1)
        {
            if (ringtoneEnabled)
            {
                // Write-settings permission is checked first, then storage permission, so setting
                // a sound may pass through two prompts in a row.
                if (canWriteSettings())
                    checkStoragePermission(1, index);
                else
                    requestSettingsPermission(1, index);
            }
        }

        //
        // group 2 with this activity replies by setting as notification sound.
        //
        else if (groupId == 2)
        {
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    checkStoragePermission(2, index);
                else
                    requestSettingsPermission(2, index);
            }
        }

        //
        // group 3 with this activity replies by setting as alarm sound.
        //
        else if (groupId == 3)
        {
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    checkStoragePermission(3, index);
                else
                    requestSettingsPermission(3, index);
            }
        }

        //
        // group 4 with this activity replies by sharing the audio item.
        //
        else if (groupId == 4)
        {
            if (shareEnabled)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        String text = buildNowPlayingText(item);
                        // As with the share menu item, an item that yields no text falls back to
                        // the station name.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));

                        // setup the content intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                // use the share intent
                if (intent != null)
                    startActivity(intent);
            }
        }

        //
        // group 6 with this activity replies by displaying info for the track.
        //
        else if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    pendingTrackItem = item;
                    // Showing dialog 3 makes onPrepareDialog start the metadata fetch for
                    // pendingTrackItem, so the field must be set first.
                    showDialog(3);
                }
            }
        }

        //
        // group 11 with this activity replies by downloading and playing the track.
        //
        else if (groupId == 11)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                // Live streams and items that cannot be downloaded are skipped without a message.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // The play intent and the playlist-load intent get separate request codes,
                    // because PendingIntents that differ only in extras would otherwise be treated
                    // as the same one and share extras.
                    int requestCode = RequestCodes.next();

                    Playlist p = playlist;
                    String title = item.title;

                    // setup play intent when caching completes
                    Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    if (p != null)
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", p.id);
                    // The play intent carries the playlist id, manager prefix and a pending load
                    // intent, so the service can reload this playlist and play the track once the
                    // download finishes.
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio266605_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);

                    // include intent to load the playlist
                    Intent loadIntent = Radio266605_PlaylistManager.createLoadIntent(this, "Radio266605_playlist.json");
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // setup download intent
                    PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
                    if (autoPlay != null)
                    {
                        // With the cache bound the download is scheduled directly; otherwise
                        // AudioCacheService is started with the same uri and autoplay intent.
                        if (audioCache != null)
                        {
                            // schedule download of track and autoplay when done
                            audioCache.download(item.uri, false, true, autoPlay);
                        }
                        else
                        {
                            // start the service
                            Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(downloadIntent);
                        }

                        // analytics names
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }

        //
        // group 12 with this activity replies by downloading the track.
        //
        else if (groupId == 12)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Without a bound cache the download goes through AudioCacheService with
                    // autoplay off; with one it is only queued.
                    if (audioCache == null)
                    {
                        // start the service
                        Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
                        intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else
                    {
                        // schedule download of track
                        audioCache.queueDownload(item.uri);
                    }
                }
            }
        }

        //
        // group 13 with this activity replies by canceling download of the track.
        //
        else if (groupId == 13)
        {
            // Cancelling a download needs a bound cache; otherwise the selection does nothing.
            if (playlist != null && audioCache != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                    audioCache.cancelDownload(item.uri);
            }
        }

        //
        // groups 14 and 15 with this activity reply by playing the track now.
        //
        else if (groupId == 14 || groupId == 15)
        {
            playTrack(index);

            // analytics names
            getEventName();
            getActivityTitleForAnalytics();
        }

        //
        // group 16 with this activity replies by pausing the player.
        //
        else if (groupId == 16)
        {
            // Pause and stop apply only when the service plays this playlist and the selected row
            // is its current track, so acting on another row leaves playback alone.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                // initialize service state
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        //
        // group 17 with this activity replies by stopping the player.
        //
        else if (groupId == 17)
        {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                // initialize service state
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        //
        // group 18 with this activity replies by resetting the player.
        //
        else if (groupId == 18)
        {
            if (audioService != null && playlist != null)
            {
                boolean handled = false;
                // For the current track of this playlist playback is stopped as well; for any
                // other row only the cached progress is reset to 0. Nothing is redrawn when
                // neither applies.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // initialize service state
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // reset playback state
                    audioService.stopPlayback();
                    if (audioCache != null)
                        audioCache.setProgress(playlist.getUri(index), 0);

                    handled = true;
                }

                // update item progress with cache
                else if (audioCache != null)
                {
                    audioCache.setProgress(playlist.getUri(index), 0);
                    handled = true;
                }

                // update adapter
                if (handled)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        //
        // group 19 with this activity replies by deleting the track.
        //
        else if (groupId == 19)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    // Like downloads, deletion goes through AudioCacheService's intent when the
                    // cache is not bound.
                    if (audioCache == null)
                    {
                        // start the service
                        Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                    else
                    {
                        // delete cached track
                        audioCache.deleteCached(item.uri);
                    }
                }
            }
        }

        //
        // group OTHER replies by using the super handler.
        //
        else
            return super.onContextItemSelected(menuItem);

        // handled
        return true;
    }


    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio266605_activity_title);
    }


    /**
     * Asks the playlist manager to load Radio266605_playlist.json, passing the maximum age the
     * saved file may have. onCreate passes 86400000 ms or 0, and onRestart passes 86400000 ms.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // request load of the given playlist
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio266605.PlaylistManager.action.LOAD", null, this, Radio266605_PlaylistManager.class);

        // playlist file name
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio266605_playlist.json");

        // maximum age of the saved playlist
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }


    /**
     * Places a fresh playlist, holding only name, source and modes, into the manager's slot, then
     * asks the manager to expand it from the four resource arrays and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED, whose handler hides the progress that showRefreshItem
     * starts here.
     */
    private void refreshPlaylist()
    {
        // expand the playlist now
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio266605.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266605_PlaylistManager.class);

        // set the current playlist to be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio266605/radio_playlist_75";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here as in onCreate; the PLAYLIST_EXPANDED handler also applies OFF.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio266605_PlaylistManager.setCurrentPlaylist(expander.build());

        // include file and title Resource IDs
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266605_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266605_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266605_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266605_track_types);

        // save playlist following expansion
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio266605_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show progress indicator
        showRefreshItem();
    }


    /**
     * Named preferences file for shuffle and repeat modes, separate from the activity's own
     * preferences that hold scroll and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Records the text in statusText even when the title view cannot be found, so the text is
     * still saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }


    /**
     * Sets the playlist cursor, then, when the adapter has an item at that index and the service
     * exists, hands the service this playlist and a play intent for the index. A missing adapter
     * item or a null service does nothing beyond moving the cursor.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // get the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // initialize service state
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // start the player indicated by the playback state
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // send the playlist index in the Intent
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // update details (in case the player service is still configuring)
            trackTitleView = null;

            // When the service is not yet bound, the same play intent is used to bind, and the
            // controls are updated later from onServiceConnected.
            if (!serviceBound)
            {
                // bind the audio service
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }


    private void startTimeBlink()
    {
        if (blinker != null)
            blinker.start();
    }


    /**
     * Finds the seek bar if needed, sets it to 0 and shows "0:00".
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }


    /**
     * Restores visibility after stopping, since the blinker may have left the time hidden.
     */
    private void stopTimeBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    //
    // indicate whether the audio service is playing our playlist
    //
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            return true;

        return false;
    }


    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType)
    {
        int resid = R.string.ringtone;
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resid);
    }


    /**
     * Checks in order: mounted storage, a playlist, a valid position, not a live stream, and for
     * ringtones a cellular radio. Each failure shows a specific toast; when all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundType)
    {
        if (hasExternalStorage())
        {
            if (playlist != null)
            {
                // get playlist item
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // can't set a live stream to use as a sound
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // can't set a ringtone on WiFi device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // start the ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // no external storage
            String alert = getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType));
            Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Runs only while the service plays this playlist. It sets the title only when trackTitleView
     * is null, shows the position with -1 as "0:00", starts the once-a-second progress updates
     * while playing, and sets the play or pause button to match.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            // update details
            if (audioService.hasTrack())
            {
                // set track title if not shown yet
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // set current time
                int pos = audioService.getPosition();
                String text = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                setCurrentTime(text);

                // show updated progress
                boolean playing = audioService.isPlaying();
                // Queues one progressUpdater run a second from now; that run keeps reposting
                // itself while the player is playing.
                if (playing && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // player is inactive -- reset time
                setCurrentTime("0:00");
            }

            // swap Play and Pause buttons
            updatePlayButtons(audioService.isPlaying());
        }
    }


    /**
     * Pause is shown and play hidden only when the service is playing this playlist; in every
     * other case play is shown.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean swap = (playing && isPlayingThisPlaylist());

        // swap the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (swap)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // swap the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (swap)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Finds the time view on first use; when the layout has none, the text is dropped.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }


    /**
     * Each tick flips the current-time view between visible and invisible, producing the paused
     * blink. startTimeBlink and stopTimeBlink drive it, and the stop paths set the view visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // blink time
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });


    /**
     * Copies the player position to the seek bar and time text, then reposts itself after 1000 ms
     * while the player is playing, so the chain ends by itself on pause or stop. It posts on the
     * seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // get current player position
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        // set seek progress bar and current time
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        // set seek progress bar and current time
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // repost if player is playing
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // get current player position
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setCurrentTime(TimeFormatter.format(pos));
                    else
                        setCurrentTime("0:00");

                    // repost if player is playing
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Applies playback broadcasts to the controls, ignoring all of them while the service plays
     * another playlist. The STATE extra must name a PlaybackState constant, because valueOf throws
     * otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text;

            // ignore update if not playing this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                // get playback state from Intent
                String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and a pause button, ends any blinking and
                    // zeroes the progress.
                    case Preparing:
                        // starting
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // playing
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // paused
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        // stopped
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // update the recycler view to indicate current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPos;
                if (seekBar != null)
                {
                    seekPos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    seekPos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // display updated text
                text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // by default, show NO_TRACK
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    // show blank display when stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                // display NO_TRACK or blank
                setTrackTitle(text);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
                // now playing track changed
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
            {
                // error playing track
                text = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                // The error text replaces the title; a missing message leaves the title as it is.
                if (text != null)
                    setTrackTitle(text);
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
     * Loads the content ad into contentAdLayout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Applies playlist manager results: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts an expansion, and an ERROR status of ERROR_EXPANDING hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // whether the service should take over the loaded playlist
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // get restored playlist
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio266605_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // save the playlist
                    playlist = loadedPlaylist;

                    // preserve user settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // splice in the currently playing track info
                    syncPlaylist(playlist);

                    // update the adapter
                    updateAdapter();

                    // re-save the playlist
                    savePlaylist();

                    // complete startup of the playlist
                    if (playingThisPlaylist)
                    {
                        // sync the given playlist onto the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update now playing
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            }
            else if ("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                refreshPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // whether the service should take over the expanded playlist
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // get expanded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio266605_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // splice in the currently playing track info
                    syncPlaylist(playlist);

                    // update the adapter
                    updateAdapter();

                    // complete startup of the playlist
                    if (playingThisPlaylist)
                    {
                        // sync the given playlist onto the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // remove progress indicator
                hideRefreshItem();
            }
            else if ("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // playlist saved
            }
            else if ("com.gardario.Music70s.radio.Radio266605.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // handle errors
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Copies the service's position and playback state into a newly loaded playlist, then makes it
     * the service's playlist. Nothing happens while the service or the playlist is null, and it
     * returns early, leaving the service as it is, when the service plays an unrelated playlist.
     */
    private void syncPlaylist(Playlist loaded)
    {
        if (audioService == null || loaded == null)
            return;

        Playlist playing = audioService.getPlaylist();
        if (playing != null)
        {
            Playlist.prepare();

            // splice "playing" into "loaded" if "playing" is not this activity's playlist
            if (!playing.matches(playlist))
            {
                // nothing to sync if "playing" is another playlist
                if (!playing.isSameAs(loaded))
                    return;

                // The service playlist's cursor is trusted only if its item is the service's
                // current item. Otherwise the current item is searched in the loaded playlist,
                // first as an item and then by uri, and -1 means no match. For example, a cursor
                // of 4 pointing at another item falls back to the lookup.
                int index = playing.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = loaded.indexOf(item);
                        if (index == -1)
                            index = loaded.indexOfUri(item.uri);
                    }
                    else
                        index = -1;
                }

                // set "loaded" index to "playing" index
                if (loaded.isValidIndex(index))
                    loaded.setCurrentIndex(index);
            }

            // set "loaded" state to "playing" state
            loaded.playbackState = audioService.getState();
        }

        // set "loaded" as the service playlist
        audioService.setPlaylist(loaded);
        audioService.playerType = 3;
    }


    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, restores the saved
     * scroll position, and runs any pending autoplay. Does nothing without a recycler view.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) return;

        // set the new playlist in the adapter
        if (recyclerView.getAdapter() == null)
        {
            // create new adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266605));
        }
        else
        {
            // update existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // set previous top index
        restoreScrollPosition();

        // start a pending autoplay
        if (playlist != null && audioService != null)
        {
            // Same rule as onServiceConnected: autoplay only takes over a stopped player or one
            // paused on another playlist. Without a pending autoplay the method returns before
            // clearing anything.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            else
                return;

            // Cleared after either kind of attempt, even when the player could not be taken over,
            // so autoplay is tried once.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row index stored by saveScrollPosition, or to row 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        // restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
    }

    /**
     * Clears refreshPending even when the item is missing, so a later onCreateOptionsMenu does not
     * show progress for a refresh that already ended.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }


    /**
     * With no refresh item yet the request is only remembered; onCreateOptionsMenu shows it once
     * the item exists.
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
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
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
     * Background scan that brings the cache service's records in line with files on disk and with
     * the player's state for each playlist item. doInBackground returns whether any record
     * changed, and onPostExecute then redraws the list on the UI thread. It reads the activity's
     * playlist, cache and service through the radio field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio266605 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;

            if (radio.playlist == null || radio.audioCache == null)
            {
                // no cache service
                if (radio.playlist != null)
                {
                    AudioCacheService cache = radio.audioCache;
                }
            }
            else
            {
                // get network state
                boolean isWiFi = NetworkState.isWifi();
                // Queued downloads are only resumed when the network state allows downloads.
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

                // service is available
                if (radio.audioService != null)
                {
                    // scan playlist for cached files and update each item appropriately
                    boolean syncCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = (syncCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int count = radio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        // get item
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null)
                            continue;

                        // get item's url
                        String url = item.uri;

                        // is this the current playing track?
                        boolean setControls = item.isSameAs(currentItem);

                        // if item is in the cache...
                        if (radio.audioCache.isRegistered(url))
                        {
                            // item is cached -- check if download or cache file is available
                            CacheItem cacheItem = radio.audioCache.getItem(url);
                            // A flagged item loses its flag when its file is gone. An unflagged
                            // DOWNLOADED item regains the flag if its file exists, or drops back
                            // to NONE if it does not.
                            if (cacheItem.flagged)
                            {
                                // item is flagged -- check if stored file exists
                                boolean exists = radio.isFileCached(cacheItem.fileName);
                                if (!exists)
                                {
                                    // file does not exist -- remove indicator
                                    radio.audioCache.setFlagged(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // item is not flagged -- check if stored file exists
                                boolean exists = radio.isFileCached(cacheItem.fileName);
                                if (exists)
                                {
                                    // file exists -- add back indicator
                                    radio.audioCache.setFlagged(url, true);
                                }
                                else
                                {
                                    // file does not exist -- reset state
                                    radio.audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // check cache request state
                            CacheItem.CacheState itemState = cacheItem.state;
                            if (isDownloadAllowed && itemState == CacheItem.CacheState.QUEUED)
                            {
                                // resume downloading of item
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    radio.audioCache.queueDownload(item.uri);
                            }
                            else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                            {
                                if (!syncCurrent || !setControls)
                                {
                                    // mark item stopped if no longer playing
                                    radio.audioCache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // if item is current
                        if (syncCurrent && setControls)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                // set state to show current streaming/playing
                                if (radio.audioService.isStreaming())
                                    radio.audioCache.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    radio.audioCache.setStatus(url, CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                // set state to show current paused
                                radio.audioCache.setStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // scan all items and verify their statuses
                    int count = radio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        // get item
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) continue;
                        String url = item.uri;

                        // if item is in the cache...
                        if (radio.audioCache.isRegistered(url))
                        {
                            // check if cache file is available
                            CacheItem cacheItem = radio.audioCache.getItem(url);
                            if (cacheItem.flagged)
                            {
                                // item is flagged -- check if stored file exists
                                boolean exists = radio.isFileCached(cacheItem.fileName);
                                if (!exists)
                                {
                                    // file does not exist -- remove indicator
                                    radio.audioCache.setFlagged(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // item is not flagged -- check if file exists
                                boolean exists = radio.isFileCached(cacheItem.fileName);
                                if (exists)
                                {
                                    // file exists -- add back indicator
                                    radio.audioCache.setFlagged(url, true);
                                }
                                else
                                {
                                    // file does not exist -- reset state
                                    radio.audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && modified)
            {
                // update the adapter
                if (radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }


    //
    // process response from SetRingtoneService
    //
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
        }
    }


    /**
     * Colours the playback controls. A primaryDarkColor of -1 means derive it from the toolbar
     * theme's primary colour; when that theme attribute is missing, themeColor keeps its previous
     * value. secondaryColor is then the theme's accent, with themeColor as the default.
     */
    private void applyThemeColors(int primaryDarkColor)
    {
        View view = null;

        // derive the color from the toolbar theme if none was given
        if (primaryDarkColor == -1)
        {
            int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                primaryDarkColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resid));
                themeColor = primaryDarkColor;
            }
        }
        else
            themeColor = primaryDarkColor;

        // derive colors for theme
        secondaryColor = themeColor;
        int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, resid);
            secondaryColor = ThemeUtils.getAccentColor(themedContext, themeColor);
        }

        // set controls color
        view = findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
        // same colour.
        if (view != null)
            ((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.pause);
        if (view != null)
            ((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.track_title);
        if (view != null)
            ((TextView) view).setTextColor(themeColor);

        view = findViewById(R.id.time_current);
        if (view != null)
            ((TextView) view).setTextColor(themeColor);

        view = findViewById(R.id.stop);
        if (view != null)
            ((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * The window colour, unless -1, paints the music-controls bar, and the swatch colour goes to
     * applyThemeColors, where -1 again means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int swatchColor)
    {
        // apply the toolbar color to the music controls
        if (windowColor != -1)
        {
            toolbarColor = windowColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // apply the swatch color to the controls
        applyThemeColors(swatchColor);
    }


    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * Loads audio_main, which holds the recycler, the music-controls stub and the ad layout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Sets up views, restores saved state, reads autoplay intent extras, then either asks the
     * manager to load an expandable playlist or builds a fixed one from resources at once.
     * localBroadcastManager is set before anything else, since onStart registers receivers with
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio266605_activity_title);

        //
        // inflate the music controls
        //
        ViewStub panel = (ViewStub) findViewById(R.id.music_controls);
        if (panel != null)
        {
            // The stub is filled with radio_controls; with NO_ID as the inflated id, the inflated
            // root keeps the id from that layout.
            panel.setLayoutResource(R.layout.radio_controls);
            panel.setInflatedId(View.NO_ID);
            View inflated = panel.inflate();
            if (inflated == null)
                panel.setVisibility(View.GONE);
        }

        // set up playback buttons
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


        //
        // set up the playlist view
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set station id
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        // True when the track-info dialog was open or a metadata fetch was pending before the
        // restart.
        boolean activityRestoring = false;
        boolean restoring = (savedInstanceState != null);
        if (restoring)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            activityRestoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            activityRestoring |= (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for starting activity and track
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The autoplay track is taken only on a fresh launch, so a restart after rotation does
            // not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoplay from first track if no restore state and not returning from notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // expand or load playlist
        if (!Radio266605_PlaylistManager.isLoadingOrExpanding(this))
        {
            // is playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio266605_track_types, R.array.Radio266605_track_files);
            if (playlistExpandable)
            {
                // show the refresh action
                needsRefresh = true;

                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old; a
                // restart with track info open or pending passes 0 instead.
                long maxAge = ((!showingTrackInfo && !activityRestoring) ? 86400000L : 0L);

                // request the playlist be loaded
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // create playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // playlist folder is referenced by String
                expander.name = "Radio266605/radio_playlist_75";
                expander = expander.addTracks(this, R.array.Radio266605_track_files, R.array.Radio266605_track_titles, R.array.Radio266605_track_descriptions, R.array.Radio266605_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // build playlist
                playlist = expander.build();

                // update adapter
                updateAdapter();
            }
        }

        // else playlist is loading or expanding
        else
        {
            // is playlist expandable?
            if (!restoring)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio266605_track_types, R.array.Radio266605_track_files);
                needsRefresh = playlistExpandable;
            }

            // if expanding, show the action
            if (Radio266605_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // setup the activity to control the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad unit(s)
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get current orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // apply theme colors
        applyThemeColors(-1);
    }


    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
     * metadata is fetched. Each is built once; onPrepareDialog fills or starts it on every
     * showDialog, and removeDialog(3) drops the progress dialog so the next one is built fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // track info
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)

                        // set dialog actions
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so onSaveInstanceState
                                // records the dialog as closed.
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
                        })
                        .create();
            }
            break;

            // progress while getting track info
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and forgets the item; with no task running
                        // the dialog simply closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Dialog 2 is filled from the trackInfo fields, each section's heading, rule and text shown
     * only when its string is non-empty. Dialog 3 starts the right metadata task for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int mode, Dialog dialog)
    {
        super.onPrepareDialog(mode, dialog);

        if (mode == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // set the title
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty title shows track_has_no_title rather than a blank line.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(title);
                }

                // set the artist
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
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
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // set the album
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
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
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // set the year
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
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
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // set the shoutcast
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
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
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // set the description
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // set to previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the text has been laid out, when the
                            // ScrollView knows how far it can scroll.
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
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (mode == 3)
        {
            // Chooses the fetcher: live streams use ShoutcastInfoTask unless the uri equals
            // lastBadHtml, asset items use AssetInfoTask, and anything else uses StreamInfoTask.
            // Each listener ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // live stream?
                if (item.type.isLiveStream())
                {
                    // only query the metadata if the page is not the last bad one
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                // show the new info
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }

                    // post a metadata set with no fields
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata)
                    {
                        // show the new info
                        showTrackInfo(item, metadata);
                    }
                };

                // is a local asset?
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String filename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item uri, for example
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; without a folder the
                        // uri is used as it is.
                        if (folder != null && !"".equals(folder))
                            filename = folder + "/" + filename;

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the progress dialog is removed and the
                        // info dialog shows the item's own details with empty metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted run, after this callback returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }


    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Clears the task references at once, then through handler removes the progress dialog, fills
     * the fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // clean up the progress dialog
                    removeDialog(3);

                    // show new info
                    setTrackInfoFields(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave null or empty metadata is remembered in lastBadHtml,
                    // so isNewHtml skips it next time.
                    if (item.type.isLiveStream() && isNewHtml(item.uri) && (metadata == null || metadata == TrackMetadata.empty()))
                        lastBadHtml = item.uri;
                }
            });
        }
    }


    /**
     * With real metadata the title becomes the item title, a blank line and the stream's song
     * title, for example "Station" and "Song" give "Station\n\nSong" where \n is the line
     * separator. The stream block lists status, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // TrackMetadata.empty() counts the same as null, so it gives no stream lines.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * A null uri counts as not new, so it is not queried.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * False whenever the cache service is not bound or the name is null or empty; otherwise it
     * checks the file at the cache's path for that name.
     */
    private boolean isFileCached(String fileName)
    {
        return (audioCache != null && fileName != null && fileName.length() > 0 && (new File(audioCache.getFilePath(fileName))).exists());
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Cancels any metadata fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy()
    {
        // cancel any task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // release the audio service
        audioService = null;

        super.onDestroy();
    }
}
