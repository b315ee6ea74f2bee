/*
 * Runs a radio screen that shows a list of stations or tracks in a RecyclerView and controls
 * playback by sending intents to AudioService, while also binding to it for direct calls. Loading,
 * expanding and saving the playlist go through Radio77100_PlaylistManager as a started service,
 * and its local broadcasts come back to PlaylistManagerReceiver. Player state arrives through
 * AudioServiceReceiver and the playerConnection callback. The fields playlist, audioService and
 * audioCacheService are the shared state most methods read, and each can be null until the
 * matching load or bind finishes. Receivers and the player binding are set up in onStart and
 * released in onStop, so broadcasts are handled only between those two calls. Context-menu actions
 * cover track info dialogs, sharing, caching, and setting a track as ringtone, notification or
 * alarm sound behind a two-stage permission flow.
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
 * The activity is its own click listener for the control buttons, and refreshPlaylistAdapter
 * passes it to PlaylistAdapter as both the row-click listener and the context-menu listener, so
 * row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio77100 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra that onCreate reads only on a fresh start. A value of zero or more names the
     * track to play once both the playlist and the bound service exist; it is then consumed by
     * refreshPlaylistAdapter or onServiceConnected, whichever sees both first.
     */
    protected static final String ARG_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys in the activity's private preferences that saveListState writes. Within this class only
     * the list index is read back, by restoreListPosition, to scroll the list to the row that was
     * at the top.
     */
    private static final String PERSIST_LIST_INDEX = "listIndex";
    private static final String PERSIST_PLAYER_STATE = "playerState";
    private static final String PERSIST_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed-dialog API. showDialog builds each dialog once through onCreateDialog
     * and fills it through onPrepareDialog every time it is shown, which is why the dialog
     * contents live in fields instead of being passed in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * index from the item id. onCreateItemContextMenu adds only groups 1 to 4 and 6; the other
     * cases are handled if a menu with those groups reaches this activity.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_TRACK_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_TRACK_CACHE_PLAY = 11;
    private static final int CONTEXT_TRACK_CACHE = 12;
    private static final int CONTEXT_TRACK_DELETE = 13;
    private static final int CONTEXT_TRACK_PLAY = 14;
    private static final int CONTEXT_TRACK_PLAY_CACHED = 15;
    private static final int CONTEXT_TRACK_PAUSE = 16;
    private static final int CONTEXT_TRACK_STOP = 17;
    private static final int CONTEXT_TRACK_COMPLETE = 18;
    private static final int CONTEXT_TRACK_REMOVE = 19;

    /**
     * The first layout is set by setContentView; the second is swapped into the music_controls
     * ViewStub in onCreate, and it supplies the play, pause, stop, title and time views that the
     * rest of the class looks up by id.
     */
    protected static final int CONTENT_VIEW_ID = com.gardario.Music70s.radio.R.layout.audio_main;
    protected static final int CONTROLS_VIEW_ID = com.gardario.Music70s.radio.R.layout.radio_controls;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The presence of
     * STATE_PENDING_AUDIO_ITEM marks a track-info fetch that was still running when the activity
     * was destroyed, and onCreate treats it like a visible track-info dialog.
     */
    private static final String STATE_PENDING_AUDIO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_SCROLL_Y_TRACK_INFO = "TrackInfoScrollY";
    private static final String STATE_TITLE_TEXT = "TrackInfoTitle";
    private static final String STATE_ALBUM_TEXT = "TrackInfoAlbum";
    private static final String STATE_ARTIST_TEXT = "TrackInfoArtist";
    private static final String STATE_YEAR_TEXT = "TrackInfoYear";
    private static final String STATE_SHOUTCAST_TEXT = "TrackInfoShoutcast";
    private static final String STATE_DESCRIPTION_TEXT = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this activity; in this class only isParentReachable uses it,
     * asking whether the parent screen is reachable for the "material" style.
     */
    private static AndromoActivity.ThemeHelper sharedBlinkSettings = new AndromoActivity.ThemeHelper();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex. The share actions
     * fall back to the name at this index when a track yields no text of its own.
     */
    int stationIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private CacheRequest trackInfoLoader;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    /**
     * Hold the sound request and the track index while a permission dialog or the system
     * write-settings screen is open, so onRequestPermissionsResult and onActivityResult can finish
     * the job. Despite its name, pendingSoundType stores a track index. The value -1 in both means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady
     * calls with the title color; the accent color is set there too.
     */
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;
    private boolean retainingInstance;
    /**
     * serviceBound becomes true in playerConnection.onServiceConnected. serviceBindPending is set
     * as soon as bindService is called, so onStart does not bind a second time before the
     * connection arrives, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private int toolbarColor;
    /**
     * Switches that decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone entry also needs isPhoneCapable() to be
     * true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * refreshMenuItem is the options-menu refresh item, null until onCreateOptionsMenu finds it.
     * refreshProgressShown records a request for progress made before the item existed, so
     * onCreateOptionsMenu can honor it later; it is also saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressShown;
    private View trackInfoView;
    /**
     * Set when the playlist can be expanded from its resource arrays. onCreateOptionsMenu keeps
     * the refresh item only while this is true and removes it otherwise.
     */
    private boolean refreshActionNeeded;
    /**
     * State of the track-info dialog. It is kept in fields because onPrepareDialog refills the
     * views from them on every show, and onSaveInstanceState carries them over when the activity
     * is recreated.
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
     * The track whose info is being fetched. onPrepareDialog reads it for
     * DIALOG_GETTING_TRACK_INFO; showTrackInfo, the progress dialog's cancel listener and
     * onDestroy clear it.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose info request gave no metadata. isNewHtml compares
     * against it, so a second request for the same stream skips the network fetch.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string by AudioServiceReceiver when deciding whether to blank the title.
     */
    private String statusText;

    /**
     * Created with the no-argument constructor, so it posts to the thread that builds the
     * activity. It is used to run dialog changes and showTrackInfo's updates there instead of
     * inside the calling callback.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track arrays can be expanded by the playlist manager. onCreate uses it to
     * choose between loading the saved file and building the list directly; onStop uses it to
     * decide on saving and onRestart to decide on reloading.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start that was not opened from a notification. When no specific track was
     * requested it makes the first track play once the service and the playlist are both present;
     * it is cleared as soon as that check has been made.
     */
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    /**
     * -1 means no track was requested. It is reset to -1 once refreshPlaylistAdapter or
     * onServiceConnected has examined it, whether or not playback actually started.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    /**
     * Builds the share line. Example: title "Song", album "A", artist "B" and year "1975" give
     * "Song (A, B, 1975)"; title "Song" with only year "1975" gives "Song (1975)". When
     * ai.isRemote() is true, a space and the uri are appended. A track without a title
     * shares its uri, or "" if that is empty, and a null item also formats "".
     */
    private String buildShareText(AudioItem ai) {
        String trackName = "";
        if (ai != null) {
            trackName = ai.title;
            if (trackName != null && trackName.length() > 0) {
                String albumTitle = ai.album;
                String artistName = ai.artist;
                String yearString = ai.year;
                boolean hasAlbumTitle = (albumTitle != null) && albumTitle.length() > 0;
                boolean hasArtistName = (artistName != null) && artistName.length() > 0;
                boolean hasYearString = (yearString != null) && yearString.length() > 0;
                // Each part that is present is joined with ", " in the fixed order album, artist,
                // year; the nested branches only decide where the separators go. Example: artist
                // "B" with no album and year "1975" gives "Song (B, 1975)".
                if (hasAlbumTitle || hasArtistName || hasYearString) {
                    trackName += " (";
                    if (hasAlbumTitle) {
                        trackName += albumTitle;
                        if (hasArtistName) {
                            trackName += ", " + artistName;
                            if (hasYearString) {
                                trackName += ", " + yearString;
                            }
                        }
                        else if (hasYearString) {
                            trackName += ", " + yearString;
                        }
                    }
                    else {
                        if (hasArtistName) {
                            trackName += artistName;
                            if (hasYearString) {
                                trackName += ", " + yearString;
                            }
                        }
                        else if (hasYearString) {
                            trackName += yearString;
                        }
                    }
                    trackName += ")";
                }
                if (ai.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += ai.uri;
                }
            }
            else {
                trackName = ai.uri;
                if (trackName == null || trackName.length() == 0) {
                    trackName = "";
                }
                else {
                    trackName =  ai.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string only when it is not empty.
        if (trackName.length() > 0) {
            trackName = getString(com.gardario.Music70s.radio.R.string.listening_to, trackName);
        }
        return trackName;
    }

    /**
     * Reuses a single Toast and only changes its text, so each new message updates the same toast
     * object. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Create a new Toast.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means no swatch: the text color then comes from the primary color of the
     * toolbar_theme attribute, and keeps its previous value if the attribute does not resolve. The
     * accent color starts equal to the text color and is replaced by the theme's accent when the
     * attribute resolves. The text color then tints the play, pause and stop icons and colors the
     * title and time texts.
     */
    private void applyToolbarTheme(int swatchColor) {
        // Apply color and theme.
        int toolbarTheme;
        if (swatchColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            themeTextColor = swatchColor;
        }
        themeAccentColor = themeTextColor;
        // Resolved again here because the first lookup happens only in the -1 branch, and the
        // accent color is needed in both cases.
        toolbarTheme = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    themeTextColor);
        }
        // Apply text color.
        ImageView icon = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(com.gardario.Music70s.radio.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeTextColor);
        }
        tv = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeTextColor);
        }
        icon = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives -1 as swatchColor when there is no swatch, in which case the controls keep their
     * background. applyToolbarTheme still runs with titleColor, which may itself be -1 and then
     * falls back to the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Apply color and theme.
        applyToolbarTheme(titleColor);
    }

    /**
     * Writes the shuffle mode to three places that must agree: the displayed playlist, the
     * service's playlist (which can be a different object), and the PLAYLIST_MODE preference that
     * getPlaylistMode reads before anything else. commit() writes synchronously. A null or empty
     * message shows no toast, which is how the options-menu items call it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String showMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode instead of
     * by writing its playlist's field. The REPEAT_MODE preference is written here, while
     * PlaylistManagerReceiver gives every loaded or expanded playlist RepeatMode.OFF regardless of
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other index goes to playTrack, which also
     * handles an index the adapter cannot resolve by doing nothing more than setting the current
     * index.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid index, so an out-of-range index leaves the menu empty.
     * Track info is offered only when the item itself exists; a null item gets the generic menu
     * title instead of the track title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(CONTEXT_TRACK_INFO, trackIndex, Menu.NONE, com.gardario.Music70s.radio.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.gardario.Music70s.radio.R.string.audio_context_menu_title);
            }
            // Only show set ringtone menu items if there is a phone service.
            if (ringtoneEnabled && isPhoneCapable()) {
                // The ringtone entry is shown only on a device with telephony, since
                // setTrackAsSound refuses ringtones otherwise.
                menu.add(CONTEXT_RINGTONE, trackIndex, Menu.NONE, com.gardario.Music70s.radio.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, trackIndex, Menu.NONE, com.gardario.Music70s.radio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM_SOUND, trackIndex, Menu.NONE, com.gardario.Music70s.radio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_TRACK_SHARE, trackIndex, Menu.NONE, com.gardario.Music70s.radio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index travels in the item id and the action in the group id, as set in
        // onCreateItemContextMenu. Track indexes are never negative, so an id of -1 belongs to some
        // other menu.
        int trackIndex = item.getItemId();
        if (trackIndex == (-1)) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
            // for pendingAudioItem, and showTrackInfo replaces the progress dialog with the
            // result.
            case CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingAudioItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // On Android 6.0 and later the app needs the write-settings grant first. Without it,
            // requestWriteSettingsAndSet stores the request and sends the user to the system
            // screen, and onActivityResult resumes the request at the storage-permission stage.
            case CONTEXT_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_WRITE_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            // Same two-stage flow as the ringtone case, using the notification request code and
            // the notification sound type.
            case CONTEXT_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_WRITE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            // Same two-stage flow as the ringtone case, using the alarm request code and the alarm
            // sound type.
            case CONTEXT_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(PERMISSION_REQUEST_WRITE_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_WRITE_ALARM, trackIndex);
                    }
                }
                break;
            }
            // Shares one line of text through ACTION_SEND. A missing playlist or item shows an
            // error toast and starts nothing.
            case CONTEXT_TRACK_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    AudioItem selectedItem = null;
                    String shareMessage = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            shareMessage = buildShareText(selectedItem);
                            // buildShareText returns "" only for an item with neither a title nor
                            // a uri; the station name is used then. Example: station index 2
                            // shares "listening to" formatted with StationNames.getName for index
                            // 2.
                            if (shareMessage.length() == 0) {
                                shareMessage =
                                getString(
                                        com.gardario.Music70s.radio.R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Live streams and items that are not downloadable are skipped. Without a bound cache
            // service the download is requested by starting AudioCacheService with the DOWNLOAD
            // action and AUTOPLAY false; once bound, the download is queued directly.
            case CONTEXT_TRACK_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (selectedItem.type.isLiveStream()) {
                            break;
                        }
                        Intent cacheIntent = null;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            // Else service is initialized and ready.
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Requires a bound cache service; unlike the remove case below there is no
            // intent-based path, so the action does nothing until the cache service is connected.
            case CONTEXT_TRACK_DELETE: {
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }
            // Deletes the cached copy of the track, either by a direct call on the bound cache
            // service or by starting the service with the DELETE action and the track's uri.
            case CONTEXT_TRACK_REMOVE: {
                if (playlist == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    Intent removeIntent = null;
                    if (audioCacheService == null) {
                        removeIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selectedItem.uri);
                        startService(removeIntent);
                    } else {
                        // Else service is initialized and ready.
                        audioCacheService.deleteCached(selectedItem.uri);
                    }
                }
                break;
            }
            // Both play variants take the same path through playTrack.
            case CONTEXT_TRACK_PLAY:
            case CONTEXT_TRACK_PLAY_CACHED: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Downloads the track and then plays it. The play intent gets a fresh request code so
            // its PendingIntent is not matched to another pending play request, and it carries the
            // playlist id, the manager's action prefix, the title when present, and a second
            // PendingIntent for the manager's load action on PLAYLIST_FILENAME.
            case CONTEXT_TRACK_CACHE_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Create a unique request code for the PendingIntent.
                        final int requestCode = RequestCodes.next();
                        // Captured in a local so the playlist id put into the intent comes from
                        // the list shown at this moment.
                        Playlist cachePlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        // Get an Intent that will play the track after it has been downloaded.
                        Intent playIntent =
                                new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        // Add the intent to restore the playlist.
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77100_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
                        }
                        // The load PendingIntent also gets its own request code from
                        // RequestCodes.next(), separate from the play intent's code.
                        Intent loadIntent = Radio77100_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // PendingIntent to cache and play the selected track.
                        PendingIntent playIntentSender = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playIntentSender != null) {
                            // A bound cache service receives the PendingIntent directly; otherwise
                            // it travels as the AUTOPLAY_INTENT extra with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playIntentSender);
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                        playIntentSender);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    com.gardario.Music70s.radio.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Acts only when the displayed list is the one the service holds and trackIndex is its
            // current track, so pausing from a different row does nothing. Autoplay is switched
            // off in the service before the pause action is sent.
            case CONTEXT_TRACK_PAUSE: {
                boolean enablePause = false;
                if (audioService != null && playlist != null) {
                    enablePause = playlist.isSameAs(audioService.getPlaylist()) &&
                                  playlist.isCurrentIndex(trackIndex);
                }
                if (enablePause) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            // Same guard as the pause case, then the service's stop action.
            case CONTEXT_TRACK_STOP: {
                boolean enableStop = false;
                if (audioService != null && playlist != null) {
                    enableStop =  playlist.isSameAs(audioService.getPlaylist()) &&
                                  playlist.isCurrentIndex(trackIndex);
                }
                if (enableStop) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            // Resets the saved playback progress of the track to 0 in the cache service. If the
            // track is the one playing on this list, playback is stopped first. The adapter is
            // redrawn only when a reset actually happened, and nothing happens without a bound
            // player service.
            case CONTEXT_TRACK_COMPLETE: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports the item as consumed, even when a guard made it do
        // nothing.
        return true;
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so it counts as held;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite =true;
        }
        return canWrite;
    }

    /**
     * Stores the request so onActivityResult can replay it, then asks the user. OK opens the
     * system write-settings screen for this package with request code
     * PERMISSION_REQUEST_WRITE_SETTINGS; cancel, back or any other button sets the pending pair
     * back to -1.
     */
    private void requestWriteSettingsAndSet(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingSoundType = trackIndex;
        showPermissionDialog(getString(com.gardario.Music70s.radio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri =
                                        Uri.parse("package:com.gardario.Music70s.radio");
                                writeSettingsIntent.setData(uri);
                                startActivityForResult(writeSettingsIntent,
                                        PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            // Falls through to default so the cancel button and any other id both
                            // clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user has canceled the operation.
                            default:
                                pendingRequestType = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives; the
     * cancel listener covers the dialog being dismissed without a button, such as by the back key.
     */
    private void showPermissionDialog(final String message,
                                            final DialogInterface.OnClickListener clickListener,
                                            final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException; the callers in this class pass only these three types.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.gardario.Music70s.radio.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.gardario.Music70s.radio.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(com.gardario.Music70s.radio.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Second stage of setting a sound: it checks WRITE_EXTERNAL_STORAGE. With the permission, the
     * sound is set at once and the pending pair cleared. Without it, the system request is made
     * directly, or after an explanatory dialog when the platform says a rationale should be shown;
     * either way the request code is the request type, which onRequestPermissionsResult switches
     * on.
     */
    private void startSetSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingSoundType = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showMessage) {
                showPermissionDialog(
                        getString(com.gardario.Music70s.radio.R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the field rather than the requestType parameter, so it uses
                            // whatever request is pending when OK is pressed.
                            ActivityCompat.requestPermissions(Radio77100.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // The user has canceled the operation.
                        default:
                            pendingRequestType = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else {
                // No rationale needed, so the system dialog is requested straight away; the
                // pending pair stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // The permission is already available, so set the sound now.
            switch (requestType) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingSoundType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code picks the sound type, and pendingSoundType supplies the track index
        // stored before the request. Codes other than the three sound requests go to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reached on every path, granted or refused, so a pending request never outlives its
        // permission answer.
        pendingRequestType = -1;
        pendingSoundType = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.gardario.Music70s.radio.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedBlinkSettings.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.gardario.Music70s.radio.R.string.Radio77100_activity_title);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: mounted external storage, a loaded playlist, a valid index, a non-null
     * item, a non-live track and, for ringtones only, telephony. The first failure shows a toast
     * and stops. The copy itself is left to SetRingtoneService, which receives the item, the
     * playlist's folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!Radio77100.isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(com.gardario.Music70s.radio.R.string.unable_to_set_no_external_storage,
                                        getSoundTypeLabel(soundType)), Toast.LENGTH_LONG
                    ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            Toast.makeText(this,
                           com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this,
                           com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                           getString(com.gardario.Music70s.radio.R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)), Toast.LENGTH_LONG
                    ).show();
            return;
        }
        // Notification and alarm sounds pass this check on any device; only the ringtone needs
        // telephony.
        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           com.gardario.Music70s.radio.R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the player state, returning Boolean true when any record changed so onPostExecute can redraw
     * the list. The activity field must be set before execute, and each loop checks isCancelled
     * per track, so the cancel in onStop ends the pass between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Radio77100 activity;

        @Override
        protected final Object doInBackground(Void... params) {
            Playlist activityPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // cacheEnabled comes from NetworkState.isWifi(). When it is false, every flagged
                // record loses its flag and every DOWNLOADED record is reset to NONE, whether or
                // not its file exists.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean spinnersAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Audio Service is initialized and ready.
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is active the current item is AudioItem.empty(), so
                    // isSameAs matches no track and only the stale-state rules below apply.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isRegistered(trackId)) {
                                CacheItem cItem = activity.audioCacheService.getItem(trackId);
                                // Flag rules: a flagged record keeps its flag only while its file
                                // is present and caching is enabled; an unflagged DOWNLOADED
                                // record becomes flagged if so, or NONE if not. Both of the
                                // DOWNLOADED outcomes count as a change.
                                if (cItem.flagged) {
                                    // A locked entry means the file should exist.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cItem.fileName))) {
                                        activity.audioCacheService.setFlagged(trackId, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cItem.fileName)) {
                                        // The file exists, so mark it locked.
                                        activity.audioCacheService.setFlagged(trackId, true);
                                    }
                                    else {
                                        // The file does not exist, so mark it not cached.
                                        activity.audioCacheService.setStatus(trackId,
                                                                   CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cItem.state;
                                // QUEUED records are queued again only when downloads are allowed
                                // and the track is downloadable and not live. PLAYING or STREAMING
                                // records on tracks that are not current on the active list become
                                // STOPPED.
                                if (spinnersAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsActive || !isCurrentItem)) {
                                    // Marked as playing or streaming, but it is not the current track.
                                    activity.audioCacheService.setStatus(trackId,
                                                               CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track's record is set from the live player state.
                            // Example: playing a stream gives STREAMING, playing a file gives
                            // PLAYING, and a paused player gives PAUSED; a stopped player leaves
                            // the record as it was.
                            if (playlistIsActive && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // The player is stopped; leave the cache state as is.
                                    continue;
                                }
                                activity.audioCacheService.setStatus(trackId, state);
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the flag and file rules run. Example: a
                    // flagged record whose file exists hits continue and is left unchanged, while
                    // a record that is neither flagged nor DOWNLOADED is skipped at once.
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            if (activity.audioCacheService.isRegistered(trackId)) {
                                CacheItem cItem = activity.audioCacheService.getItem(trackId);
                                if (cItem.flagged) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(trackId, false);
                                }
                                else {
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cItem.fileName)) {
                                        activity.audioCacheService.setFlagged(trackId, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackId,
                                                                   CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * result is the Boolean from doInBackground. The redraw is skipped when the task was
         * cancelled or nothing changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && activity.trackRecycler != null) {
                RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the full path from the cache service's folder for the name; false when no cache
     * service is bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in milliseconds.
     * The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        // Get an Intent that will create the PlaylistManager and populate the Playlist.
        Intent loadIntent =
                new Intent("com.gardario.Music70s.radio.Radio77100.PlaylistManager.action.LOAD", null, this,
                        Radio77100_PlaylistManager.class);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes. The first three are passed to the runtime-permission request and map back to
     * a sound type in onRequestPermissionsResult; 50 is the startActivityForResult code for the
     * write-settings screen.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, it only records
     * the request in refreshProgressShown, which onCreateOptionsMenu checks. Once shown, the flag
     * is cleared so a later menu rebuild does not start it again.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        }
        else {
            // The item has not yet been created.
            // Remember that the user wants to see progress.
            refreshProgressShown = true;
        }
    }

    /**
     * Also clears the deferred request, so progress asked for before the menu existed is not
     * started later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * Hands a loaded playlist to the service while keeping the service's position. If the
     * service's list neither matches the displayed one nor is the same list as the loaded one,
     * nothing is handed over. The loaded list also takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    // Same list as the one playing: the loaded copy must point at the track the
                    // service is on.
                    if (!serviceList.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The list that is playing is the list that was loaded; restore its position.
                    int playTrackIndex = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only when it still names the item
                    // playing. Example: the service list's index 4 holds a different item than the
                    // playing one, which sits at index 6 of the loaded list, so the loaded list's
                    // current index becomes 6; a match by uri is tried when the item itself is not
                    // found.
                    if (playTrackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(playTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playTrackIndex = loadedPlaylist.indexOf(currentItem);
                            if (playTrackIndex == -1) {
                                playTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            playTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(playTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(playTrackIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list yet, in which case the loaded list is
            // handed over without an index or playback state.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat OFF and the saved shuffle mode, sync it to the service and
     * rebind the adapter; LOADED also saves it and refreshes the playback UI, while EXPANDED ends
     * the refresh progress. NOT_LOADED starts an expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Send the playlist to the service if the service is playing the displayed playlist.
                boolean playlistIsCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // playlistIsCurrentPlaylist, just above, is computed before playlist is replaced,
                // so it compares the service's list with the list shown until now; a service
                // without a playlist also counts as current.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77100_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playlistIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player on this list starts the blinking time display, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from the resource arrays;
            // expandPlaylist also shows refresh progress until EXPANDED or an expansion error
            // arrives.
            if ("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch but without saving here, since the expand
                // request already asked the manager to save afterwards.
                boolean playlistIsCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77100_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
                return;
            }
            if ("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, as valueOf
                // throws IllegalArgumentException for any other text. Only ERROR_EXPANDING changes
                // the UI, by stopping the refresh progress.
                String statusText = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved top row. It is also one of the two places that consume the autoplay request, together
     * with onServiceConnected. autoPlayTrack is reset once examined, and autoPlayPending is
     * cleared whenever the playlist and the service are both present.
     */
    private void refreshPlaylistAdapter() {
        // Update the adapter.
        if (trackRecycler == null) {
            return;
        }
        if (trackRecycler.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener itemSelectionListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            PlaylistAdapter adapter = new PlaylistAdapter(this, itemSelectionListener,
                                                          contextMenuListener, playlist,
                                                          com.gardario.Music70s.radio.R.layout.audio_list_row_radio77100);
            trackRecycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive =
                        playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND playing a
                // different list). Example: a player paused on this same list gives false, and
                // nothing is started.
                if (audioService.isStopped()
                        ||
                        audioService.isPaused()
                        // Player is paused.
                        && !playlistIsActive
                        // The current playlist is not the playlist being played.
                ) {
                    // Send an intent to play the selected track in the service.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistIsActive =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        ||
                        audioService.isPaused()
                        // Player is paused.
                        && !playlistIsActive
                        // The current playlist is not the playlist being played.
                ) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Seeds the manager with a named playlist built by PlaylistExpander, without adding tracks,
     * that carries the shuffle, repeat and owner settings. The intent then asks the manager to
     * expand the four parallel resource arrays (files, titles, descriptions, types) and to save to
     * PLAYLIST_FILENAME afterwards.
     */
    private void expandPlaylist() {
        Intent loadIntent =
                new Intent("com.gardario.Music70s.radio.Radio77100.PlaylistManager.action.EXPAND", null,
                                getApplicationContext(), Radio77100_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77100/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The seeded list is set before startService, so it is in place when the service handles
        // the EXPAND intent.
        Radio77100_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                            com.gardario.Music70s.radio.R.array.Radio77100_track_files);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                            com.gardario.Music70s.radio.R.array.Radio77100_track_titles);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            com.gardario.Music70s.radio.R.array.Radio77100_track_descriptions);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            com.gardario.Music70s.radio.R.array.Radio77100_track_types);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
                            Radio77100.PLAYLIST_FILENAME);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Start the service to create the Playlist.
        startService(loadIntent);
        startRefreshProgress();
    }

    /**
     * True only when a service is bound and holds the same list as the one displayed.
     * AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastBadHtml. After a live stream's info fetch
     * returns no metadata its uri is stored there, so the next request for that stream shows empty
     * metadata without fetching again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finds the view on first use and keeps it; when the layout has no time view this does
     * nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons in AudioServiceReceiver see the latest text.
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

    /**
     * Refreshes the title, time and buttons from the service, but only while the displayed list is
     * the service's list. The title is fetched only when trackTitleView is null, which playTrack
     * and onStop arrange by clearing it. While playing, a progressUpdater tick is scheduled one
     * second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 is shown as 0:00; any other value is formatted by
                // TimeFormatter.
                final int seekPosition = audioService.getPosition();
                String timeString = (seekPosition != -1) ?
                        TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(timeString);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                String timeString = "0:00";
                setTimeText(timeString);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * state is the service's playing flag. The local named paused means the pause button should
     * show: only while playing this list. Exactly one of the two buttons is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean state) {
        // Only show the pause button if the track is playing and
        // the track is in the current playlist.
        boolean paused = state && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.play);
        }
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.pause);
        }
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts itself again every second while the service plays, updating the seek bar when it
     * exists and always the time text. onStop removes it from both views, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String seekPositionString = TimeFormatter.format(seekPosition);
                        setTimeText(seekPositionString);
                    }
                    else {
                        // With a position of -1 the seek bar receives -1 as is, while the text
                        // shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String seekPositionString = TimeFormatter.format(seekPosition);
                        setTimeText(seekPositionString);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Applies the service's broadcasts to the UI. STATE_CHANGED drives the buttons, blinker and
     * time reset; POSITION_CHANGED carries a seek position; NOW_PLAYING_TEXT_CHANGED updates the
     * title; ERROR shows its message as the title. TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, as valueOf accepts
                // no other text.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                    // Preparing already shows the pause button, resets the time to 0:00 and stops
                    // blinking, so a track started from a paused state shows a steady time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // The blinker keeps toggling the time's visibility until Preparing, Playing,
                    // Stopped or onStop stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // The seek bar is looked up again because onStop cleared the reference. A
                    // title other than no_track is blanked, so a stopped player shows an empty
                    // title instead of the last track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.gardario.Music70s.radio.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
                            String nowPlayingText = "";
                            setTrackTitle(nowPlayingText);
                        }
                        break;
                    default:
                        break;
                }
                // Update the adapter.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekPositionString = TimeFormatter.format(seekPosition);
                    setTimeText(seekPositionString);
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    String seekPositionString = TimeFormatter.format(seekPosition);
                    setTimeText(seekPositionString);
                }
            }
            else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // If the service is stopped, do not show new now playing text.
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the player is
                // Stopped and the shown title is not already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText =
                            Radio77100.this.getString(com.gardario.Music70s.radio.R.string.no_track);
                } else {
                    if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title unchanged.
                String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Keeps the cache service reference. On connect it selects audio_cache.dat as the current file
     * and queues a merge of Radio77100_cache.dat. Disconnect clears the bound flag and
     * trackInfoLoader while audioCacheService keeps its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            ServiceBinder binder = (ServiceBinder) ibinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Radio77100_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Runs when bindService completes. It refreshes the UI and restarts the blinker for a player
     * paused on this list, then reconciles playlists: a service list that is the same list
     * replaces the activity's own, and a service with no list or an empty one receives the
     * displayed list. Last it consumes the autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            ServiceBinder binder = (ServiceBinder) ibinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update player state.
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one playlist object, so
                        // index changes made by the service show in the adapter without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // If the service does not have a playlist, send it the
                    // playlist that this activity is showing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Playback starts only when the player is stopped, or paused on a different
                // playlist, as in refreshPlaylistAdapter.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared here
                // even when playback could not start.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset pending flag.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    // Reset pending flag.
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Sets the displayed list's current index, then, if the adapter has an item there and a
     * service is bound, hands the list to the service and starts the play action with the index.
     * If the binding is not live yet, it binds with the same intent and leaves the UI refresh to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackRecycler.getAdapter();
        AudioItem selectedItem = (adapter != null) ?
                adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Send an intent to play the selected track in the service.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            // Cleared so updatePlaybackUi looks the view up again and fetches fresh now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Service is already bound.
            updatePlaybackUi();
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state name and
     * current index. Called from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (trackLayoutManager != null) {
            // Save the index of the item that is at the top of the list.
            int topPositionOfList = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, for example on an empty
            // list; 0 is stored then.
            if (topPositionOfList == (-1)) {
                topPositionOfList = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PERSIST_LIST_INDEX, topPositionOfList);
                    if (playlist != null) {
                        editor.putString(PERSIST_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PERSIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls so the saved row is in view; 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PERSIST_LIST_INDEX, 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A named preference file, unlike getPreferences, which is private to this activity; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Publishes playlist as the manager's current playlist and then starts the SAVE action for
     * PLAYLIST_FILENAME, so the manager writes the list shown here.
     */
    private void savePlaylist() {
        // Get an Intent that will save the Playlist.
        Intent loadIntent =
                new Intent("com.gardario.Music70s.radio.Radio77100.PlaylistManager.action.SAVE", null, this,
                                Radio77100_PlaylistManager.class);
        loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
                            Radio77100.PLAYLIST_FILENAME);
        Radio77100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then the displayed playlist, then the service,
     * then SEQUENTIAL. A saved value that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; //Default to sequential.
            }
        }
        return shuffleMode;
    }

    /**
     * Routes the control buttons by view id. Play hands the displayed list to the service and
     * plays its current index, or index 0 without a playlist; pause and stop only send the
     * service's actions. Prev and next go to the service when this list is active, and otherwise
     * only move the displayed list's current index and redraw. Shuffle toggles, and repeat cycles
     * through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Determine which button was selected.
            if (id == com.gardario.Music70s.radio.R.id.play) {
                // Play, pause and stop do nothing until the player service is bound.
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Send an intent to start playing the track in the service.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(audioIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            else if (id == com.gardario.Music70s.radio.R.id.pause) {
                if (audioService == null) {
                    return;
                }
                // Send an intent to pause the track in the service.
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            else if (id == com.gardario.Music70s.radio.R.id.stop) {
                if (audioService == null) {
                    return;
                }
                // Send an intent to stop playing the track in the service.
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            else if (id == com.gardario.Music70s.radio.R.id.prev) {
                // Without an active list there is no service playback to move, so only the
                // highlighted track of the displayed list changes.
                if (this.isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    // Send an intent to skip to the previous track in the service.
                    startService(audioIntent);
                }
                // If the playlist is not active, just change the current track in the activity.
                else if (playlist != null){
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                                    com.gardario.Music70s.radio.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == com.gardario.Music70s.radio.R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    // Send an intent to skip to next track in the service.
                    startService(audioIntent);
                }
                else if (playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter =trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                                    com.gardario.Music70s.radio.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == com.gardario.Music70s.radio.R.id.indicator_shuffle) {
                // If shuffle is on, turn it off.
                // If shuffle is off, turn it on.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.gardario.Music70s.radio.R.id.indicator_repeat) {
                // Read from the displayed playlist, with OFF when there is none. Example: with no
                // playlist the first tap selects ONE_TRACK, the next ALL_TRACKS, and the third OFF
                // again.
                Playlist.RepeatMode repeatMode = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                   getString(com.gardario.Music70s.radio.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.gardario.Music70s.radio.R.string.Radio77100_activity_title);
        // Replaces the music_controls stub with the controls layout. With View.NO_ID the inflated
        // root keeps the id from its own layout instead of taking the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(CONTROLS_VIEW_ID);
            controlsStub.setInflatedId(View.NO_ID);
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
        trackRecycler = (RecyclerView) findViewById(com.gardario.Music70s.radio.R.id.recycler);
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);
        // Only the -1 starting value is replaced, so an index already set is kept.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        // True when track info was being shown or fetched before the restart.
        boolean restoringTrackInfo;
        // Restores the track-info and toolbar flags. A saved pendingAudioItem means a fetch was
        // running, which also counts as restoring track info for the load choice below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_AUDIO_ITEM);
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TITLE_TEXT);
            trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM_TEXT);
            trackInfoArtist = savedInstanceState.getString(STATE_ARTIST_TEXT);
            trackInfoYear = savedInstanceState.getString(STATE_YEAR_TEXT);
            trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST_TEXT);
            trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION_TEXT);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y_TRACK_INFO, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read from the intent only on a fresh start, so recreating the activity after a
            // configuration change does not play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(ARG_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Opening from a notification suppresses playing the first track automatically.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file, and any other list is built at once from the four resource arrays and
        // shown.
        if (!Radio77100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.gardario.Music70s.radio.R.array.Radio77100_track_types,
                    com.gardario.Music70s.radio.R.array.Radio77100_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Example: a cold start without track info passes 86400000 ms, that is 24 hours; a
                // recreation that was showing or fetching track info passes 0.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77100/radio_playlist_2";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        com.gardario.Music70s.radio.R.array.Radio77100_track_files,
                        com.gardario.Music70s.radio.R.array.Radio77100_track_titles,
                        com.gardario.Music70s.radio.R.array.Radio77100_track_descriptions,
                        com.gardario.Music70s.radio.R.array.Radio77100_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy, so no load is started here. On a fresh start only the
            // expandable and refresh flags are set, and progress is shown while the manager is
            // expanding.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        com.gardario.Music70s.radio.R.array.Radio77100_track_types,
                        com.gardario.Music70s.radio.R.array.Radio77100_track_files);
            }
            if (Radio77100_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme's colors until a swatch arrives in onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(CONTENT_VIEW_ID);
    }

    /**
     * Coming back after a stop, an expandable list is refreshed according to the manager's stored
     * status: EXPANDED expands again and SAVED reloads the file with the 24-hour age; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Binds to AudioService with the START action unless a binding exists or is pending, then
     * registers each of the three local receivers once. The null checks pair with onStop, which
     * unregisters the receivers and sets them back to null.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get the player type based on the current connection.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            // Get an Intent that will create the AudioService, if it does not exist.
            serviceBindPending = true;
            Intent audioIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
                // Register this activity to get broadcasts from the service.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Register this activity to get broadcasts from the service.
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Register this activity to get broadcasts from the service.
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is forced to show in the bar with its icon when shareMenuVisible, and removed
     * otherwise. The refresh item is kept only when refreshActionNeeded, and a progress request
     * made before the menu existed is honored now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.gardario.Music70s.radio.R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(com.gardario.Music70s.radio.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.gardario.Music70s.radio.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.gardario.Music70s.radio.R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(com.gardario.Music70s.radio.R.id.refresh);
            // Start the progress animation if it was requested before the menu existed.
            if (refreshProgressShown) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.gardario.Music70s.radio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items report handled only when a playlist exists. Shuffle items change the mode but
     * report unhandled, so the superclass also receives them. Refresh saves the scroll position
     * and expands the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = true;
        switch (item.getItemId()) {
            case com.gardario.Music70s.radio.R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case com.gardario.Music70s.radio.R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case com.gardario.Music70s.radio.R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case com.gardario.Music70s.radio.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case com.gardario.Music70s.radio.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case com.gardario.Music70s.radio.R.id.goto_current_track: {
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first so the rebuilt adapter can scroll back to it in
            // refreshPlaylistAdapter.
            case com.gardario.Music70s.radio.R.id.refresh: {
                // Save the list state.
                saveListState();
                // Start the process to get the latest playlist.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.gardario.Music70s.radio.R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Stop the service with an intent.
                    startService(audioIntent);
                }
                break;
            }
            case com.gardario.Music70s.radio.R.id.share: {
                String newText = "";
                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder. The item's uri is appended when isRemote() is true.
                if (audioService != null && audioService.hasTrack()) {
                    // Service is initialized and ready.
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
                        newText = getString(com.gardario.Music70s.radio.R.string.listening_to, trackName);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (newText.length() > 0) {
                            newText += " ";
                        }
                        newText += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // Without a service track, the displayed list's current item is formatted the
                    // same way as the context-menu share.
                    AudioItem ai = playlist.getCurrentItem();
                    newText = buildShareText(ai);
                }
                if (newText.length() == 0) {
                    newText =
                    getString(com.gardario.Music70s.radio.R.string.listening_to,
                                StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, newText);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
        }

        if (handled) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the list state.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the player, unregisters the receivers, stops the
     * blinker and the progress ticks, and clears view references that later code looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist.
        if (playlistExpandable && ! Radio77100_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset here, so the next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        if (progressBlinker != null) {
            progressBlinker.stop();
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
        // Set view references to null;
        // must keep trackInfoView so Dialog methods still work.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Beyond the track-info fields, it saves the flags that decide the refresh action and the load
     * path, so onCreate can rebuild the menu and choose the same path after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle saveme) {
        super.onSaveInstanceState(saveme);
        if (pendingAudioItem != null) {
            saveme.putParcelable(STATE_PENDING_AUDIO_ITEM, pendingAudioItem);
        }
        saveme.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        saveme.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while track info is showing;
        // otherwise no offset is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveme.putInt(STATE_SCROLL_Y_TRACK_INFO, trackInfoScrollY);
            }
        }
        saveme.putString(STATE_TITLE_TEXT, trackInfoTitle);
        saveme.putString(STATE_ALBUM_TEXT, trackInfoAlbum);
        saveme.putString(STATE_ARTIST_TEXT, trackInfoArtist);
        saveme.putString(STATE_YEAR_TEXT, trackInfoYear);
        saveme.putString(STATE_SHOUTCAST_TEXT, trackInfoShoutcast);
        saveme.putString(STATE_DESCRIPTION_TEXT, trackInfoDescription);
        saveme.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshProgressShown);
        saveme.putBoolean(STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
        saveme.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveme.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Returning from the write-settings screen. If the grant now exists, the stored request
     * restarts at the storage-permission stage; otherwise the pending pair is cleared. The result
     * code is not consulted, because canWriteSettings checks the grant directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Start the pending set sound operation again.
                    if (pendingRequestType != -1 && pendingSoundType != -1) {
                        startSetSoundWithPermission(pendingRequestType, pendingSoundType);
                    }
                }
                else {
                    // The user has canceled the operation.
                    pendingRequestType = -1;
                    pendingSoundType = -1;
                }
                break;
            }
            default: {
                break;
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        // Null the service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The file name every load, expand, save and cache-play intent in this class uses.
     */
    private static final String PLAYLIST_FILENAME = "Radio77100_playlist.json";


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs before each showing of a managed dialog. For DIALOG_TRACK_INFO it copies the trackInfo
     * fields into the view, hiding the heading, divider and text of each empty section. For
     * DIALOG_GETTING_TRACK_INFO it starts the metadata fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped when the OK button or a cancel has already cleared the flag.
                if (showingTrackInfo && trackInfoView != null)  {
                    // Set the trackInfoView text views.
                    TextView tv = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(com.gardario.Music70s.radio.R.string.track_has_no_title));
                    }
                    // Artist.
                    View header = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_heading);
                    View divider = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Album.
                    header = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_heading);
                    divider = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length()  > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Year.
                    header = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_heading);
                    divider = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast.
                    header = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null  && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Description.
                    header = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_heading);
                    divider = trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(com.gardario.Music70s.radio.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the views are laid out with the new text.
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
                    }
                    else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            // Live streams are queried with ShoutcastInfoTask unless isNewHtml says this uri last
            // gave no metadata; assets are opened from the playlist folder and read by
            // AssetInfoTask; any other item goes to StreamInfoTask. Each result reaches
            // showTrackInfo through the listener.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingAudioItem;
                if (item != null)  {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // Get the latest data.
                            pendingAudioItem = item;
                            TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata trackMetadata) {
                                    showTrackInfo(item, trackMetadata);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(taskListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingAudioItem = item;
                        TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackMetadata) {
                                showTrackInfo(item, trackMetadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens the uri as it is.
                                String assetName = (folder != null && !"".equals(folder)) ?
                                        folder + "/" + url :
                                        url;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still produces the info dialog,
                                // with empty metadata, through a posted call to showTrackInfo.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, and the progress dialog is
                    // removed through a posted runnable rather than from inside this callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Called once per id by the managed-dialog API. The track-info dialog inflates trackInfoView,
     * which onPrepareDialog and onSaveInstanceState read, and both of its exits clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.gardario.Music70s.radio.R.layout.audio_track_info,
                                     null);
                builder =
                        new AlertDialog.Builder(this);
                result = builder.setTitle(com.gardario.Music70s.radio.R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pdialog = new ProgressDialog(this);
                result = pdialog;
                pdialog.setMessage(getString(com.gardario.Music70s.radio.R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // When a fetch is running, cancelling stops it, forgets the item and removes the
                // dialog, so the next request builds a fresh one through onCreateDialog.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo() {
    }
    void refreshTrackInfoViews() {
    }
    void prepareTrackInfoDialog() {
    }

    /**
     * Callback for the info tasks: it clears the task and the pending item, then on the handler's
     * thread closes the progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO.
     * Artist, album and year are always set to empty strings, and the description always comes
     * from the item.
     */
    void showTrackInfo(final AudioItem ai,
                               final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String auxiliaryInfo = "";
                            if (trackMetadata == null ||
                            trackMetadata == TrackMetadata.empty()) {
                                trackInfoTitle = ai.title;
                            }
                            else {
                                String separator = System.getProperty("line.separator");
                                // Example: title "Station" and song title "Tune" give "Station",
                                // two line separators, then "Tune"; an empty song title leaves
                                // just "Station".
                                trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ?
                                                ai.title + separator + separator +
                                                                trackMetadata.getSongTitle() :
                                                ai.title;
                                // Five lines joined by the line separator: online or offline,
                                // current and unique listeners, peak listeners, maximum listeners
                                // and bitrate. A status of 0 selects the offline string.
                                auxiliaryInfo +=
                                getString(trackMetadata.status != 0 ?
                                com.gardario.Music70s.radio.R.string.metadata_status_online :
                                com.gardario.Music70s.radio.R.string.metadata_status_offline) +
                                                            separator +
                                getString(com.gardario.Music70s.radio.R.string.metadata_current_listeners,
                                            trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                                        separator +
                                getString(com.gardario.Music70s.radio.R.string.metadata_peak_listeners,
                                            trackMetadata.peakListeners) +
                                                        separator +
                                getString(com.gardario.Music70s.radio.R.string.metadata_max_listeners,
                                            trackMetadata.maxListeners) +
                                                        separator +
                                getString(com.gardario.Music70s.radio.R.string.metadata_bitrate,
                                            trackMetadata.bitrate);
                            }
                            trackInfoShoutcast = auxiliaryInfo;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = ai.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            // A live stream that gave no metadata is remembered in lastBadHtml, so
                            // the next request for it skips the fetch.
                            if (ai.type.isLiveStream() && (trackMetadata == null ||
                                    trackMetadata == TrackMetadata.empty()) && isNewHtml(ai.uri)) {
                                lastBadHtml = ai.uri;
                            }
                        }
                    });
        }
    }

    // Blinks the current time while playback is paused.
    private Blinker progressBlinker =
        new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick applies blinkVisible and then flips it, so the visibility alternates.
                // The callers that stop the blinker set the view VISIBLE themselves because it can
                // stop on an INVISIBLE tick.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
      });

}
