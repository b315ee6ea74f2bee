/*
 * Shows one radio playlist in a RecyclerView and drives a separately bound AudioService by sending
 * it start-service intents, while mirroring its state in play and pause buttons, a title line and
 * a time label. The playlist is either built at once from resource arrays or loaded and expanded
 * by the playlist manager service. That service reports back through local broadcasts, and the
 * result is taken from its static last-playlist slot. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both and saves the list. Context-menu choices
 * lead to sharing, caching, ringtone setting behind settings and storage permission checks, and a
 * track-info dialog filled by background lookup tasks.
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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio266604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Station index used for the share fallback text; -1 means not chosen yet, and onCreate then
     * replaces it with StationNames' default index.
     */
    int stationId = -1;

    /**
     * Re-read from PodcastPreferences on every onStart, so the initial STREAM value only lasts
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a stopped
     * screen gets no list refresh from it.
     */
    private CacheSyncTask syncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Tint for the control icons and the title and time text; applyToolbarTheme overwrites both
     * accent fields from the theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int accentColorAlt = 0xdfffffff;
    private int toolbarColor;
    /**
     * Ringtone, notification and alarm entries are hidden while these are false, and
     * onContextItemSelected checks the same flags again before acting on a selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry in the context menu and its handling; the toolbar share item
     * is governed by shareOptionEnabled instead.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu altogether.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Single toast reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the text of one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Flipped on every Blinker tick; the time label is shown when it is true and hidden when it is
     * false, which makes the paused time flash.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from lookup listeners
     * run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is read only on a
     * fresh start and reset to -1 once autoplay has been tried.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True on a fresh launch that did not come from a notification; the first autoplay attempt, in
     * onServiceConnected or refreshPlaylistView, clears it so playback starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Refresh item of the options menu, or null while the menu is not built or when the list
     * cannot be expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh action that arrived before the menu existed;
     * onCreateOptionsMenu honours it, and it is also saved in the instance state.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
     * expanded from the network.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist the manager service must expand; it selects
     * between loading from file and building directly, and onStop saves only such playlists.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's
     * instance when both describe the same playlist, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from bindService until
     * unbinding, so onStart never binds twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * Cache service fields are set only by cacheConnection; while audioCacheService is null, cache
     * actions are sent as start-service intents instead of direct calls.
     */
    private boolean cacheBound;
    private CacheRequest trackInfoDialogTask;
    private AudioCacheService audioCacheService;
    /**
     * Ringtone type values passed to SetRingtoneService are 1, 2 and 4, unlike the menu groups 1,
     * 2 and 3, so handleStoragePermission and onRequestPermissionsResult translate between them.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Track-info dialog content; all of these are written to the instance state and read back in
     * onCreate, so an open dialog keeps its text and scroll offset across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose details are being looked up; non-null while the busy dialog is up, and saved so a
     * recreated activity restarts the lookup.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; the busy dialog's cancel listener and onDestroy cancel it through this
     * reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned no metadata; volatile because it is
     * compared in isNewBadHtml and written from posted runnables.
     */
    volatile String lastBadHtml;

    // For pending storage permission
    private int pendingPermissionType = -1;

    /**
     * Track index waiting for a permission; pendingPermissionType holds the menu group. Both are
     * -1 when nothing waits, and every outcome path resets them to -1.
     */
    private int pendingTrackIndex = -1;

    public Radio266604() {
        super();
    }

    /**
     * Chooses the shuffle mode in this order: the stored PLAYLIST_MODE preference, this playlist's
     * mode, the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls back to the row index stored by savePlaybackState in this activity's own
     * preferences; with nothing stored it goes to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current index, in this
     * activity's own preferences. NO_POSITION (-1), for example when no row is fully visible, is
     * stored as 0. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());

                        int playlistIndex = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", playlistIndex);
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's playlist; a null
     * playlist on either side gives false, and most UI updates check this first.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();

            if (playlist.isSameAs(p))
                return true;
        }

        return false;
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so true is returned;
     * from API 23 on, the user's choice is read from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone menu entry and blocks the ringtone type in setAsRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view while the playlist is being expanded. When the menu
     * does not exist yet, refreshPending is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the pending flag, so a later menu
     * rebuild does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Refreshes the controls only when the service is playing this playlist. The title is
     * rewritten only while trackTitleView is null, which is the case after onStop or playTrack
     * clears it. A position of -1 is shown as 0:00, and while playing, progressUpdater is
     * scheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean playing = audioService.hasTrack();

            if (playing) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int currentPos = audioService.getPosition();
                String currentPosString = (currentPos != -1) ? TimeFormatter.format(currentPos) : "0:00";
                setTimeText(currentPosString);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Callbacks posted on timeCurrentView are removed in onStop, so this ticking
                    // chain ends when the screen stops.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updateControlButtons(isPlaying);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes into the manager's static
     * last-playlist slot just before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.gardario.Music70s.radio.Radio266604.PlaylistManager.action.SAVE", null, this, Radio266604_PlaylistManager.class);
        String filename = "Radio266604_playlist.json";
        saveIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);

        Radio266604_PlaylistManager.setLastPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent is reachable is left to the shared ThemeHelper, asked with the theme name
     * material.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. The result
     * code is ignored and the permission is checked again; if it is granted and a request waits,
     * the storage step follows, and otherwise the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar and indicator clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this playlist to the service and asks it to play the current index, or 0 when
        // there is no playlist. playerType 3 is set both on the service and in the intent extra.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlistTrack);
                startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                Radio266604.getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service as actions and are sent whether or not it is
                // playing this playlist.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, it moves to the previous track. Otherwise only
            // the local cursor moves, and the whole list is redrawn so the highlighted row
            // follows.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Context context = this;
                    int errMsgId = R.string.error_no_playlist;
                    Toast toast = Toast.makeText(context, errMsgId, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist; otherwise
            // the local cursor moves with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Context context = this;
                    int errMsgId = R.string.error_no_playlist;
                    Toast toast = Toast.makeText(context, errMsgId, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a toast naming the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles repeat with each click. Starting from OFF, or from no playlist, the first
            // click gives ONE_TRACK, the second ALL_TRACKS and the third OFF again.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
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

    /**
     * A negative position, such as NO_POSITION (-1) from a row being removed, is ignored;
     * otherwise the tapped row starts playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        Radio266604.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which is how
     * onContextItemSelected finds both. An invalid position yields an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs phone service, since a device without telephony has no ringtone
            // to set.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. An id of -1 and unknown
     * groups go to the base class; every group handled here returns true even when nothing could
     * be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Storing pendingTrack first matters: showing the busy dialog runs
                // onPrepareDialog, which starts the lookup for pendingTrack.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);

                        if (playlistItem != null) {
                            pendingTrack = playlistItem;
                            showDialog(DIALOG_BUSY);
                        }
                    }
                    break;

                // Setting a ringtone passes two gates, the system write-settings permission and
                // then the storage permission; requestWriteSettings resumes through
                // onActivityResult when the first is missing.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_GROUP_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_RINGTONE, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_GROUP_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_GROUP_ALARM, itemId);
                        }
                        else {
                            requestWriteSettings(MENU_GROUP_ALARM, itemId);
                        }
                    }
                    break;

                // The share text falls back to the station line when describeItem returns an empty
                // string, which happens when the item has neither a title nor a URI.
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        AudioItem playlistItem = null;

                        if (playlist != null) {
                            playlistItem = playlist.getItem(itemId);

                            if (playlistItem != null) {
                                String desc = describeItem(playlistItem);

                                if (desc.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    desc = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                Context context = this;
                                int errMsgId = R.string.error_could_not_get_selected_item;
                                Toast toast = Toast.makeText(context, errMsgId, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Context context = this;
                            int errMsgId = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(context, errMsgId, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Restart and play both restart the chosen row through playTrack.
                case MENU_GROUP_RESTART:
                case MENU_GROUP_PLAY:
                    playTrack(itemId);

                    Radio266604.getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and delete act on the service only when the chosen row is the
                // current track of the playlist the service is playing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean isPlayingThisPlaylist = playlist.isSameAs(p) && playlist.isCurrentIndex(itemId);

                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean isPlayingThisPlaylist = playlist.isSameAs(p) && playlist.isCurrentIndex(itemId);

                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Delete resets the stored play progress of the row's URI to 0. For the current
                // track, playback is stopped first, and the list is redrawn even without a bound
                // cache service; for other rows the reset needs the cache service.
                case MENU_GROUP_DELETE:
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        boolean isPlayingThisPlaylist = playlist.isSameAs(p) && playlist.isCurrentIndex(itemId);
                        boolean removed = false;

                        if (isPlayingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            removed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Caching applies only to downloadable items that are not live streams. A bound
                // cache service queues it directly; otherwise a DOWNLOAD intent with AUTOPLAY
                // false starts the service through the application context.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);

                        if (playlistItem != null
                                && playlistItem.isDownloadable()
                                && !playlistItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Context context = getApplicationContext();
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.queueDownload(playlistItem.uri);
                            }
                        }
                    }
                    break;

                // Removing a cached file works on any item, directly through the bound service or
                // through a DELETE intent.
                case MENU_GROUP_UNCACHE:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);

                        if (playlistItem != null) {
                            if (audioCacheService == null) {
                                Context context = getApplicationContext();
                                Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCached(playlistItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                case MENU_GROUP_CLEAR_CACHE_STATE:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem playlistItem = playlist.getItem(itemId);

                            if (playlistItem != null) {
                                audioCacheService.cancelDownload(playlistItem.uri);
                            }
                        }
                    }
                    break;

                // Download-then-play builds a PLAY intent for this row and wraps it in a
                // PendingIntent for the cache service, together with a second PendingIntent that
                // reloads the saved playlist file.
                case MENU_GROUP_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);

                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // two service PendingIntents here, and those of earlier downloads, are
                            // not matched and overwritten by the system.
                            int localRequestCode = RequestCodes.next();

                            Playlist p = playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                            int playlistIndex = itemId;
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlistIndex);

                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

                            if (p != null) {
                                String playlistId = p.id;
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlistId);
                            }

                            // The manager's action prefix lets the receiving side address this
                            // screen's playlist manager.
                            String playlistManagerPrefix = Radio266604_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio266604_PlaylistManager.createLoadIntent(this, "Radio266604_playlist.json");
                            PendingIntent loadPendingIntent;
                            loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Flags of 0 create or reuse the PendingIntent without changing extras
                            // already stored for an equal one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, localRequestCode, playIntent, 0);

                            // A null PendingIntent leaves nothing to play on completion, so the
                            // user gets an error toast instead.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Context context = this.getApplicationContext();
                                    Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                Radio266604.getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Context context = this;
                                int toastId = R.string.error_unable_to_start_audio_service;
                                Toast toast = Toast.makeText(context, toastId, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Lowercases the fixed type name and appends _event, so the result is always radio_event.
     */
    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Sets up the screen in this order: inflate the control bar, wire the buttons, create the
     * list, restore saved state, decide on autoplay, then obtain the playlist. Where the playlist
     * comes from depends on whether the manager service is already loading and whether the
     * resources need network expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio266604_activity_title);
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            controlsViewStub.setInflatedId(View.NO_ID);
            View content = null;

            content = controlsViewStub.inflate();

            // The stub is hidden when inflating yields no view, so no empty area remains.
            if (content == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; updateControlButtons uses the same lazy
        // lookup.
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

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores the dialog and title state. A saved pending lookup counts as a shown dialog,
        // which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                savedShowingTrackInfo = true;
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
                // Putting back the last title keeps an error message or now-playing text visible
                // after rotation.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        boolean savedFromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so rotating while a chosen track
            // plays does not start it again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            savedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch that did not come from a notification; reopening
        // from a notification must not interrupt what is playing.
        autoPlay = savedInstanceState == null && !savedFromNotification;
        autoPlayPending = autoPlay;

        // When the manager is not busy, either a load is started or the playlist is built here.
        // When it is busy, its broadcast delivers the playlist later.
        if (!Radio266604_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio266604_track_types,
                    R.array.Radio266604_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when track info is or was being shown, and otherwise one
                // day, that is 86,400,000 ms.
                long maxAge = (showingTrackInfo || savedShowingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                // A fixed playlist is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types), with repeat OFF and this class's name as
                // owner, and then shown at once.
                String baseUrl = "Radio266604/radio_playlist_74";
                int filesLabelsId = R.array.Radio266604_track_files;
                int titlesLabelsId = R.array.Radio266604_track_titles;
                int descriptionsLabelsId = R.array.Radio266604_track_descriptions;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = baseUrl;
                expander = expander.addTracks(this,
                        filesLabelsId, titlesLabelsId, descriptionsLabelsId, R.array.Radio266604_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                String id = getClass().getName();
                expander.ownerClassName = id;
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On recreation the flags come from the bundle, so they are computed again only on a
            // fresh start; the refresh spinner reappears when an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio266604_track_types,
                        R.array.Radio266604_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio266604_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 equals 0xffffffff, so applyToolbarTheme takes the accent from the toolbar theme's
        // primary color until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs. Track info is built once and refilled by onPrepareDialog on
     * each show; both its OK button and cancel clear showingTrackInfo so it is not restored after
     * recreation. The busy dialog's cancel stops the lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_BUSY:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @SuppressWarnings("unused")
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // removeDialog discards the busy dialog so the next showDialog builds
                            // a fresh one with its own cancel listener.
                            removeDialog(DIALOG_BUSY);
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
     * Inflates the menu, then keeps or removes share and refresh according to the flags; a pending
     * refresh request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem miShare = menu.findItem(R.id.share);

            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            // Clearing refreshMenuItem stops show and hide from touching an item that is no longer
            // in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the pending track and service reference so late callbacks find
     * nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. Shuffle items leave handled false, so the base class also sees them;
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            // Going to the current track only reports that there is none.
            case R.id.goto_current_track:
                handled = true;
                Context context = this;
                String message = getString(R.string.no_current_track);

                Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);
                t.show();
                break;

            // Saving the scroll position before expansion lets refreshPlaylistView put the list
            // back where it was once the expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();

                Radio266604.getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text order: the service's now-playing text, unless it is empty or the no_track
            // placeholder, plus the URI of a remote item; else a description of the playlist's
            // current item; and last the station line.
            case R.id.share:
                handled = true;
                String desc = "";
                AudioItem currentItem = null;

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // Comparing with the no_track string keeps the placeholder out of the shared
                    // text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }

                    if (audioService != null) {
                        currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.isRemote()) {
                            if (desc.length() > 0)
                                desc += " ";

                            desc += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int position = playlist.getCurrentIndex();

                    if (position != -1) {
                        currentItem = playlist.getCurrentItem();

                        desc = describeItem(currentItem);
                    }
                }

                if (desc.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    desc = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                break;

            case R.id.stop:
                handled = true;

                Intent stopIntent = null;

                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves scroll and playback position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, title and refresh state read back in onCreate; each key must match the
     * one used there, including LastBad7Html. The scroll offset is written only while the dialog
     * is shown and its view exists; otherwise onCreate gets its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds the audio service once, registers each local receiver only
     * if onStop removed it, and then refreshes the controls from whatever service reference is
     * still held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so another onStart before the connection
        // arrives does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent plintent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            plintent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, and the START action with
            // player type 3 goes with the binding intent.
            bindService(plintent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            String intentAction = "com.gardario.Music70s.radio.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(intentAction);
            intentAction = "com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(intentAction);
            intentAction = "com.gardario.Music70s.radio.broadcast.POSITION_CHANGED";
            filter.addAction(intentAction);
            intentAction = "com.gardario.Music70s.radio.broadcast.TRACK_CHANGED";
            filter.addAction(intentAction);
            intentAction = "com.gardario.Music70s.radio.broadcast.ERROR";
            filter.addAction(intentAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            String intentAction = "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(intentAction);
            intentAction = "com.gardario.Music70s.radio.SetRingtoneService.ERROR";
            filter.addAction(intentAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            String intentAction = "com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(intentAction);
            intentAction = "com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(intentAction);
            intentAction = "com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(intentAction);
            intentAction = "com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(intentAction);
            intentAction = "com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.ERROR";
            filter.addAction(intentAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state at once, before the binding callback has run.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds, unregisters the receivers, and stops the timers. The cached title and seek views
     * are dropped so they are looked up again, which also makes updatePlaybackUi rewrite the title
     * on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio266604_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a pending bind, so a connection requested in onStart but not yet
        // delivered is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinker again if playback is still paused.
        if (blinkRunnable != null) {
            blinkRunnable.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none; otherwise the control bar takes the swatch color, and the title
     * swatch goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTitleRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binding callbacks for the audio service. On connect, the service and this screen agree on a
     * playlist and the one-time autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @SuppressWarnings("unused")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service object through serviceRef.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service playing this playlist makes the time label blink right away.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();

                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            // A service with no playlist, or an empty one, gets this one without autoplay. A
            // service already holding the same playlist keeps it, and this screen adopts the
            // service's instance so the list shows its live index. A service playing some other
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // Autoplay happens once per launch. An explicit AutoPlayTrack from the intent wins
                // over the default of track 0. Both flags are cleared, so a later reconnect does
                // not restart playback. As in refreshList, it starts only when the service is
                // stopped, or paused on some other playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @SuppressWarnings("unused")
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the audio cache service; on connect the cache is pointed at the shared data
     * file and this screen's own cache file is queued for merging.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @SuppressWarnings("unused")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio266604_cache.dat");
        }

        @SuppressWarnings("unused")
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping trackInfoDialogTask on disconnect leaves no task tied to the lost service.
            cacheBound = false;
            trackInfoDialogTask = null;
        }
    };

    /**
     * Ticks once a second while playing. It posts itself again only while the service reports
     * playing, so pausing or stopping ends the chain. It runs on the seek bar when there is one
     * and on the time label otherwise, and shows a position of -1 as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String timeString = TimeFormatter.format(currentPos);
                        setTimeText(timeString);
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPos = audioService.getPosition();

                    if (currentPos != -1) {
                        String timeString = TimeFormatter.format(currentPos);
                        setTimeText(timeString);
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps a runnable that toggles the time label between visible and invisible; started when
     * playback pauses and stopped, with the label made visible, when it plays, prepares or stops.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {

        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Accepts cache broadcasts without doing anything with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Everything is ignored unless the
     * service is playing this screen's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackStateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // STATE must hold the name of an AudioService.PlaybackState constant. valueOf throws on
                // null or on any other text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // zeroes the progress before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updateControlButtons(true);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and makes the time blink; the position is left
                    // as it is.
                    case Paused:
                        updateControlButtons(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;

                    // Stopped zeroes the progress and blanks the title, unless the title is the
                    // no_track placeholder, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updateControlButtons(false);

                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                String emptyTitle = "";
                                setTrackTitle(emptyTitle);
                            }
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the playing marker on the rows
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentPosition = TimeFormatter.format(position);
                    setTimeText(currentPosition);
                }
                else {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    String currentPosition = TimeFormatter.format(position);
                    setTimeText(currentPosition);
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes no_track. A real text while the service is
                // stopped becomes blank, unless the title already shows the placeholder, so a
                // stopped player does not show stale metadata.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }
                else {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(intentAction)) {
                // Playback errors replace the title line; an error without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Accepts ringtone results and errors without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * service's playback, and redraws the list when anything changed. The radio field must refer
     * to the activity before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio266604 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Reconciliation needs both a playlist and a bound cache service; otherwise nothing
            // changes.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isWifi();
                boolean autoCache = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist;
                    Playlist p = radio.audioService.getPlaylist();

                    isPlayingThisPlaylist = radio.playlist.isSameAs(p);

                    // AudioItem.empty stands in when the service plays another playlist, so no row
                    // is taken to be the one playing.
                    AudioItem audioItem = null;
                    if (isPlayingThisPlaylist) {
                        audioItem = radio.audioService.getCurrentItem();
                    }
                    else {
                        audioItem = AudioItem.empty();
                    }

                    int count = radio.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = radio.playlist.getItem(index);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean itemIsAudioServiceAudioItem;
                            itemIsAudioServiceAudioItem = playlistItem.isSameAs(audioItem);
                            boolean found;
                            CacheItem cacheItem;
                            found = radio.audioCacheService.isRegistered(uri);

                            if (found) {
                                cacheItem = radio.audioCacheService.getItem(uri);
                                boolean fileExists;

                                // A flagged entry keeps its flag only when its file still exists.
                                // The file is checked only on Wi-Fi, so off Wi-Fi fileExists stays
                                // false and the flag is cleared. Example: flagged entry, no Wi-Fi,
                                // so setFlagged(uri, false) is called and changed becomes true.
                                if (cacheItem.flagged) {
                                    fileExists = false;
                                    if (wifiConnected) {
                                        if (radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (wifiConnected) {
                                        if (radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = f.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        radio.audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are queued again only when automatic downloads
                                // are allowed, and only for downloadable items that are not live
                                // streams.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            radio.audioCacheService.queueDownload(playlistItem.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist
                                            || !itemIsAudioServiceAudioItem) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped service leaves the mark
                            // unchanged.
                            if (isPlayingThisPlaylist && itemIsAudioServiceAudioItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                                        radio.audioCacheService.setStatus(uri, cacheState);
                                    }
                                    else {
                                        CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                                        radio.audioCacheService.setStatus(uri, cacheState);
                                    }

                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    radio.audioCacheService.setStatus(uri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run, and no playback
                    // marks are touched.
                    int count = radio.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = radio.playlist.getItem(index);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean found;
                            CacheItem cacheItem;
                            found = radio.audioCacheService.isRegistered(uri);

                            if (found) {
                                cacheItem = radio.audioCacheService.getItem(uri);
                                boolean fileExists;

                                if (cacheItem.flagged) {
                                    fileExists = false;
                                    if (wifiConnected) {
                                        if (radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = f.exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        radio.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (wifiConnected) {
                                        if (radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = f.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        radio.audioCacheService.setFlagged(uri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean result is the changed flag; a cancelled task never touches the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()
                    && (Boolean) result) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * swatchTitleRgb 0xffffffff, which is -1, means no swatch, so the accent comes from the
     * toolbar theme's primary color when one is set; any other value is used as the accent itself.
     * accentColorAlt takes the theme's accent, with accentColor as fallback. Play, pause and stop
     * icons and the title and time text are tinted with accentColor.
     */
    private void applyToolbarTheme(int swatchTitleRgb) {
        if (swatchTitleRgb == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = primaryColor;
            }
        }
        else {
            accentColor = swatchTitleRgb;
        }

        accentColorAlt = accentColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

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
     * Playing counts only for this playlist. The play button shows when not playing and the pause
     * button when playing, never both; for example, with the service playing another playlist, the
     * play button is visible.
     */
    private void updateControlButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Context-menu group ids select the action in onContextItemSelected. Groups 1 to 3 double as
     * pendingPermissionType and as storage permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_AUTOPLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CLEAR_CACHE_STATE = 13;
    private static final int MENU_GROUP_RESTART = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DELETE = 18;
    private static final int MENU_GROUP_UNCACHE = 19;

    /**
     * Ids of the managed dialogs created in onCreateDialog and refilled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    /**
     * statusText is recorded even when the view cannot be found, so the title can be saved and
     * restored later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Moves the local cursor first, then reads the item through the adapter, so nothing plays
     * without an adapter or for an index it does not hold. Clearing trackTitleView makes the next
     * updatePlaybackUi rewrite the title. When the service is not bound yet, the same play intent
     * is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = (adapter != null) ? adapter.getItem(index) : null;

        if (playlistItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    int localFlags = Context.BIND_AUTO_CREATE;
                    bindService(intent, playerConnection, localFlags);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Checks mounted external storage, the playlist, a valid index and a non-live item, then sends
     * the item, the playlist folder and the type to SetRingtoneService. Every failure ends in a
     * toast.
     */
    private void setAsRingtone(int index, final int type) {
        boolean externalStorageIsMounted = isExternalStorageMounted();

        if (externalStorageIsMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        t.show();
                        return;
                    }

                    boolean deviceAllowsRingtone = hasPhoneService();

                    // Phone service is needed only for the ringtone type; for example, a
                    // notification sound (2) on a device without telephony still goes ahead.
                    if (deviceAllowsRingtone || type != RINGTONE_TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
                else {
                    Context context = this;
                    int errMsgId = R.string.error_could_not_get_selected_item;
                    Toast toast = Toast.makeText(context, errMsgId, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Context context = this;
                int errMsgId = R.string.error_no_playlist;
                Toast toast = Toast.makeText(context, errMsgId, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast t = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Maps the ringtone types 1, 2 and 4 to their display names; any other value, including menu
     * group 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Applies the repeat mode to the service and to this playlist, stores its name under
     * REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String value = repeatMode.name();
                prefsEditor.putString("REPEAT_MODE", value);
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode is set on this playlist and on the service's playlist, which may be a different
     * object, then stored under PLAYLIST_MODE, the key getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String value = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", value);
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Preferences file shared by the audio screens, separate from the activity-private preferences
     * that hold the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved playlist file; the MAX_AGE extra carries the allowed age
     * in ms, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio266604.PlaylistManager.action.LOAD", null, this, Radio266604_PlaylistManager.class);
        String filename = "Radio266604_playlist.json";
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use with this screen's row layout, or gives the existing one
     * the new playlist, and then restores the scroll position. Autoplay is decided here only when
     * the service is already bound; otherwise onServiceConnected does it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;
        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();

        if (playlistAdapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio266604);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = playlistAdapter;
            PlaylistAdapter playlistAdapter2 = (PlaylistAdapter) adapter;
            if (playlistAdapter2 != null) {
                playlistAdapter2.setPlaylist(playlist);
            }
        }

        this.restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = true;

                    Playlist p = audioService.getPlaylist();

                    if (!playlist.isSameAs(p)) {
                        isPlayingThisPlaylist = false;
                    }

                    // Autoplay goes ahead only when the service is stopped, or paused on another
                    // playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (!autoPlayPending) {
                    return;
                }
                else {
                    boolean isPlayingThisPlaylist = true;
                    Playlist p = audioService.getPlaylist();

                    if (!playlist.isSameAs(p)) {
                        isPlayingThisPlaylist = false;
                    }

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts a network expansion. The seed playlist carries only the name, source, modes and
     * owner; the tracks come from the resource ids in the extras, and the manager is asked to save
     * after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.gardario.Music70s.radio.Radio266604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio266604_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);

        String baseUrl = "Radio266604/radio_playlist_74";
        expander.name = baseUrl;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        String id = getClass().getName();
        expander.ownerClassName = id;

        Playlist inputPlaylist = expander.build();

        Radio266604_PlaylistManager.setLastPlaylist(inputPlaylist);

        int filesLabelsId = R.array.Radio266604_track_files;
        int titlesLabelsId = R.array.Radio266604_track_titles;
        int descriptionsLabelsId = R.array.Radio266604_track_descriptions;
        int trackTypesId = R.array.Radio266604_track_types;

        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", filesLabelsId);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", titlesLabelsId);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsLabelsId);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);

        String filename = "Radio266604_playlist.json";
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        this.showRefreshAction();
    }

    /**
     * Before the service gets the incoming playlist, its current index is carried over. If the
     * service holds a different playlist that is not isSameAs the incoming one, the method returns
     * and the service keeps its own. If the service has no playlist, the incoming one is handed
     * over as is.
     */
    private void syncWithAudioService(Playlist inputPlaylist) {
        if (audioService != null && inputPlaylist != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null) {
                Playlist.prepare();

                if (!p.matches(playlist)) {
                    if (!p.isSameAs(inputPlaylist)) {
                        return;
                    }

                    int index = p.getCurrentIndex();

                    // The index is searched again when the service's playlist has no current
                    // index, or its current item is not what the service plays; the item is first
                    // matched as an object, then by URI, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioServiceAudioItem = audioService.getCurrentItem();

                        if (audioServiceAudioItem != null) {
                            index = inputPlaylist.indexOf(audioServiceAudioItem);

                            if (index == -1) {
                                index = inputPlaylist.indexOfUri(audioServiceAudioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (inputPlaylist.isValidIndex(index))
                        inputPlaylist.setCurrentIndex(index);
                }

                // Copying the service's state lets the list show playing or paused on the right
                // row.
                inputPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(inputPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "Title (Artist, Album, Year) uri", leaving out empty parts and the brackets when all
     * three are empty. Example: title "Song", year "1975", no artist or album gives "Song (1975)".
     * With no title only the URI is used, and a non-empty result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            boolean hasAuthor = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                hasAuthor = (itemArtist != null && itemArtist.length() > 0);
                hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                hasYear = (itemYear != null && itemYear.length() > 0);

                desc = itemTitle;

                if (hasAuthor || hasAlbum || hasYear) {
                    desc += " (";

                    if (hasAuthor) {
                        desc += itemArtist;

                        if (hasAlbum) {
                            desc += ", " + itemAlbum;
                        }

                        if (hasYear) {
                            desc += ", ";
                            desc += itemYear;
                        }
                    }
                    else if (hasAlbum) {
                        desc += itemAlbum;

                        if (hasYear) {
                            desc += ", ";
                            desc += itemYear;
                        }
                    }
                    else if (hasYear) {
                        desc += itemYear;
                    }

                    desc += ")";
                }

                if (item.isRemote()) {
                    if (desc.length() > 0)
                        desc += " ";

                    desc += item.uri;
                }
            }
            else {
                String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        if (desc.length() > 0) {
            String stationName = desc;
            desc = getString(R.string.listening_to, stationName);
        }
        return desc;
    }

    /**
     * Handles the playlist manager's results: adopting a loaded or expanded playlist, starting an
     * expansion when nothing could be loaded, and ending the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // Whether this is the playing playlist is decided against the old playlist, before it
            // is replaced. A bound service with no playlist counts as playing this one; an unbound
            // service does not.
            if ("com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean isPlayingThisPlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio266604_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist always gets repeat OFF and the stored shuffle mode, is
                    // matched to the service, shown, and saved back to file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();

                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isPlayingThisPlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio266604_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);
                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.gardario.Music70s.radio.Radio266604.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // STATUS names a PlaylistStatus constant, and valueOf throws on any other text;
                // only ERROR_EXPANDING ends the spinner.
                String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * For expandable playlists, coming back from stopped refreshes the ads and then follows the
     * manager's last status: an EXPANDED status expands again, and a SAVED status reloads with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio266604_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True when the URI differs from the last stream that failed; null is never new. Example: the
     * last failure was stream A, so A gives false and B gives true.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return (newBadHtml != null) && !newBadHtml.equals(lastBadHtml);
    }

    // Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() { }
    void refreshTrackInfoViews() { }
    void prepareTrackInfoDialog() { }

    /**
     * Runs from lookup listeners, possibly off the main thread. It clears the task references at
     * once, then posts the dialog work to the handler. With metadata, the title becomes the item
     * title, a blank line and the song title, and a block of status, listeners, peak, maximum and
     * bitrate lines is built. Artist, album and year are cleared so the dialog hides those rows.
     */
    void showTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            final AudioItem trackItem = item;
            final TrackMetadata tm = trackMetadata;

            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_BUSY);

                    String shoutcastDesc = "";

                    // The metadata is compared by reference with TrackMetadata.empty(), and a
                    // status of 0 is reported as offline.
                    if (tm != null && tm != TrackMetadata.empty()) {
                        String cr = System.getProperty("line.separator");
                        trackInfoTitle = tm.getSongTitle().length() > 0 ? trackItem.title + cr + cr + tm.getSongTitle() : trackItem.title;

                        int statusResId = (tm.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;

                        String statusStr = getString(statusResId);
                        String listenersStr = getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners);

                        String peakListenersStr = getString(R.string.metadata_peak_listeners, tm.peakListeners);
                        String maxListenersStr = getString(R.string.metadata_max_listeners, tm.maxListeners);
                        String bitRateStr = getString(R.string.metadata_bitrate, tm.bitrate);

                        shoutcastDesc = statusStr
                                + cr
                                + listenersStr
                                + cr
                                + peakListenersStr
                                + cr
                                + maxListenersStr
                                + cr
                                + bitRateStr;
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = shoutcastDesc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Records the waiting request, then asks for storage permission when it is missing, with an
     * explanation first if the system suggests one. The request code is the menu group (1 to 3),
     * which onRequestPermissionsResult maps back. When permission is already granted, group 1 goes
     * to ringtone, 2 to notification and 3 to alarm (type 4).
     */
    private void handleStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType when the
                                // button is pressed, which is the same menu group stored above.
                                ActivityCompat.requestPermissions(Radio266604.this,
                                        new String[] {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        message,
                        dialogListener,
                        cancelListener
                        );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the waiting request and asks the user to open the system write-settings screen for
     * this package; its result comes back to onActivityResult as request 50.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog runs the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        Context context = this;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, dialogListener);
        builder.setNegativeButton(android.R.string.cancel, dialogListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog;
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the menu groups used by handleStoragePermission; a grant runs
     * setAsRingtone with the waiting index, and a denial does nothing. The waiting request is
     * cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refills the track-info dialog before each show. Each section of heading, divider and text is
     * shown only when its field is non-empty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    final int titleTextViewId = R.id.title_text;

                    TextView textView = (TextView) trackInfoView.findViewById(titleTextViewId);

                    if (textView != null) {
                        String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    int artistHeadingViewId = R.id.artist_heading;
                    int artistLineViewId = R.id.artist_line;
                    int artistTextViewId = R.id.artist_text;

                    View artistHeadingView = trackInfoView.findViewById(artistHeadingViewId);
                    View artistLineView = trackInfoView.findViewById(artistLineViewId);
                    textView = (TextView) trackInfoView.findViewById(artistTextViewId);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    int albumHeadingViewId = R.id.album_heading;
                    int albumLineViewId = R.id.album_line;
                    int albumTextViewId = R.id.album_text;

                    View albumHeadingView = trackInfoView.findViewById(albumHeadingViewId);
                    View albumLineView = trackInfoView.findViewById(albumLineViewId);
                    textView = (TextView) trackInfoView.findViewById(albumTextViewId);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    int yearHeadingViewId = R.id.year_heading;
                    int yearLineViewId = R.id.year_line;
                    int yearTextViewId = R.id.year_text;

                    View yearHeadingView = trackInfoView.findViewById(yearHeadingViewId);
                    View yearLineView = trackInfoView.findViewById(yearLineViewId);
                    textView = (TextView) trackInfoView.findViewById(yearTextViewId);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    int shoutcastHeadingViewId = R.id.shoutcast_heading;
                    int shoutcastLineViewId = R.id.shoutcast_line;
                    int shoutcastTextViewId = R.id.shoutcast_text;

                    View shoutcastHeadingView = trackInfoView.findViewById(shoutcastHeadingViewId);
                    View shoutcastLineView = trackInfoView.findViewById(shoutcastLineViewId);
                    textView = (TextView) trackInfoView.findViewById(shoutcastTextViewId);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    int descriptionHeadingViewId = R.id.description_heading;
                    int descriptionLineViewId = R.id.description_line;
                    int descriptionTextViewId = R.id.description_text;

                    int scrollViewId = R.id.scrollview;

                    View descriptionHeadingView = trackInfoView.findViewById(descriptionHeadingViewId);
                    View descriptionLineView = trackInfoView.findViewById(descriptionLineViewId);
                    textView = (TextView) trackInfoView.findViewById(descriptionTextViewId);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(scrollViewId);
                            if (scrollView != null) {
                                // Posting delays the scroll until the description is laid out;
                                // before layout the scroll view has no height to scroll through.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for pendingTrack. A live stream is queried for Shoutcast details
            // unless the same stream failed last time, in which case the dialog opens at once with
            // empty metadata. A packaged asset is read through a file descriptor; any other item
            // is read as a stream.
            case DIALOG_BUSY:
                if (pendingTrack != null) {
                    AudioItem item = pendingTrack;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            if (isNewBadHtml(item.uri)) {

                                pendingTrack = item;

                                // Same formatting as showTrackInfo, plus remembering a stream that
                                // returned no metadata.
                                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackMetadata trackMetadata) {
                                        final AudioItem trackItem = item;
                                        final TrackMetadata tm = trackMetadata;

                                        trackInfoTask = null;
                                        pendingTrack = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                public void run() {
                                                    removeDialog(DIALOG_BUSY);

                                                    String shoutcastDesc = "";

                                                    if (tm != null && tm != TrackMetadata.empty()) {
                                                        String cr = System.getProperty("line.separator");
                                                        trackInfoTitle = tm.getSongTitle().length() > 0 ? trackItem.title + cr + cr + tm.getSongTitle() : trackItem.title;

                                                        int statusResId = (tm.status != 0) ? R.string.metadata_status_online
                                                                : R.string.metadata_status_offline;

                                                        String statusStr = getString(statusResId);
                                                        String listenersStr = getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners);

                                                        String peakListenersStr = getString(R.string.metadata_peak_listeners, tm.peakListeners);
                                                        String maxListenersStr = getString(R.string.metadata_max_listeners, tm.maxListeners);
                                                        String bitRateStr = getString(R.string.metadata_bitrate, tm.bitrate);

                                                        shoutcastDesc = statusStr
                                                                + cr
                                                                + listenersStr
                                                                + cr
                                                                + peakListenersStr
                                                                + cr
                                                                + maxListenersStr
                                                                + cr
                                                                + bitRateStr;
                                                    }
                                                    else {
                                                        trackInfoTitle = trackItem.title;
                                                    }

                                                    trackInfoShoutcast = shoutcastDesc;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = trackItem.description;

                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;

                                                    showDialog(DIALOG_TRACK_INFO);

                                                    // Remembering the failed URI lets the next request
                                                    // for the same stream skip the network lookup.
                                                    if (tm == null || tm == TrackMetadata.empty()) {
                                                        lastBadHtml = trackItem.uri;
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };

                                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                                trackInfoTask = shoutcastTask;
                                shoutcastTask.execute(new String[] { item.uri });
                            }
                            else {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        }
                        else {
                            pendingTrack = item;

                            TrackInfoTask.Listener

                            listener = new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    showTrackInfo(item, trackMetadata);
                                }
                            };

                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder audio and URI a.mp3 open audio/a.mp3.
                            if (item.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(listener);
                                trackInfoTask = assetTask;

                                try {
                                    String url = item.uri;
                                    String audioFolder = (playlist != null) ? playlist.folder : null;

                                    if (audioFolder != null && !"".equals(audioFolder)) {
                                        url = audioFolder + "/" + url;
                                    }

                                    AssetFileDescriptor afd = getAssets().openFd(url);
                                    assetTask.execute(new AssetFileDescriptor[] { afd });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrack = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @SuppressWarnings("unused")
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_BUSY);
                                            }
                                        });
                                    }
                                }
                            }
                            else {
                                StreamInfoTask streamTask = new StreamInfoTask(listener);
                                trackInfoTask = streamTask;
                                streamTask.execute(new String[] { item.uri });
                            }
                        }
                    }
                }
                else {
                    // With nothing to look up, for example when the dialog is shown again after
                    // its lookup ended, the busy dialog removes itself right after it is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @SuppressWarnings("unused")
                            @Override
                            public void run() {
                                removeDialog(DIALOG_BUSY);
                            }
                        });
                    }
                }
                break;
        }
    }
}
