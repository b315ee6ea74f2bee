/*
 * Drives one radio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, next and previous requests to AudioService by intent, while reading
 * that service's state through a bound reference. Radio81506_PlaylistManager loads, expands and
 * saves the playlist in the background and answers by local broadcast to PlaylistManagerReceiver,
 * which swaps in the new playlist, matches it to what the service plays and redraws the list.
 * AudioServiceReceiver turns player broadcasts into button, title and time updates. Binding and
 * receiver registration happen in onStart and are undone in onStop, so code that needs the service
 * must allow audioService to be null. A per-row context menu offers track info through a
 * two-dialog flow, sharing, caching and setting a track as a ringtone, notification or alarm sound
 * once storage and system-settings permissions are granted.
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
 * The activity is its own click listener for the control buttons and also the adapter's row click
 * and context menu listener, which is why refreshPlaylistView passes this to the PlaylistAdapter
 * constructor three times.
 */
public class Radio81506 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme name.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set by onToolbarSwatchReady unless the swatch value is -1, and painted as the background of
     * the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Handed over by PlayerConnection once the bind completes; null before that and after
     * onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by CacheServiceConnection. While it is null, the cache actions in the context menu start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Registers and unregisters all three receivers; it is set in onCreate, before onStart first
     * uses it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running pass stops with the screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; its scroll view also supplies the offset saved in onSaveInstanceState.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved with the instance state, reapplied
     * after the description is set, and reset to 0 by showTrackInfo for each new lookup.
     */
    int infoScrollY;
    /**
     * Values shown by the track info dialog. showTrackInfo fills the title, shoutcast text and
     * description and blanks album, artist and year; onPrepareDialog hides each section whose
     * value is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is requested or running. It is set before the progress dialog is
     * shown, cleared when showTrackInfo runs or the lookup is cancelled, and saved across
     * recreation so a lookup in flight can be started again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose lookup came back without metadata; isTrackChanged uses it
     * to skip a repeat network lookup for that same stream.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads or
     * expands.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from the notification. The first point where both the
     * playlist and the service are present plays track 0, if the service is stopped or paused on
     * another playlist, and clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress; null until the options
     * menu is created, and null again when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh item once it is found. It is also carried across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; its OK button and cancel clear it, and
     * onPrepareDialog and onSaveInstanceState check it before touching the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the screen shows. It can be replaced by the service's own instance when the two are
     * the same playlist, or by the manager's current playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    private CacheRequest infoTask;
    /**
     * Stays null until a Stopped broadcast looks it up, and onStop clears it again; the ticker and
     * position updates fall back to the time text alone while it is null.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not chosen yet; onCreate fills it from StationNames, and both share actions use
     * that station's name when no track text is available.
     */
    int stationIndex = -1;
    /**
     * Request code and row of a sound request waiting on a permission answer, with -1 meaning
     * none. Both are reset after the answer arrives, when the rationale dialog is refused or
     * cancelled, and when settings permission is still missing.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so that a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int toolbarTintColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Marks a bind request sent but not yet answered. Together with serviceBound it keeps onStart
     * from binding twice and tells onStop to unbind.
     */
    private boolean serviceStarting = false;
    /**
     * These flags decide which sound and share entries the row context menu offers and whether a
     * selected entry acts; as set here, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each Blinker tick: the tick applies the visibility this holds and then inverts
     * it, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; track
     * info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none.
     * It takes precedence over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * One connection object per service, kept so the same instance that was bound can be passed to
     * unbindService.
     */
    private ServiceConnection playerConnection = new PlayerConnection();
    private ServiceConnection cacheConnection = new CacheServiceConnection();

    // Toggles the time text on and off
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setTimeText has looked up time_current at least once.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // Inverted after being applied, so consecutive ticks alternate the time text
                // between shown and hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position every second while playing
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is treated as no position and shown as 0:00; the seek bar
                    // still receives the -1 itself.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reschedules itself one second later only while the service is playing, so a
                    // pause or stop ends the loop after one last update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio81506.this.progressTicker, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same update is done on the time text alone, and the next
                // tick is posted through timeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(Radio81506.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Create a short message.
     *
     * @param message The message.
     */
    private void showToast(final String message) {

        // Check message
        if ((message == null) || (message.length() == 0)) {
            // Null or empty messages show nothing.
            return;
        }

        // Show toast
        if (this.toast == null) {
            // Created once with empty text and reused afterwards, so rapid messages overwrite each
            // other.
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    // ------------------------------------------------------------
    // UI
    // ------------------------------------------------------------

    private void applyThemeColor(int textColor) {
        int toolbarThemeId;
        // -1 asks for the primary color of the toolbar theme; if that theme attribute resolves to
        // 0, the stored textColor keeps whatever value it already had.
        if (textColor == -1) {
            toolbarThemeId = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // The tint starts as the text color and is replaced by the toolbar theme's accent only
        // when a toolbar theme is found, with the text color also passed to getAccentColor.
        this.toolbarTintColor = this.textColor;
        toolbarThemeId = ThemeUtils.resolveAttribute(this, com.gardario.Music70s.radio.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }

        // Icons are recolored with SRC_IN, which keeps each icon's shape and fills it with
        // textColor; buttons missing from the layout are skipped.
        ImageView playButton = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(com.gardario.Music70s.radio.R.id.track_title);
        if (track != null) {
            track.setTextColor(this.textColor);
        }
        track = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
        if (track != null) {
            track.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView) findViewById(com.gardario.Music70s.radio.R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title is kept for the saved
     * state even when track_title is absent from the layout.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Looks up time_current lazily and caches it; calls do nothing if the layout has no such view.
     */
    private void setTimeText(final String time) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(com.gardario.Music70s.radio.R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(time);
        }
    }

    /**
     * Builds the share text for an item. Title "Song" with album "A", artist "B" and year "1975"
     * gives "Song (A, B, 1975)". With only a year it gives "Song (1975)". Without a title the URL
     * alone is used. A null item, or one with neither title nor URL, gives an empty string.
     * Any other result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a title with none of them stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // Remote items get their URI appended after a space, so "Song (1975)" becomes
                // "Song (1975)" followed by the URI.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return (nowPlayingText.length() == 0) ? "" : getString(com.gardario.Music70s.radio.R.string.listening_to, nowPlayingText);
    }

    /**
     * Acts only while the service plays this screen's playlist, so playback started from another
     * playlist never changes these controls.
     */
    private void updatePlaybackUi() {
        if ((this.audioService == null) || !isPlayingPlaylist()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            // The title is pulled from the service only when no title view is cached; playTrack
            // and onStop clear trackTitleView to force this refresh.
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            String time;
            final int position = this.audioService.getPosition();
            if (position != -1) {
                time = TimeFormatter.format(position);
            } else {
                time = "0:00";
            }
            setTimeText(time);
            // Starts the one-second ticker when playback is already running; after that the ticker
            // keeps itself going.
            if (this.audioService.isPlaying()) {
                if (this.timeView != null) {
                    this.timeView.postDelayed(this.progressTicker, 1000L);
                }
            }
        } else {
            setTimeText("0:00");
        }
        // Button state is refreshed on both branches, including when the service has no track
        // loaded.
        updatePlayButtons(this.audioService.isPlaying());
    }

    /**
     * True only when both sides exist and the service's playlist isSameAs this one; most UI
     * updates and the previous and next routing depend on it.
     */
    private boolean isPlayingPlaylist() {
        return ((this.audioService != null) &&
                (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Maps sound type codes 1, 2 and 4 to their display names for toasts; any other code throws
     * IllegalArgumentException. The same codes travel to SetRingtoneService as RINGTONE_TYPE.
     */
    private String getSoundTypeName(final int type) {
        int textId;
        switch (type) {
            case 1:
                textId = com.gardario.Music70s.radio.R.string.ringtone;
                break;

            case 2:
                textId = com.gardario.Music70s.radio.R.string.notification_sound;
                break;

            case 4:
                textId = com.gardario.Music70s.radio.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Checks each precondition in turn and hands the chosen item to SetRingtoneService; every
     * failed check ends in a long toast instead.
     */
    private void setAsSound(final int trackIndex, final int type) {

        // Make sure we can access external storage
        final String state = Environment.getExternalStorageState();
        // Only the fully mounted state continues, so a read-only mount also stops here.
        final boolean isAvailable = (Environment.MEDIA_MOUNTED.equals(state));
        if (!isAvailable) {
            Toast.makeText(this, getString(com.gardario.Music70s.radio.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {

            // Can't set a streaming item as a sound
            final AudioItem audioItem = (this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.gardario.Music70s.radio.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Tablets can't save ringtones
                    final boolean hasPhoneService = hasPhoneService();
                    // Only ringtones, type 1, need telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (hasPhoneService || (type != 1)) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.gardario.Music70s.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)));
    }

    /**
     * Pause replaces play only when the service is playing this screen's playlist, so play stays
     * visible while another playlist plays. The buttons are looked up lazily.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                // Hide play button
                this.playButton.setVisibility(View.GONE);
            } else {
                // Show play button
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                // Show pause button
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause button
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL different from lastBadHtml. A null URL gives false, which sends a
     * live stream straight to showTrackInfo with empty metadata.
     */
    private boolean isTrackChanged(final String url) {
        return ((url != null) && !url.equals(this.lastBadHtml));

    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file at the service's path for that name exists.
     */
    private boolean isCachedFileAvailable(final String filename) {
        return (this.cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(this.cacheService.getFilePath(filename)).exists();
    }

    /**
     * Completion point of every info lookup, including from task callbacks. It clears the pending
     * fields at once, then does all dialog work in a runnable posted to the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {

        // Reset
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it creates a new one.
                    removeDialog(Dialogs.DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS);

                    // Initialise
                    final String details;
                    String shoutcast = "";
                    final String newline = System.getProperty("line.separator");

                    // Gather details - check for shoutcast metadata
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        details = metadata.getSongTitle();
                        // A non-empty song title goes below the item title after one blank line,
                        // giving the station title, two line separators, then the song title.
                        if (details.length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + details;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status reads online for any non-zero status value; listener counts,
                        // peak, maximum and bitrate then follow, one per line.
                        shoutcast = getString((metadata.status != 0) ? com.gardario.Music70s.radio.R.string.metadata_status_online : com.gardario.Music70s.radio.R.string.metadata_status_offline)
                                + newline +
                                getString(com.gardario.Music70s.radio.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline +
                                getString(com.gardario.Music70s.radio.R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline +
                                getString(com.gardario.Music70s.radio.R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline +
                                getString(com.gardario.Music70s.radio.R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked on every call, so those sections stay
                    // hidden in the info dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Show track info dialog
                    infoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the dialog during
                    // this same call.
                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_AUDIO_TRACK_INFO_DIALOG);

                    // A live stream that returned no metadata records its URL, so asking again for
                    // that stream skips the network lookup.
                    if (audioItem.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    // Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
    void clearTrackInfo() {
    }

    void refreshTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * One listener receives both buttons and tells them apart by whichButton; dismissing with back
     * or outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Stores the request before asking so onRequestPermissionsResult and onActivityResult can find
     * the row later. Request codes 1, 2 and 3 map to sound types 1, 2 and 4; for example an alarm
     * request, code 3, ends in setAsSound(index, 4).
     */
    private void requestSoundPermission(final int permissionRequestCode, final int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        // Check permission
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // WRITE_EXTERNAL_STORAGE is checked because setAsSound needs external storage. A rationale
        // dialog is shown only when the system reports that the user refused before; otherwise the
        // request goes out directly.
        if (ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Check if we should display rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show rationale to adjust permissions
                final String message = getString(com.gardario.Music70s.radio.R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks with pendingRequestCode so the answer arrives under the
                                // same code the context menu chose.
                                ActivityCompat.requestPermissions(
                                        Radio81506.this,
                                        new String[]{permission},
                                        pendingRequestCode);
                                break;

                            default:
                                // Reset
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Reset
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // Request permission immediately
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{permission},
                        permissionRequestCode);
            }
        } else {
            // Already granted: the sound is set at once and the pending state cleared, since no
            // permission answer will follow. A code other than 1, 2 or 3 sets nothing.
            int type;
            switch (permissionRequestCode) {
                case 1:
                    type = 1;
                    setAsSound(trackIndex, type);
                    break;

                case 2:
                    type = 2;
                    setAsSound(trackIndex, type);
                    break;

                case 3:
                    type = 4;
                    setAsSound(trackIndex, type);
                    break;
            }

            // Reset
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * WRITE_SETTINGS cannot be granted through the permission dialog, so the positive button opens
     * the system screen for this package under request code 50; onActivityResult then continues
     * with requestSoundPermission using the stored values.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        // Request rationale
        final String message = getString(com.gardario.Music70s.radio.R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Reset
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings activity
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Reset
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Reset
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Below Android M there is no runtime check, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(Radio81506.this));
    }

    // ------------------------------------------------------------
    // Playlist
    // ------------------------------------------------------------

    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the accepted
        // age: 86400000 ms, one day, in normal use and 0 when track info is shown or being
        // restored. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio81506.PlaylistManager.action.LOAD", null, this, Radio81506_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81506_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a playlist with the resource playlist's name and modes but no added tracks, publishes
     * it as the manager's current playlist, and asks the manager to fill it from the four resource
     * arrays and save it. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both hide the progress.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();

        final Intent intent = new Intent("com.gardario.Music70s.radio.Radio81506.PlaylistManager.action.EXPAND", null, context, Radio81506_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio81506/radio_playlist_53";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Published before startService, so the manager's current playlist is set when the EXPAND
        // request is sent.
        Radio81506_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", com.gardario.Music70s.radio.R.array.Radio81506_track_files);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", com.gardario.Music70s.radio.R.array.Radio81506_track_titles);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.gardario.Music70s.radio.R.array.Radio81506_track_descriptions);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.gardario.Music70s.radio.R.array.Radio81506_track_types);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81506_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Display indeterminate progress
        showRefreshAction();
    }

    /**
     * Publishes this screen's playlist as the manager's current one and asks for it to be written
     * to the same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.gardario.Music70s.radio.Radio81506.PlaylistManager.action.SAVE", null, this, Radio81506_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81506_playlist.json");
        Radio81506_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Matches the given playlist to the one the service is playing and hands it to the service
    private void syncServicePlaylist(final Playlist playlist) {
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Reset the match expander
                Playlist.prepare();

                // When the service's playlist already matches, the index search is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different playlist in the service is left alone: the method returns before
                    // setPlaylist, so nothing is handed over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Get the current track
                    int index = servicePlaylist.getCurrentIndex();

                    // Use the service track if we don't have one
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Reached when the service has no current index or the item at it is not
                        // the item it reports as current; the current item is then searched for in
                        // the new playlist, first by item and then by URI, with -1 meaning not
                        // found.
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {

                            // Try to find by item
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                // Try to find by URL
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Use the matching index
                    if (playlist.isValidIndex(index)) {
                        // An index of -1, or any out-of-range one, leaves the new playlist's
                        // current index unchanged.
                        playlist.setCurrentIndex(index);
                    }
                }

                // Update playback state
                playlist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, so the new one is handed over in that
            // case too; player type 3 is the value this screen sends in every request.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return; // Too soon or too late
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.gardario.Music70s.radio.R.layout.audio_list_row_radio81506));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if ((this.playlist != null) && (this.audioService != null)) {
            // An explicit autoplay track wins over the fresh-start flag. Playback starts only when
            // the service is stopped, or paused on a different playlist; paused on this playlist,
            // nothing is played.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                // Cleared even when nothing was played, so the launch extra is used at most once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise the pending autoplay
            // waits for a later refresh or for PlayerConnection.
            this.autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. If the service is not bound yet, the same intent is used to bind and the UI
     * updates once the connection arrives.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so nothing is played unless the adapter has an
        // item at that index.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackUi fetch the new
            // now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                // The OR-assignment sets the flag, and onStart checks it so a second bind is not
                // requested while this one is pending.
                this.serviceStarting |= true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Scrolls to the row stored by savePlaybackState in this activity's own preferences,
     * defaulting to row 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes to this activity's private preferences; nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        preferencesEditor.putString("playerState", this.playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Updates the service and the local playlist, then stores the mode's name under REPEAT_MODE in
     * the player preferences. The toast appears only for a non-empty message, which the menu
     * choices leave out and the repeat indicator supplies.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Writes the mode to both the local playlist and the service's playlist object, which may be
     * different instances, and stores its name under PLAYLIST_MODE, the key getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshAction() {
        boolean startProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }
        this.startProgressWhenReady = startProgress;
    }

    /**
     * Also cancels any deferred request, so a menu created afterwards does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Precedence is the stored preference, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    // ------------------------------------------------------------
    // Preferences
    // ------------------------------------------------------------

    private SharedPreferences getPlayerPreferences() {
        // A fixed file name, separate from the getPreferences file this activity uses for scroll
        // row and playback state.
        final String theName = "com.gardario.Music70s.radio.AudioActivity";
        return getSharedPreferences(theName, MODE_PRIVATE);
    }

    // ------------------------------------------------------------
    // AndromoActivity Overrides
    // ------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.gardario.Music70s.radio.R.string.Radio81506_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls ViewStub and the recycler view that onCreate
        // looks up.
        setContentView(com.gardario.Music70s.radio.R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.gardario.Music70s.radio.R.array.activity_000_classes);
    }

    /**
     * Receives the toolbar swatch colors. A toolbarColor of -1 leaves the controls background as
     * it is, and spanColor goes to applyThemeColor, where -1 again means the toolbar theme's
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int spanColor) {

        // Save toolbar color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Theme the text
        applyThemeColor(spanColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the content ad into contentAdLayout after the base class has handled the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));
    }

    // ------------------------------------------------------------
    // Event handlers
    // ------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved state, decides on autoplay and starts
        // or builds the playlist; binding to the service is left to onStart.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Customize theme
        setToolbarTitle(com.gardario.Music70s.radio.R.string.Radio81506_activity_title);

        // Find and customize controls
        ViewStub viewStub = (ViewStub) findViewById(com.gardario.Music70s.radio.R.id.music_controls);
        if (viewStub != null) {
            // The stub is pointed at radio_controls and inflated once; setInflatedId(-1),
            // View.NO_ID, leaves the inflated root with the id from its own layout.
            viewStub.setLayoutResource(com.gardario.Music70s.radio.R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Click listeners are attached once here; the lazy lookups elsewhere reuse these cached
        // buttons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(com.gardario.Music70s.radio.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Recycler view
        this.recyclerView = (RecyclerView) findViewById(com.gardario.Music70s.radio.R.id.recycler);
        // Tells RecyclerView that adapter changes don't alter its own size, so it can skip some
        // layout passes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Falls back to the default station only while the index is still unset.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean playPending = false;
        boolean expandPending = false;
        // On recreation the info dialog state, title and menu flags come back. A saved pendingItem
        // means a lookup was running, which forces the playlist load below to use a max age of 0.
        if (savedInstanceState != null) {
            // Restore values
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we're getting the track info, do so after the service has started
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                expandPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text and restore later
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If called from the notification launch, autoplay the requested track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is ignored on recreation, so a rotation does not start the
            // track again.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If this is a fresh start, play the current track
        playPending = (((savedInstanceState == null) && !fromNotification));
        // A fresh launch that did not come from the notification plays track 0 once possible; a
        // notification launch keeps whatever the service is doing.
        this.autoPlayPending = playPending;

        // While the manager reports loading, no new request is sent here; on a fresh start only
        // the refresh flags are set, and progress is shown if it is expanding.
        if (!Radio81506_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, com.gardario.Music70s.radio.R.array.Radio81506_track_types, com.gardario.Music70s.radio.R.array.Radio81506_track_files);
            // Expandable playlists are loaded through the manager, first from the saved file: a
            // normal fresh start accepts a file up to 86400000 ms, 24 hours, old, while a restored
            // info dialog or lookup passes 0.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean useCache = (!Radio81506.this.showingTrackInfo && !expandPending);
                long maxAgeMillis = 86400000L;
                if (!useCache) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio81506/radio_playlist_53";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        com.gardario.Music70s.radio.R.array.Radio81506_track_files,
                        com.gardario.Music70s.radio.R.array.Radio81506_track_titles,
                        com.gardario.Music70s.radio.R.array.Radio81506_track_descriptions,
                        com.gardario.Music70s.radio.R.array.Radio81506_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.gardario.Music70s.radio.R.array.Radio81506_track_types, com.gardario.Music70s.radio.R.array.Radio81506_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio81506_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Prepare volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.gardario.Music70s.radio.R.id.contentAdLayout));

        // Get display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation at creation time is kept in displayRotation.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // If we're getting the track info, do so after the service has started
        if (this.pendingItem != null) {
            // Only a lookup still in flight is saved; onCreate then reloads the playlist with a
            // zero max age.
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is saved only while the info dialog is open and inflated;
        // otherwise no offset is written and onCreate restores 0.
        if (this.showingTrackInfo && (this.infoView != null)) {
            View scrollView = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // The activity is about to become visible
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting |= true;
            // The START action and player type 3 ride on the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to player broadcasts
        if (this.audioReceiver == null) {
            // Each receiver is created only when null, and onStop unregisters and nulls it, so
            // registrations stay paired with onStop.
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Set ringtone broadcast receiver
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Set playlist manager broadcast receiver
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Get fresh state on resuming
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        // The activity has become visible (it is now "resumed")
        super.onResume();
    }

    /**
     * Codes match requestSoundPermission: 1 ringtone, 2 notification, 3 alarm, which is sound type
     * 4. An empty result array or a denial sets nothing but still clears the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    type = 1;
                    setAsSound(this.pendingTrackIndex, type);
                }
                break;
            }
            case 2:

                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    type = 2;
                    setAsSound(this.pendingTrackIndex, type);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    type = 4;
                    setAsSound(this.pendingTrackIndex, type);
                }
                break;

            default:
                // Other codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch

        // Reset
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write settings screen. resultCode is not read; permission is
     * rechecked with canWriteSettings, and if granted with a request stored, the storage
     * permission step runs next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Check again
                if (canWriteSettings()) {
                    // Request permissions again now
                    if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                        requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    // Reset
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;

            default:
                // Do nothing
                break;
        }

        // Call the base class handler
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called during a configuration change before the activity is destroyed.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels background work,
     * unbinds, drops receivers and the ticker, and clears cached views so the next onStart begins
     * fresh.
     */
    @Override
    public void onStop() {
        // The activity is no longer visible (it is now "stopped")
        super.onStop();

        // Check playlist
        if (this.playlistExpandable && !Radio81506_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop background tasks
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from the service
        if (this.serviceBound || this.serviceStarting) {
            // Unbinds even while a bind is still pending, since the connection was registered when
            // bindService was called.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        // Stop listening to broadcasts
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Both possible hosts of the ticker are cleared, because it posts through the seek bar
        // when one exists and the time view otherwise.
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressTicker);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressTicker);
        }

        // Release controls
        this.trackTitleView = null;
        // The seek bar is looked up again only by a later Stopped broadcast; the title view was
        // cleared so updatePlaybackUi refetches the now-playing text after a restart.
        this.seekBar = null;

        // Hide indeterminate progress
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        // Another activity is taking focus (this activity is about to be
        // "paused")
        super.onPause();
        // Scroll row and playback state are stored on every pause.
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Only for expandable playlists: EXPANDED status starts a fresh expand with progress, SAVED
     * reloads the saved file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist if needed
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio81506_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist and show indeterminate progress
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancel tasks
        if (this.pendingTask != null) {
            // A lookup still running is cancelled so it does not go on after the activity ends.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        // Remove references
        this.pendingItem = null;

        // Release service
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Fills the info dialog each time it is shown and, for the progress dialog, starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialogs.DIALOG_AUDIO_TRACK_INFO_DIALOG: {
                // Nothing is filled when the info flag is off or the view has not been inflated.
                if (this.showingTrackInfo && (this.infoView != null)) {

                    // Show title
                    TextView textView = (TextView) this.infoView.findViewById(com.gardario.Music70s.radio.R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        // A null or empty title falls back to track_has_no_title.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(com.gardario.Music70s.radio.R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Show artist
                    View view = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.artist_heading);
                    View line = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.artist_line);
                    textView = (TextView) this.infoView.findViewById(com.gardario.Music70s.radio.R.id.artist_text);
                    // Each section's heading, divider line and text share one visibility: all
                    // shown when the value is non-empty, all GONE otherwise. Album, year,
                    // shoutcast and description follow the same pattern.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show album
                    view = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.album_heading);
                    line = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.album_line);
                    textView = (TextView) this.infoView.findViewById(com.gardario.Music70s.radio.R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show year
                    view = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.year_heading);
                    line = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.year_line);
                    textView = (TextView) this.infoView.findViewById(com.gardario.Music70s.radio.R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show shoutcast metadata
                    view = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_heading);
                    line = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_line);
                    textView = (TextView) this.infoView.findViewById(com.gardario.Music70s.radio.R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Show description
                    view = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.description_heading);
                    line = this.infoView.findViewById(com.gardario.Music70s.radio.R.id.description_line);
                    textView = (TextView) this.infoView.findViewById(com.gardario.Music70s.radio.R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll
                            final ScrollView scrollView = (ScrollView) this.infoView.findViewById(com.gardario.Music70s.radio.R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out.
                                // Only this branch reapplies infoScrollY, so without a description
                                // the saved offset is not restored.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Showing the progress dialog is what starts the lookup, so pendingItem must be set
            // before showDialog. Live streams go through ShoutcastInfoTask unless isTrackChanged is
            // false for the URL. Assets are opened from the playlist folder and read locally.
            // Anything else is fetched by URL. Every path ends in showTrackInfo, which removes
            // this dialog.
            case Dialogs.DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS: {
                // If we have the in progress dialog up, start the task
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isTrackChanged(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final TrackMetadata metadata) {
                                    // Show track info
                                    showTrackInfo(audioItem, metadata);
                                }
                            });
                            this.pendingTask = streamTask;
                            // The task receives the stream URI; its result reaches showTrackInfo
                            // together with the item captured by the listener.
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata metadata) {
                                // Show track info
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.pendingTask = assetTask;
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "music" and uri "a.mp3" open "music/a.mp3". openFd throws for
                            // a missing asset and for one stored compressed, and the catch turns
                            // either into an info dialog with no metadata.
                            try {
                                String path = audioItem.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // Make sure we can open an asset
                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Dialogs.DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS);

                                            // Show info
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Download latest
                            StreamInfoTask trackTask = new StreamInfoTask(listener);
                            this.pendingTask = trackTask;
                            trackTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item the flow still completes, showing the info of an empty
                    // item.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Dialogs.DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS);

                                // Show info
                                showTrackInfo(AudioItem.empty(), null);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates the two managed dialogs; their contents are set in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case Dialogs.DIALOG_AUDIO_TRACK_INFO_DIALOG:
                // Inflated without a parent because the AlertDialog provides the container; the
                // view is kept for onPrepareDialog and onSaveInstanceState.
                this.infoView = LayoutInflater.from(this).inflate(com.gardario.Music70s.radio.R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(com.gardario.Music70s.radio.R.string.track_info_dialog_title).
                        setView(this.infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // OK and cancel both clear the flag, so onPrepareDialog and
                                // onSaveInstanceState treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case Dialogs.DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.gardario.Music70s.radio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // The dialog is removed here only when a task exists; with no task its
                        // removal is left to showTrackInfo.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(Dialogs.DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS);
                        }
                    }
                });
                break;

            default:
                // Call the base class handler
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar or removed. Refresh is kept only when
        // needRefreshAction is set, and a deferred progress request is replayed once the item has
        // been found.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(com.gardario.Music70s.radio.R.menu.radio_list_options_menu, menu);

        // Handle share option
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(com.gardario.Music70s.radio.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.gardario.Music70s.radio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.gardario.Music70s.radio.R.id.share);
        }

        // Handle refresh playlist
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.gardario.Music70s.radio.R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.gardario.Music70s.radio.R.id.refresh);
        }

        // Call the super class handler
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handle member selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the selected item ID
        final int itemId = item.getItemId();
        // A false isHandled lets the base class try the item too.
        boolean isHandled = false;
        String message = null;

        // Switch on the selected menu option
        switch (itemId) {
            case com.gardario.Music70s.radio.R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                isHandled = true;
                break;

            // Only shows the no_current_track toast.
            case com.gardario.Music70s.radio.R.id.goto_current_track:
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case com.gardario.Music70s.radio.R.id.refresh:
                // Save playback state in case anything happens
                savePlaybackState();

                // Refresh the playlist and show indeterminate progress
                expandPlaylist();

                // Send action
                getEventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;

            // Share text comes from the service's now-playing text and remote URI when it has a
            // track, otherwise from the local playlist's current item, and finally from the
            // station name.
            case com.gardario.Music70s.radio.R.id.share:

                // Get current playlist info
                String text = "";

                // Get now playing text
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    // Get the current title
                    message = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if ((message != null) && (message.length() > 0) && !message.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
                        text = getString(com.gardario.Music70s.radio.R.string.listening_to, message);
                    }

                    // Try to add the track URL
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }

                // If no information yet, use the station name
                if (text.length() == 0) {
                    String stationName = StationNames.getName(this, this.stationIndex);
                    text = getString(com.gardario.Music70s.radio.R.string.listening_to, stationName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                isHandled = true;
                break;

            // Shuffle choices leave isHandled false, so the base class also sees the item.
            case com.gardario.Music70s.radio.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.gardario.Music70s.radio.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.gardario.Music70s.radio.R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case com.gardario.Music70s.radio.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case com.gardario.Music70s.radio.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            default:
                break;
        } // end switch

        // Return result
        return (isHandled || super.onOptionsItemSelected(item));
    }

    // ------------------------------------------------------------
    // UI manager
    // ------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (null == view) {
            return;
        }
        int viewId = view.getId();
        // Play hands this screen's playlist to the service and plays from its current index, or
        // from 0 when there is no playlist.
        if (viewId == com.gardario.Music70s.radio.R.id.play) {
            if (this.audioService != null) {

                // Start playing
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                // Send action
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == com.gardario.Music70s.radio.R.id.pause) {
            if (this.audioService != null) {

                // Pause playing
                final Intent startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == com.gardario.Music70s.radio.R.id.stop) {
            if (this.audioService != null) {

                // Stop playing
                final Intent startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == com.gardario.Music70s.radio.R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // move the local playlist's position and redraw the list without starting playback.
            if (isPlayingPlaylist()) {
                // Previous
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.gardario.Music70s.radio.R.id.next) {
            if (isPlayingPlaylist()) {
                // Next
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.gardario.Music70s.radio.R.id.indicator_shuffle) {
            // Toggle shuffle flag
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The toggle is judged by getShuffleMode, so a stored preference decides which way
                // the first tap goes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.gardario.Music70s.radio.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == com.gardario.Music70s.radio.R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode repeatMode = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.gardario.Music70s.radio.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.gardario.Music70s.radio.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.gardario.Music70s.radio.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Start playback
        playTrack(position);

        // Send action
        getEventName(); // For analytics
        getActivityTitleForAnalytics(); // For analytics
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries use the row position as item id and an action code as group id, which
        // onContextItemSelected reads back. Invalid positions get no entries at all.
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info, group 6, is offered only for a non-null item.
                menu.add(6, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.gardario.Music70s.radio.R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the check in setAsSound.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index; -1 means the entry did not come from the row menu, so
        // it is passed on.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; the cache and playback groups 11
        // to 19 are handled here as well.
        switch (item.getGroupId()) {
            case 4: {
                // Share
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // Get the station name
                            if (text.length() == 0) {
                                String stationName = StationNames.getName(this, this.stationIndex);
                                text = getString(com.gardario.Music70s.radio.R.string.listening_to, stationName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }

            case 1: {
                // Ringtone
                if (this.ringtoneEnabled) {
                    // Without write settings permission the settings screen comes first, and
                    // onActivityResult then continues with the storage step.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        // Ask for write settings permission
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }

            case 3: {
                // Alarm sound
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        // Request code 3 becomes sound type 4 inside requestSoundPermission.
                        requestSoundPermission(3, index);
                    } else {
                        // Ask for write settings permission
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }

            case 2: {
                // Notification sound
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        // Ask for write settings permission
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }

            case 6: {
                // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(Dialogs.DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS);
                    }
                }
                return true;
            }

            case 11: {
                // Cache locally, then play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Only downloadable items that are not live streams can be cached.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A play intent for AudioService carries the track index, playlist id,
                        // manager prefix, optional title and a PendingIntent that loads the saved
                        // playlist; it is wrapped in a PendingIntent handed to the cache service
                        // with the download request.
                        int notificationId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81506_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio81506_PlaylistManager.loadIntent(this, "Radio81506_playlist.json");
                        autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each getService call gets its own code from RequestCodes.next.
                        // filterEquals ignores extras, so two tracks' play intents would otherwise
                        // match and, with flags 0, the second call would return the first
                        // PendingIntent with its old TRACK_INDEX.
                        PendingIntent notificationIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
                        if (notificationIntent != null) {
                            // Use the cache service directly if available
                            if (this.cacheService != null) {
                                // A bound cache service is called directly; otherwise an intent
                                // starts the service with AUTOPLAY set and the same PendingIntent.
                                this.cacheService.download(audioItem.uri, false, true, notificationIntent);
                            } else {
                                // Cache then play
                                Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", notificationIntent);
                                startService(intent);
                            }

                            // Send action
                            getEventName(); // For analytics
                            getActivityTitleForAnalytics(); // For analytics
                        } else {
                            Toast.makeText(this, com.gardario.Music70s.radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            case 12: {
                // Cache locally
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without autoplay, by intent when the service is not
                        // bound.
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            }

            case 13: {
                // Stop downloading
                if ((this.playlist != null) && (this.cacheService != null)) {
                    // Cancelling needs the bound service; without it nothing happens.
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                // Play from the context menu
                playTrack(index);

                // Send action
                getEventName(); // For analytics
                getActivityTitleForAnalytics(); // For analytics
                return true;
            }

            case 16: {
                // Pause if we're playing this track
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    // Only acts on the row the service is currently playing from this playlist;
                    // the same rule applies to stop below.
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                // Stop if we're playing this track
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 18: {
                // Reset the track
                if ((this.audioService != null) && (this.playlist != null)) {
                    // Resets a track's saved progress to 0. The playing row is stopped first;
                    // other rows need a bound cache service. The list is redrawn when anything
                    // changed.
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    // Update the UI
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: {
                // Delete cached data
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes cached data, by intent when the service is not bound.
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                return true;
            }
        }

        // Call the superclass handler
        return super.onContextItemSelected(item);
    }

    // ------------------------------------------------------------
    // Nested types
    // ------------------------------------------------------------

    private static class Dialogs {
        /**
         * Managed dialog ids passed to showDialog and removeDialog: 2 is the info dialog and 3 the
         * progress dialog that starts the lookup.
         */
        public static final int DIALOG_AUDIO_TRACK_INFO_DIALOG = 2;
        public static final int DIALOG_AUDIO_TRACK_INFO_IN_PROGRESS = 3;
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this screen's
     * playlist; other broadcasts are dropped after reading the action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Get the playback state
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button, starts the
                    // blinker and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTask != null) {
                            if (timeView != null) {
                                blinkTask.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped looks up the seek bar if needed, resets to 0:00, shows play and
                    // blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        // Check if we're using a seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.gardario.Music70s.radio.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            if (timeView != null) {
                                blinkTask.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing goes through updatePlaybackUi, which restarts the ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTask != null) {
                            if (timeView != null) {
                                blinkTask.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and stops the blinker.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title already shows no_track, keeping a stopped screen's title empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(com.gardario.Music70s.radio.R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(com.gardario.Music70s.radio.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Show error
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the local one with repeat
     * OFF and the stored shuffle mode, a missing file triggers an expand, and an expand error
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service if it has none or the same one
                boolean isMatchingPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Repeat resets to OFF on every load, whatever REPEAT_MODE holds.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio81506_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the playlist to the service
                    syncServicePlaylist(playlist);

                    // Show playlist
                    refreshPlaylistView();

                    // Always save the playlist if loaded
                    savePlaylist();

                    // isMatchingPlaying was computed before playlist was replaced, so it compares
                    // the service against the previous local playlist.
                    if (isMatchingPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update playback status
                    updatePlaybackUi();
                    // A paused session stops the blinker so the time text holds still.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Download latest
                expandPlaylist();
            } else if ("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service if it has none or the same one
                boolean isMatchingPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio81506_PlaylistManager.getCurrentPlaylist();
                // Unlike a load, an expand result is not saved here; expandPlaylist already asked
                // the manager to save after expanding.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the playlist to the service
                    syncServicePlaylist(playlist);

                    // Show playlist
                    refreshPlaylistView();

                    if (isMatchingPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide indeterminate progress
                hideRefreshAction();
            } else if ("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.gardario.Music70s.radio.Radio81506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Update the UI
                String value = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide indeterminate progress
                            hideRefreshAction();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each registered cache entry with the file
     * on disk, the network and playback, returning whether any entry changed. It reads the
     * activity's fields directly, so activity must be set before execute; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Context, Integer, Boolean> {
        Radio81506 activity;

        @Override
        protected Boolean doInBackground(Context... none) {
            Playlist playlist = activity.playlist;
            boolean hasUpdate = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // connected is the Wi-Fi state; a flagged entry stays flagged only with Wi-Fi and
                // an existing file.
                boolean connected = NetworkState.isWifi();
                boolean hasService = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The playing item is taken from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared instead.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    hasUpdate = false;
                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            // The item's URI is the cache key. A flagged entry is unflagged when
                            // Wi-Fi or the file is missing; an unflagged DOWNLOADED entry is
                            // flagged when both are present and reset to NONE otherwise.
                            String filename = audioItem.uri;

                            // Track if the track is currently playing
                            boolean isItemPlaying = audioItem.isSameAs(playingItem);

                            // Handle getting and setting flagged status
                            if (activity.cacheService.isRegistered(filename)) {
                                // Get saved information
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                // Verify flagged status
                                if (cacheItem.flagged) {
                                    if (!(connected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Set flag status to false
                                        activity.cacheService.setFlagged(filename, false);
                                        hasUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Set flag status
                                        activity.cacheService.setFlagged(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are queued again when downloads are allowed;
                                // PLAYING or STREAMING entries that are not the current item
                                // become STOPPED. The state tested is the one read before the flag
                                // updates above.
                                if (hasService && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    // Prefetch
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistPlaying || !isItemPlaying)) {
                                    // Reset since this is no longer playing
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    hasUpdate = true;
                                }
                            }

                            // Refresh to update playing status
                            if (isPlaylistPlaying && isItemPlaying) {
                                // The current item's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; it is written even
                                // when the entry is not registered.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    hasUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    hasUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Refresh cache information
                    int size = activity.playlist.size();
                    // Without the service only the flag rules run; continue skips entries needing
                    // no change, so only changed entries set hasUpdate.
                    hasUpdate = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            // Handle getting and setting flagged status
                            if (activity.cacheService.isRegistered(filename)) {
                                // Get saved information
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                // Verify flagged status
                                if (cacheItem.flagged) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Set flag status to false
                                    activity.cacheService.setFlagged(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Set flag status
                                        activity.cacheService.setFlagged(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return hasUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(final Boolean hasUpdate) {
            // Refresh status
            if (!isCancelled() && hasUpdate && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ------------------------------------------------------------
    // Nested types - connection
    // ------------------------------------------------------------

    // Handles the media service connection
    private class PlayerConnection implements ServiceConnection {
        /**
         * Takes the service from the binder, refreshes the controls, then reconciles playlists
         * before any autoplay.
         */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder backgroundBinder = (ServiceBinder) binder;
            audioService = (AudioService) backgroundBinder.serviceRef.get();
            serviceBound = true;

            // Initialize UI
            updatePlaybackUi();
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {

                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }

            // Check if we need to autoplay a playlist
            if ((playlist != null) && (audioService != null)) {
                // Update playlist reference with service playlist if it matches
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs the local one replaces it, so both
                // share one instance; an empty or missing one receives the local playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update list view
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay follows the same rules as refreshPlaylistView, and both flags are
                // cleared so a later refresh does not repeat it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    }

    // Handles the cache service connection
    private class CacheServiceConnection implements ServiceConnection {
        /**
         * Stores the cache service, points it at audio_cache.dat and queues a merge with
         * Radio81506_cache.dat.
         */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder backgroundBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) backgroundBinder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Radio81506_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Disconnection clears infoTask along with the bound flag; cacheService itself is
            // kept.
            infoTask = null;
        }
    }
}
