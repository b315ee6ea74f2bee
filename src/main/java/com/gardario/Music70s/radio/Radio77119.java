/*
 * Runs one radio station screen: a list of station tracks, transport buttons, a time label and a
 * title label, all driven by a bound AudioService that does the playing. The playlist is either
 * built at once from four resource arrays or loaded and expanded by the Radio77119_PlaylistManager
 * service, whose results arrive as local broadcasts to PlaylistManagerReceiver. onStart binds to
 * the audio service and registers the receivers, and onStop undoes both. When the service
 * connects, onServiceConnected reconciles the activity's playlist with the service's, after which
 * AudioServiceReceiver keeps the controls in step with playback. Context menu entries start
 * ringtone, notification or alarm setting, sharing, downloads and the track info dialogs 2 and 3.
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
 * Acts as the click listener for the control buttons and as both listeners of the PlaylistAdapter;
 * updatePlaylistAdapter passes this instance for all three roles when it creates the adapter.
 */
public class Radio77119 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean staticEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Toolbar background colour from onToolbarSwatchReady, painted onto the music controls layout;
     * a swatch of -1 leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Last text given to setStatusText, kept so it survives recreation under "StatusText" and so
     * the receivers can tell whether the title currently shows R.string.no_track.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared only in onDestroy, so it stays non-null after
     * onStop unbinds; most paths check it for null but not audioServiceBound.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager; onStart registers it when null
     * and onStop unregisters and nulls it. The next two receivers follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled from the binder in cacheServiceConnection; while null, the download, queue and delete
     * menu actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop so a background pass does not outlive the
     * visible activity.
     */
    private Radio77119.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. showTrackInfo resets it to 0
     * for a new track, onSaveInstanceState captures it, onCreate restores it, and onPrepareDialog
     * applies it.
     */
    int trackInfoScrollY;
    // Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
    void clearTrackInfo() {}
    void refreshTrackInfoViews() {}
    void prepareTrackInfoDialog() {}
    /**
     * The six trackInfo strings are written by setTrackInfo, saved and restored through the
     * bundle, and each one decides in onPrepareDialog whether its section of dialog 2 shows; an
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up. Set by the track info menu entry,
     * saved as a parcelable, and on restore it marks that track info is in progress, which changes
     * the playlist load age in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Current background fetch; cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url that shouldFetchStreamInfo refuses to fetch; volatile makes a write from another thread
     * visible to the UI thread without locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager to expand them; then the list is
     * loaded from or saved to Radio77119_playlist.json in onCreate, onRestart and onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set on a fresh launch that did not come from a notification, and consumed once by whichever
     * of onServiceConnected or updatePlaylistAdapter first finds both a playlist and a service.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs with
     * needRefreshAction true, and the spinner helpers skip it while null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can replay it; kept across recreation in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing; the OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both describe the same list, so that current index and state are shared.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index into StationNames used when sharing has no track text; -1 until onCreate fills in the
     * default.
     */
    int stationNameId = -1;
    /**
     * Request type 1 means ringtone, 2 notification sound and 3 alarm sound; -1 means no request
     * is in flight. It and pendingItemIndex carry a sound request across the asynchronous
     * permission steps and are reset to -1 when a flow ends.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences; the play intents in this class pass the fixed
     * player type 3 instead of this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one rather
     * than queueing another toast.
     */
    private Toast toast = null;
    /**
     * Initial tint kept unless applyControlsColor finds a toolbar theme or receives an explicit
     * colour.
     */
    private int controlsColor = -536870913;
    private int controlsAltColor = -536870913;
    /**
     * audioServiceBound turns true on connection; audioServiceBinding turns true as soon as
     * bindService is called, and onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so the Runnables posted to it, such as the
     * dialog work in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh launch, or -1; it
     * takes precedence over autoPlayFirstTrack.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service out of the ServiceBinder's serviceRef, refreshes the controls, then
        // reconciles playlists. If the service holds a non-empty list that isSameAs ours, the
        // activity adopts the service's instance and gives it to the adapter; if the service holds
        // nothing, it receives ours. Either way player type 3 is set and service autoplay turned
        // off before the pending autoplay request is handled.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio77119.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio77119.this.audioServiceBound = true;
            // Runs before the playlist swap, so it still uses the activity's old list; the
            // receivers refresh the controls again on later state changes.
            Radio77119.this.updateProgress();
            // Resumes the blinking time label when the service is paused on this activity's list,
            // which restarts the blink that onStop turned off.
            if (Radio77119.this.audioService != null && Radio77119.this.isServicePlaylistCurrent()
                    && Radio77119.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio77119.this.startTimeBlink();
            }
            if (Radio77119.this.playlist != null && Radio77119.this.audioService != null) {
                Playlist servicePlaylist = Radio77119.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio77119.this.playlist.isSameAs(servicePlaylist)) {
                        Radio77119.this.playlist = servicePlaylist;
                        Radio77119.this.audioService.playerType = 3;
                        Radio77119.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio77119.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio77119.this.audioService.setPlaylist(Radio77119.this.playlist);
                    Radio77119.this.audioService.playerType = 3;
                    Radio77119.this.audioService.setAutoPlay(false);
                }
                // Computed after the possible swap, so it compares the list the service now holds
                // with the list the activity now holds.
                boolean sameAsService = Radio77119.this.playlist.isSameAs(Radio77119.this.audioService.getPlaylist());
                // The start condition parses as isStopped() or (isPaused() and not sameAsService):
                // a playing service is never interrupted, and a paused service is restarted only
                // if it is paused on another list. Both flags are cleared afterwards so a
                // reconnect after onStop does not play again.
                if (Radio77119.this.autoPlayTrack >= 0) {
                    if (Radio77119.this.audioService.isStopped() || Radio77119.this.audioService.isPaused() && !sameAsService) {
                        Radio77119.this.playTrack(Radio77119.this.autoPlayTrack);
                    }
                    Radio77119.this.autoPlayTrack = -1;
                    Radio77119.this.autoPlayFirstTrack = false;
                    return;
                }
                // Same test as above but for the first track; with the service stopped, index 0 is
                // played.
                if (Radio77119.this.autoPlayFirstTrack) {
                    if (Radio77119.this.audioService.isStopped() || Radio77119.this.audioService.isPaused() && !sameAsService) {
                        Radio77119.this.playTrack(0);
                    }
                    Radio77119.this.autoPlayFirstTrack = false;
                }
            }
        }

        // Only the bound flag is reset here; the service reference itself is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77119.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio77119.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio77119.this.cacheServiceBound = true;
            Radio77119.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio77119.this.audioCacheService.queueMerge("Radio77119_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheRequest is dropped because it belongs to the lost connection.
            Radio77119.this.cacheServiceBound = false;
            Radio77119.this.cacheRequest = null;
        }
    };
    // Toggles the elapsed time label on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Called by the Blinker on each tick while playback is paused; a null label skips the tick
        // without flipping timeVisible.
        @Override
        public final void run() {
            if (Radio77119.this.timeCurrentText != null) {
                TextView view;
                int visibility;
                // Flips on each tick. INVISIBLE rather than GONE, so the label keeps its
                // space and the controls row does not shift while blinking.
                if (Radio77119.this.timeVisible) {
                    view = Radio77119.this.timeCurrentText;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio77119.this.timeCurrentText;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio77119.this.timeVisible = !Radio77119.this.timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service position and reposts itself every
     * 1000 ms only while the service reports playing, so it stops on its own after pause or stop.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio77119.this.audioService != null) {
                // When the seek bar is absent, for example after onStop clears it, only the time
                // label is updated and the next run is posted on the label instead.
                if (Radio77119.this.seekBar != null) {
                    int position = Radio77119.this.audioService.getPosition();
                    if (position != -1) {
                        Radio77119.this.seekBar.setProgress(position);
                        Radio77119.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77119.this.seekBar.setProgress(position);
                        Radio77119.this.setTimeText("0:00");
                    }
                    if (Radio77119.this.audioService.isPlaying()) {
                        // onStop removes the callback from both the seek bar and the time label,
                        // so either host for the repost is cleaned up.
                        Radio77119.this.seekBar.postDelayed(Radio77119.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio77119.this.audioService.getPosition();
                if (position != -1) {
                    Radio77119.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio77119.this.setTimeText("0:00");
                }
                if (Radio77119.this.audioService.isPlaying()) {
                    Radio77119.this.timeCurrentText.postDelayed(Radio77119.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for one track. Details in parentheses appear only for
     * non-empty fields, comma-separated in the order artist, album, year. Title "Song", artist "A"
     * and year "1977" give "Song (A, 1977)"; album "B" alone gives "Song (B)"; no title but a url
     * gives just the url. When item.isRemote() is true, the url follows the title after one space.
     * The result goes through R.string.listening_to; a null item, or one with neither title nor
     * url, gives an empty string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the share line ends with the item's uri after one space, so
                // the receiving app gets both the description and where to listen.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text returns an empty string instead of a bare template, which lets callers
        // substitute the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Final permission step before setting a sound: records the request, then either shows a
     * rationale dialog, asks the system for WRITE_EXTERNAL_STORAGE with the request type as
     * request code, or, when already granted, maps type 1, 2 or 3 to the RingtoneManager type and
     * calls setSound. onActivityResult re-enters here after the write-settings screen.
     */
    private void setSoundWithPermission(int requestType, int itemIndex) {
        // Stored before any branch because the rationale and system permission prompts answer
        // asynchronously, and onRequestPermissionsResult needs the item index back.
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user declined earlier without blocking further prompts, so an
            // explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request type doubles as the permission request code, so
                            // onRequestPermissionsResult must switch on the same values 1 to 3.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77119.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio77119.this.pendingRequestType);
                                return;
                            // Negative button and any other button both drop the pending request,
                            // so a later grant can not act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio77119.this.pendingRequestType = -1;
                                Radio77119.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77119.this.pendingRequestType = -1;
                        Radio77119.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale to show, the system prompt appears at once; its answer reaches
            // onRequestPermissionsResult with this code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after setSound so the request runs once.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks Radio77119_PlaylistManager to read Radio77119_playlist.json, passing a maximum age in
     * milliseconds; onCreate passes 86400000 (24 hours) or 0, onRestart passes 86400000. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.LOAD", null, this,
                Radio77119_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77119_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a fetch result. The fields are cleared at once so a later cancel of dialog 3 does
     * not cancel a finished task; the dialog work is posted to the handler so showDialog and
     * removeDialog run on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely instead of only hiding it,
                    // so the next showDialog(3) builds a fresh one and reruns onPrepareDialog.
                    Radio77119.this.removeDialog(3);
                    // Fields are set before showDialog(2) because onPrepareDialog reads them to
                    // fill the views, and the scroll offset is reset so a new track starts at the
                    // top.
                    Radio77119.this.setTrackInfo(item, metadata);
                    Radio77119.this.trackInfoScrollY = 0;
                    Radio77119.this.showingTrackInfo = true;
                    Radio77119.this.showDialog(2);
                    Radio77119.this.shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * Static entry to showTrackInfo, for the track-info listeners.
     */
    static void deliverTrackInfo(Radio77119 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then persists it under PLAYLIST_MODE so getPlaylistMode returns it from then
     * on, even over a playlist's own mode. A null or empty message skips the toast.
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after already sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and to the activity's playlist,
     * persists it under REPEAT_MODE and toasts when a message is given. Playlists delivered later
     * by PlaylistManagerReceiver are reset to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the track info fields for dialog 2. Metadata counts only when it is not the shared
     * TrackMetadata.empty() instance; then the title gains the song title after a blank line, for
     * example item "Station" and song "Tune" give "Station", an empty line, "Tune". The status
     * text lists online or offline (status nonzero means online), current and unique listeners,
     * peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so their sections of dialog 2 stay
        // hidden for fetched info and appear only for values restored from the bundle.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps, which fire no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this activity's playlist is playing; in every other
        // case the play button shows, so exactly one of the two takes space.
        boolean showPause = playing && isServicePlaylistCurrent();
        // Buttons are looked up lazily and cached, because onCreate may run before the controls
        // stub is inflated into the view tree.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is not connected or the name is null or empty; otherwise the
     * name is turned into a path by the service and checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean shouldFetchStreamInfo(String url) {
        // False for a null url and for the url held in lastBadHtml, which is kept across
        // recreation through the saved state.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On API 23 and above writing system settings needs a grant from a system settings screen, not
     * a runtime prompt. After an explanation dialog the OK button opens that screen for this
     * package with request code 50, and onActivityResult continues the flow; cancel or dismiss
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                            Radio77119.this.startActivityForResult(intent, 50);
                            return;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio77119.this.pendingRequestType = -1;
                        Radio77119.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio77119.this.pendingRequestType = -1;
                Radio77119.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, carrying over the current track when it is the same list.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // From here on the service's existing list decides what the new list inherits
                // before the hand-over.
                Playlist.prepare();
                // When the service's list matches the activity's playlist, the index carry-over is
                // skipped; otherwise a service list that is not the same as the new list stops the
                // method, and the service keeps its own list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if the item there is the one playing.
                    // Otherwise the playing item is searched in the new list, first by item then
                    // by uri. Example: service index 4 holds a different item than the playing
                    // one, which sits at 2 in the new list, so the new list is set to 2; an index
                    // of -1 leaves the new list's index alone.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows show the service's real state
                // after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then
     * re-labelled for each message.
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

    /**
     * A colour of -1 means take the toolbar theme's primary colour; if the theme attribute
     * resolves to nothing, the previous controlsColor stays. The play, pause and stop icons are
     * tinted with SRC_IN, which keeps each icon's shape and replaces its colour, and the title and
     * time text take the same colour.
     */
    private void applyControlsColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.controlsColor = color;
            }
        } else {
            this.controlsColor = color;
        }
        // The alt colour starts equal to the main colour and becomes the theme accent only when a
        // toolbar theme resolves.
        controlsAltColor = this.controlsColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlsAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.controlsColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlsColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlsColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index holding an
     * item, the item not a live stream, and, for ringtones only, telephony. Each failure shows its
     * own long toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type and does the work; its result comes back as a local broadcast.
     */
    private void setSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily and cached, so onStop can drop other cached views and later
     * calls still find it.
     */
    private void setTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first so the service receives a list already pointing at the
     * chosen track, then sends the play action with the index. Nothing is sent unless the adapter
     * has an item at that index and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateProgress call fetch the
            // now-playing text from the service, because it sets the title only when this field is
            // null.
            trackTitleText = null;
            // If the service is not bound yet, bindService with the same intent connects it, and
            // onServiceConnected then refreshes the controls instead of updateProgress.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgress();
        }
    }

    /**
     * Stores the text even when the title view cannot be found, so it can be saved and compared
     * later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to a display name; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException, for example 99 gives "Invalid type: 99".
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Builds "radio_event" from the lower-cased activity type.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. The shell list
     * handed over first carries the name, current shuffle mode, repeat OFF and this class name as
     * owner; the manager saves after expanding. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77119_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77119/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77119_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77119_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77119_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77119_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77119_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77119_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Gives the list to the RecyclerView, creating the adapter on the first call and swapping its
     * playlist afterwards, then restores the saved scroll position. It then handles pending
     * autoplay with the same rules as onServiceConnected, since either may be the first to have
     * both a playlist and a service.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77119));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request there is nothing more to do, and the flag
                // is left as it is.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // This file holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE always wins; Enum.valueOf throws IllegalArgumentException if the saved
     * name is not a ShuffleMode constant. Without a saved value the mode comes from the activity's
     * playlist, then the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition in this activity's own preferences, or
     * row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
     * playlist's state name and current index; onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The label is forced visible because the blinker may have stopped on an invisible tick.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentText != null) {
            timeBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both sides exist and the service holds the same list as this activity;
     * receivers and prev/next buttons use it to ignore playback that belongs to another list.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no special grant exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop dropped it, and resets the label to
     * "0:00".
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

    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
        // false, which hides the ringtone entry and blocks setting ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning storage is readable and
        // writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu does not exist
     * yet, the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Clearing the pending flag as well keeps a menu created later from showing progress that
     * already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Refreshes the controls only when the service holds this activity's list. The title is taken
     * from the service only when the cached title view is null, the time from the position (-1
     * shows "0:00"), and the progress loop starts when playing. Without a track the label shows
     * "0:00".
     */
    private void updateProgress() {
        if (audioService != null && isServicePlaylistCurrent()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentText != null) {
                    timeCurrentText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one before sending SAVE, since
     * the manager writes whatever it holds as current to Radio77119_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77119.PlaylistManager.action.SAVE", null, this,
                Radio77119_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77119_playlist.json");
        Radio77119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative index, such as RecyclerView's -1 for no position, is ignored; otherwise the track
     * is played.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and its item id as the playlist index, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Ringtone appears only on devices with telephony, and each sound or share entry only when its
     * enabled flag is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77119_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen. The decision uses canWriteSettings rather
     * than resultCode; if granted and a request is pending, the flow goes on to the storage
     * permission step, else the pending request is dropped. Every result also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the activity's list to the service and plays its
     * current index, or 0 without a playlist; pause and stop only send actions. Prev and next go
     * to the service when it plays this list, otherwise they only move the local list's cursor and
     * redraw rows without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * OFF with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the effective mode from getPlaylistMode, so a saved
                    // preference decides the direction.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
    }

    /**
     * Decodes the menu entry: item id is the playlist index, group id the action. Groups 1 to 3
     * first need write-settings access, then the storage permission, then setSound. Group 4 shares
     * the item's text or, when empty, the station name. Groups 11 to 19 download, queue, cancel,
     * play, pause, stop, reset progress or delete the cached copy. Handled groups return true even
     * when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Dialog 3 does the work: its onPrepareDialog reads this field and starts the
                    // fetch.
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationNameId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play and
                        // playlist-load PendingIntents distinct, since PendingIntents with equal
                        // intents and the same code would be matched and reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77119_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }
                        // The load intent travels inside the play intent so the audio service can
                        // reload Radio77119_playlist.json when the activity is gone.
                        Intent loadIntent = Radio77119_PlaylistManager.createLoadIntent(this, "Radio77119_playlist.json");
                        playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly with the autoplay intent;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with the autoplay flag and intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queues a download without autoplay, through the bound service when available or a
            // DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service plays this playlist and isCurrentIndex(itemId)
                // holds; stop below follows the same rule.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets saved progress for the track to 0. When the track is playing in the service
            // on this list, playback is stopped first; otherwise only the cache progress is reset,
            // which needs the cache service. Rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
            // Deletes the cached copy through the bound service, or by starting AudioCacheService
            // with a DELETE intent when not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the list
     * is set up before any adapter is attached, saved state is read before choosing how to obtain
     * the playlist, and the intent decides autoplay only on a fresh launch.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77119_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated root keep the id from R.layout.radio_controls.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub so the layout does not keep space for controls that
            // were not created.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // Fixed size tells RecyclerView that content changes do not resize the list itself, so it
        // skips relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog, title and menu state; a saved item in "GettingTrackInfo" also counts as
        // restoring track info, even if dialog 2 was not showing.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Only a fresh launch reads "AutoPlayTrack", so recreation after rotation does not
            // start playback again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayFirstTrack = bundle == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from its saved file, with a 24
        // hour maximum age, or 0 while track info is shown or restored; a plain list is built at
        // once from the four resource arrays and shown. When the manager is busy, the activity
        // waits for its broadcast and shows progress if it is expanding.
        if (!Radio77119_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio77119_track_types,
                    R.array.Radio77119_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77119/radio_playlist_21";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio77119_track_files,
                        R.array.Radio77119_track_titles,
                        R.array.Radio77119_track_descriptions,
                        R.array.Radio77119_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                updatePlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // Only on a fresh launch, because otherwise these flags come from the bundle.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio77119_track_types,
                        R.array.Radio77119_track_files);
            }
            if (Radio77119_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // STREAM_MUSIC makes the volume keys adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlsColor for the theme colour, which onToolbarSwatchReady may override
        // later.
        applyControlsColor(-1);
    }

    /**
     * Dialogs built here are created once and reused until removed; onPrepareDialog fills them
     * before every show. Dialog 2 is the track info view whose OK and cancel clear
     * showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch with interruption and removes itself so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio77119.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio77119.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Radio77119.this.trackInfoTask != null) {
                                Radio77119.this.trackInfoTask.cancel(true);
                                Radio77119.this.trackInfoTask = null;
                                Radio77119.this.gettingTrackInfoItem = null;
                                Radio77119.this.removeDialog(3);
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
     * The share item is kept and shown as an action with its icon when sharing is enabled,
     * otherwise removed. The refresh item is kept only for expandable lists, and a progress
     * request that came before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A cancelled AsyncTask does not run onPostExecute, so a late result cannot reach the
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands; the repeat entries
     * need a playlist; share prefers the service's now-playing text plus the uri of a remote item,
     * then the playlist's current item, then the station name. Shuffle entries return false, so
     * super also sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // A now-playing text equal to R.string.no_track is not shared, so the
                        // station fallback is used unless a remote uri follows.
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, stationNameId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                if (audioService != null) {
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

    @Override
    public void onPause() {
        // Saving on every pause keeps the list position current for restoreListPosition.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: the title falls back to
     * R.string.track_has_no_title, and each of artist, album, year, status and description shows
     * its heading, divider and text only when its string is non-empty. Dialog 3 starts the fetch
     * that suits the item: stream status for live streams, asset metadata for assets, stream
     * metadata for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling earlier would have no content height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio77119.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // The item comes from the menu entry or from the restored bundle after recreation.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A url equal to lastBadHtml skips the network and shows the item without
                    // stream metadata.
                    if (shouldFetchStreamInfo(item.uri)) {
                        gettingTrackInfoItem = item;
                        Radio77119ResultListener listener = new Radio77119ResultListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                Radio77119TrackInfoCallback listener = new Radio77119TrackInfoCallback(this, item);
                // Assets are opened through an AssetFileDescriptor. A non-empty playlist folder is
                // prefixed, so folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
                // folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task fields are cleared and
                        // Radio77119TrackInfoRunnable is posted for this item instead of running a
                        // fetch.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio77119TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item, such as a remote file, has its metadata read from its uri in the
                // background.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // There is no item to fetch, so Radio77119ErrorRunnable is posted.
            if (handler != null) {
                handler.post(new Radio77119ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by setSoundWithPermission. Only the code comes
     * back, so the item index is taken from pendingItemIndex. An empty result array, which the
     * system returns when the prompt is interrupted, counts as denied; in every case the pending
     * request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable lists the ad is refreshed and the list re-synced with the manager: a list the
     * manager has expanded is expanded again, and a saved one is reloaded with a 24 hour maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77119_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll position is captured live
     * only while it shows; otherwise trackInfoScrollY is not written, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action and player type 3, registers the playback,
     * ringtone and playlist manager receivers if they are not already registered, and refreshes
     * the controls. Receiver registration before updateProgress means no broadcast after this
     * point is missed.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding prevents a second bindService while the first has not connected.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateProgress();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The service
     * is unbound when bound or still binding, all three receivers are unregistered, the blinker is
     * stopped with the label left visible, both progress callbacks are removed, and cached views
     * are dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio77119_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
        if (timeCurrentText != null) {
            timeCurrentText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleText = null;
        seekBar = null;
        // Also clears the pending-progress flag, so onCreateOptionsMenu does not show stale
        // progress after a restart.
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls background alone; the foreground goes to
     * applyControlsColor, where -1 also means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyControlsColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current list
     * with repeat OFF and the saved shuffle mode, sync it with the service and show it; LOADED
     * also saves the list and restarts the paused blink. NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING stops the refresh progress. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old activity list: the service is updated only when connected and
                // either empty or already on this activity's list. Because a null service makes it
                // false, the setPlaylist below never runs without a service.
                if (Radio77119.this.audioService == null
                        || Radio77119.this.audioService.getPlaylist() != null
                        && !Radio77119.this.audioService.getPlaylist().isSameAs(Radio77119.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio77119.this.getPlaylistMode();
                // A null current playlist from the manager leaves everything as it was.
                Playlist loadedPlaylist = Radio77119_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio77119.this.playlist = loadedPlaylist;
                    Radio77119.this.playlist.repeatMode = repeatMode;
                    Radio77119.this.playlist.shuffleMode = shuffleMode;
                    Radio77119.this.syncPlaylistWithService(Radio77119.this.playlist);
                    Radio77119.this.updatePlaylistAdapter();
                    Radio77119.this.savePlaylist();
                    if (updateService) {
                        Radio77119.this.audioService.setPlaylist(Radio77119.this.playlist);
                        Radio77119.this.audioService.playerType = 3;
                    }
                    Radio77119.this.updateProgress();
                    if (Radio77119.this.audioService != null && Radio77119.this.isServicePlaylistCurrent()
                            && Radio77119.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio77119.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio77119.this.expandPlaylist();
                return;
            }
            if ("com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio77119.this.audioService == null
                        || Radio77119.this.audioService.getPlaylist() != null
                        && !Radio77119.this.audioService.getPlaylist().isSameAs(Radio77119.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio77119.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio77119_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio77119.this.playlist = expandedPlaylist;
                    Radio77119.this.playlist.repeatMode = repeatMode;
                    Radio77119.this.playlist.shuffleMode = shuffleMode;
                    Radio77119.this.syncPlaylistWithService(Radio77119.this.playlist);
                    Radio77119.this.updatePlaylistAdapter();
                    if (updateService) {
                        Radio77119.this.audioService.setPlaylist(Radio77119.this.playlist);
                        Radio77119.this.audioService.playerType = 3;
                    }
                }
                Radio77119.this.stopRefreshProgress();
                return;
            }
            if (!"com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gardario.Music70s.radio.Radio77119.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio77119.this.stopRefreshProgress();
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
     * Ignores all playback broadcasts unless the service holds this activity's list. STATE_CHANGED
     * updates buttons, blinking and progress for Preparing, Stopped, Playing and Paused and then
     * redraws the rows; POSITION_CHANGED moves the seek bar and label; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio77119.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing extra makes valueOf
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio77119.this.audioService != null) {
                            Radio77119.this.setStatusText(Radio77119.this.audioService.getNowPlayingText());
                        }
                        Radio77119.this.updatePlayPauseButtons(true);
                        Radio77119.this.stopTimeBlink();
                        if (Radio77119.this.seekBar != null) {
                            Radio77119.this.seekBar.setProgress(0);
                        }
                        Radio77119.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio77119.this.resetProgress();
                        Radio77119.this.updatePlayPauseButtons(false);
                        Radio77119.this.stopTimeBlink();
                        // A stopped player clears the title, except when it already shows
                        // R.string.no_track.
                        if (Radio77119.this.statusText != null
                                && !Radio77119.this.statusText.equals(Radio77119.this.getString(R.string.no_track))) {
                            Radio77119.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Radio77119.this.updateProgress();
                        Radio77119.this.updatePlayPauseButtons(true);
                        Radio77119.this.stopTimeBlink();
                        break;
                    case Paused:
                        Radio77119.this.updatePlayPauseButtons(false);
                        Radio77119.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio77119.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio77119.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    Radio77119.this.seekBar.setProgress(position);
                    Radio77119.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                Radio77119.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes R.string.no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track; for example a late
                // "Song" after stop gives an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio77119.this.audioService != null
                            && Radio77119.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio77119.this.statusText != null
                            && !Radio77119.this.statusText.equals(Radio77119.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio77119.this.getString(R.string.no_track);
                }
                Radio77119.this.setStatusText(nowPlaying);
                return;
            }
            if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio77119.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Radio77119 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off this list, AudioItem.empty() stands in for the current item, so no item
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isRegistered(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // item is skipped without marking a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED rules apply; changed is set
                    // for each registered item that was unflagged, flagged or reset to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isRegistered(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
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
            // The boolean is boxed to a Boolean and read back by onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only when the pass changed something and the task was not cancelled.
         */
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
