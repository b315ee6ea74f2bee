/*
 * Shows one radio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives an AudioService, an AudioCacheService and a playlist manager service
 * through intents, binder calls and local broadcasts. onCreate either builds the playlist from
 * resource arrays or asks the manager to load its saved file, and PlaylistManagerReceiver installs
 * the answer in mPlaylist and hands it to the service. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both, so the UI follows playback only while
 * the screen is visible. Ringtone commands run through a chain of permission dialogs, with the
 * pending command and row kept in mPermissionRequestCode and mPermissionRequestType. Track info
 * uses two managed dialogs: the pending one starts a background fetch in onPrepareDialog, and
 * showTrackInfo fills the trackInfo fields that the info dialog then displays.
 */
package com.gardario.Music70s.radio;

import android.Manifest;
import android.app.Activity;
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
 * Handles both streams and downloads
 */
public class Radio77112 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Receives the two result actions that onStart registers for the ringtone service; both
     * branches are empty, so a success or failure from setAsRingtone changes nothing in this
     * activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do on success
            } else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on failure
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the manager's current
     * playlist as mPlaylist, NOT_LOADED falls back to rebuilding from the resource arrays, and an
     * ERROR carrying ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service's playlist
                // with the old list; it is also true when the service holds no playlist at all.
                boolean wasPlaying = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService
                        .getPlaylist().isSameAs(mPlaylist));
                Playlist rssPlaylist;
                // Each load resets repeat mode to OFF, while shuffle comes from getPlaylistMode,
                // which prefers the stored preference over the current lists.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                // The manager shares its result through a static current playlist; a null result
                // leaves mPlaylist, the list and the service unchanged.
                rssPlaylist = Radio77112_PlaylistManager.getCurrentPlaylist();
                if (rssPlaylist != null)
                {
                    mPlaylist = rssPlaylist;
                    mPlaylist.repeatMode = currentRepeatMode;
                    mPlaylist.shuffleMode = currentShuffleMode;

                    // Handed to the service before refreshList rebinds the adapter, so the
                    // service's current index can be carried over to the new instance first.
                    syncServicePlaylist(mPlaylist);
                    refreshList();

                    // Writes the loaded list back through the manager, which also makes it the
                    // manager's current playlist again.
                    savePlaylist();

                    // When the service was idle or on the old copy of this list, it is pointed at
                    // the new instance here as well, because syncServicePlaylist may return
                    // without touching the service.
                    if (wasPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = PLAYER_TYPE_AUDIO;
                    }

                    // Returns at once unless the service now plays this playlist, so for another
                    // playlist the controls are left as they are.
                    updatePlaybackUi();

                    // Paused playback makes the time text flash, matching what onServiceConnected
                    // does for the same state.
                    if ((mAudioService != null) && isPlayingThisPlaylist()
                            && (mAudioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the list is rebuilt from the resource
                // arrays; expandPlaylist also shows the refresh spinner, which the EXPANDED or
                // ERROR branch hides again.
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch except savePlaylist and updatePlaybackUi; saving
                // after expansion is requested through the SAVE_AFTER_EXPANDING extra sent by
                // expandPlaylist.
                boolean wasPlaying = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService
                        .getPlaylist().isSameAs(mPlaylist));
                Playlist rssPlaylist;
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                rssPlaylist = Radio77112_PlaylistManager.getCurrentPlaylist();
                if (rssPlaylist != null)
                {
                    mPlaylist = rssPlaylist;
                    mPlaylist.repeatMode = currentRepeatMode;
                    mPlaylist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(mPlaylist);

                    refreshList();

                    if (wasPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                }
                // Runs even when the manager returned no playlist, so a finished expansion takes
                // the spinner down either way.
                hideRefreshAction();
            }
            else if ("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            }
            else if ("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it doesn't know, and only ERROR_EXPANDING
                // changes the UI.
                String errorStatusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (errorStatusString != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
                    switch (errorStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates; every broadcast is dropped unless the
     * service plays this activity's playlist, so playback started from another screen doesn't move
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            // The state extra carries a PlaybackState constant name; Enum.valueOf throws on a null
            // or unknown name.
            if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
                intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the buttons already show pause so buffering can be
                    // interrupted, the seek bar and time go back to 0:00, and a running blink is
                    // stopped with the time left visible.
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updatePlaybackUi also posts progressUpdater, which refreshes the time text
                    // every second while the service plays.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused state makes the time text flash until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;
                    // seekBar is cleared in onStop, so it is looked up again here; if the layout
                    // has no R.id.seekbar only the time text is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // On stop, a title or error message is blanked unless the title already
                        // shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Redraws every row so per-row playback markers follow the new state; recyclerView
                // is assigned in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text from the same SEEK_POSITION extra; the seek
                // bar moves only when one has been found.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no_track placeholder instead of a blank title.
                String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if ((mAudioService != null) && (mAudioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText
                        .equals(getString(R.string.no_track))) {
                    // Don't overwrite a valid title or error message while stopped
                    nowPlaying = statusText;
                }
                setTrackTitle(nowPlaying);
            } else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
                // An error replaces the title and is kept in statusText, so the stopped-state rule
                // above stops later now-playing text from overwriting it.
                String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context-menu command (CONTEXT_MENU_RINGTONE, NOTIFICATION or ALARM) waiting for a
     * permission; -1 means nothing is pending. It survives the dialogs and the system settings
     * screen so the command can resume afterwards.
     */
    private int mPermissionRequestCode = -1;

    /**
     * Playlist row index the pending command applies to, despite its name; -1 means none.
     * onRequestPermissionsResult and onActivityResult read it back.
     */
    private int mPermissionRequestType = -1;


    /**
     * Asks for permission to save files.
     */
    private void ensureStorageAndSetRingtone(final int requestCode, final int itemNumber)
    {
        // Stored before any dialog or prompt appears, because the result callbacks receive only
        // the request code and need the row index from here.
        mPermissionRequestCode = requestCode;
        mPermissionRequestType = itemNumber;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports a rationale is due after an earlier denial; the app's own
            // confirmation dialog then comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    // The stored command is used as the request code, so
                                    // onRequestPermissionsResult can map it straight back to a
                                    // ringtone type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Radio77112.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        mPermissionRequestCode);
                                        break;
                                    // Declining clears the pending command so a later, unrelated
                                    // permission result cannot apply it to a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestCode = -1;
                                        mPermissionRequestType = -1;
                                    default:
                                        mPermissionRequestCode = -1;
                                        mPermissionRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            // Back or an outside tap also abandons the pending command.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mPermissionRequestCode = -1;
                                mPermissionRequestType = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system prompt appears directly, again keyed by the
                // context-menu command constant.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // User already granted WRITE_EXTERNAL_STORAGE permissions, so do the action
            switch (requestCode)
            {
                // With storage permission already held, the command maps to a RingtoneManager
                // type; any other code does nothing.
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will follow a direct run.
            mPermissionRequestCode = -1;
            mPermissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD PLAYLIST_FILENAME, passing maxAgeMillis as an
     * extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
     * passes 0 when track info was in progress and MILLISECS_IN_DAY otherwise, and onRestart
     * passes MILLISECS_IN_DAY.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent expandIntent = new Intent("com.gardario.Music70s.radio.Radio77112.PlaylistManager.action.LOAD",
                null, this, Radio77112_PlaylistManager.class);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expandIntent);
    }

    /**
     * True while TRACK_INFO_DIALOG is meant to be showing: showTrackInfo sets it, the OK button
     * and cancel clear it, and onPrepareDialog fills the view only while it is set. It is kept
     * across recreation in instance state.
     */
    boolean showingTrackInfo;

    /**
     * Dialog title: the item's title, or for a stream with metadata the title, two line separators
     * and the current song title.
     */
    String trackInfoTitle;

    /**
     * showTrackInfo sets album, artist and year to empty strings, which hides their sections; only
     * values restored from instance state can make them non-empty.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line status, listener and bitrate text built in showTrackInfo from stream metadata;
     * empty when there is no metadata, which hides its section.
     */
    String trackInfoShoutcast;

    /**
     * Copied from the item's description; its section is the only one whose scroll position is
     * restored.
     */
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before the pending dialog is shown and read by
     * onPrepareDialog. A non-null value at save time is stored as a parcelable, so a fetch in
     * progress restarts after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Background fetch behind the pending dialog; cancelling that dialog or destroying the
     * activity cancels it and clears this field.
     */
    TrackInfoTask infoTask;

    /**
     * URI of the last live stream whose fetch came back without metadata; isNewBadHtml compares
     * against it so that stream isn't queried again. Only one URI is remembered, so another
     * failing stream replaces it.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the description, captured in onSaveInstanceState and applied after layout
     * in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    // Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
    void clearTrackInfo()
    {
    }
    void refreshTrackInfoViews()
    {
    }
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Called by the fetch tasks' listeners and by onPrepareDialog; all UI work is posted to
     * handler, which belongs to the thread that created the activity. The task and item fields are
     * cleared at once, so a save that happens before the post no longer records a fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Drops the managed progress dialog rather than just dismissing it, so it
                    // isn't restored after recreation and the next showDialog builds a fresh one.
                    removeDialog(TRACK_INFO_PENDING_DIALOG);
                    String metaInfo;

                    // Both null and the object returned by TrackMetadata.empty() mean no metadata;
                    // the second test compares references, not contents.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                        metaInfo = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // With title "Station" and song "Song" the dialog title is "Station", an
                        // empty line, then "Song"; without a song it is the item title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + eol
                                + eol + metadata.getSongTitle() : trackItem.title;

                        // A non-zero status selects the online text; the listener counts and
                        // bitrate are formatted through string resources, one per line.
                        metaInfo =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + eol
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                        + eol
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + eol
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + eol
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    trackInfoShoutcast = metaInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // Recorded only when a live stream produced no metadata, so the next info
                    // request for this URI skips the network and shows empty info straight away.
                    if (trackItem.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()) && isNewBadHtml(trackItem.uri))
                        lastBadHtml = trackItem.uri;
                }
            });
        }
    }

    /**
     * Save mode to the playlist and to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is written into the activity's list and, separately, into whatever playlist the
        // service holds, even when that list belongs to another screen.
        if (mPlaylist != null)
            mPlaylist.shuffleMode = mode;

        Playlist audioPlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        // Save shuffle mode in preferences, mostly for next execution
        SharedPreferences prefs = getAudioPreferences();
        // Stored by enum name in the named audio preferences file; getPlaylistMode reads it first,
        // so the choice outlives this activity. commit writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Save mode to the playlist, to the audio service, and to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Unlike shuffle, the service gets repeat mode through its own setter rather than through
        // its playlist object.
        if (mAudioService != null)
            mAudioService.setRepeatMode(mode);

        if (mPlaylist != null)
            mPlaylist.repeatMode = mode;

        // Save repeat mode in preferences, mostly for next execution
        SharedPreferences prefs = getAudioPreferences();
        // Stored by enum name under PREF_REPEAT_MODE in the same named file as the shuffle mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog alert =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                        .create();
        alert.show();
    }

    /**
     * Shows exactly one of play and pause when both exist. playing is forced false when the
     * service is on another list, so this screen then offers play; the buttons are looked up
     * lazily in case the fields are still null.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from the last one that failed; a null URI gives false,
     * so such a stream shows empty info without a fetch.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null &&
                !html.equals(lastBadHtml);
    }

    /**
     * Whether the cache service knows a file with this name and it exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        // Needs a bound cache service and a non-empty name; the path comes from the cache
        // service's getFilePath and only existence on disk is checked.
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the
     * service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Without a service or a playlist there is nothing to hand over. When the service holds no
        // playlist, the new one is set directly without state or index carried over.
        if (mAudioService == null || playlist == null)
            return;
        Playlist audioPlaylist = mAudioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.prepare();
            // When the service's list doesn't match, it is either this playlist in another
            // instance or a foreign list; a foreign list is left playing and the service
            // untouched.
            if (!audioPlaylist.matches(mPlaylist)) {
                if (!audioPlaylist.isSameAs(playlist))
                    return;
                // The service's own index is kept when it still points at the service's current
                // item; otherwise the current item is looked up in the new list, first by item and
                // then by URI. Example: index -1 and a current item whose URI sits at position 2
                // of the new list gives index 2.
                int trackIndex = audioPlaylist.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), mAudioService
                        .getCurrentItem())) {
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = playlist.indexOf(currentItem);
                        if (trackIndex == -1)
                            trackIndex = playlist.indexOfUri(currentItem.uri);
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index not found in the new list (-1) leaves the new list's current index as
                // it was.
                if (playlist.isValidIndex(trackIndex))
                    playlist.setCurrentIndex(trackIndex);
            }
            // Copies the service's state so rows and savePlaybackState reflect real playback
            // rather than the fresh list's default.
            playlist.playbackState = mAudioService.getState();
        }
        mAudioService.setPlaylist(playlist);
        mAudioService.playerType = PLAYER_TYPE_AUDIO;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        if (view.getId() == R.id.play) {
            if (mAudioService != null) {
                // Play always hands mPlaylist to the service first, replacing whatever it was
                // playing, and starts at this list's current index, or 0 without a list.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playerType = PLAYER_TYPE_AUDIO;
                Intent intent = new Intent(mAudioService.getPlayAction(), null,
                        this, mAudioService.getClass());
                intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist
                        .getCurrentIndex() : 0);
                intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getPauseAction(), null,
                        this, mAudioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getStopAction(), null,
                        this, mAudioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            // While this list plays, previous goes to the service; otherwise only the local cursor
            // moves and the rows redraw, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(mAudioService.getPreviousAction(), null,
                        this, mAudioService.getClass());
                startService(intent);
            } else {
                if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(mAudioService.getNextAction(), null,
                        this, mAudioService.getClass());
                startService(intent);
            } else {
                if (mPlaylist != null) {
                    // Advances the local cursor with the MANUAL reason; the rows are then redrawn
                    // to show the new current row.
                    mPlaylist
                            .next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one of
            // the two modes and shows a toast naming the result.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list or mode the
            // cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (mPlaylist != null && mPlaylist.repeatMode != null)
                    ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * The menu item's id carries the playlist row index and its group id the command, as built in
     * onCreateItemContextMenu; an id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int id = item.getGroupId();
        switch (id) {
            // Info only opens the pending dialog; the fetch itself starts in onPrepareDialog,
            // which reads trackInfoItem.
            case CONTEXT_INFO_ID:
                if (mPlaylist != null) {
                    AudioItem trackItem = mPlaylist.getItem(index);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(TRACK_INFO_PENDING_DIALOG);
                    }
                }
                break;
            // Ringtone, notification and alarm follow the same chain: write-settings permission
            // first, then storage permission, then setAsRingtone. The enable flags are checked
            // here again, not just when the menu is built.
            case CONTEXT_MENU_RINGTONE:
                // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        ensureStorageAndSetRingtone(CONTEXT_MENU_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                // Set as notification
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        ensureStorageAndSetRingtone(CONTEXT_MENU_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                }
                break;
            case CONTEXT_MENU_ALARM:
                // Set as alarm
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        ensureStorageAndSetRingtone(CONTEXT_MENU_ALARM, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    int errorId = -1;

                    if (mPlaylist != null) {
                        AudioItem trackItem = mPlaylist.getItem(index);
                        if (trackItem != null) {
                            // An item with neither title nor URI gives an empty text, which falls
                            // back to "listening to" plus the station name.
                            String message = buildShareText(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads the track and plays it when done: a PLAY intent for AudioService is
            // wrapped in a PendingIntent that the cache service fires after the download, with
            // extras for the row, playlist id, manager prefix and title.
            case CONTEXT_MENU_PLAY_DOWNLOADED:
                if (mPlaylist != null) {
                    AudioItem trackItem = mPlaylist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because PendingIntent
                        // lookup ignores extras; reusing a code with flags 0 would return an
                        // earlier intent carrying an older track index.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = mPlaylist;
                        String title = trackItem.title;

                        Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                        if (playlist != null)
                            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);

                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77112_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);

                        // A PendingIntent for the manager's load intent travels along so the
                        // service can load the saved playlist if it needs to.
                        Intent playlistIntent = Radio77112_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the URI, autoplay on and the same
                            // PendingIntent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing: a bound cache service queues the URI, and otherwise a
            // DOWNLOAD intent with autoplay off starts the cache service. Live streams and
            // non-downloadable items are ignored.
            case CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem trackItem = mPlaylist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (mAudioCacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            AudioCacheService audioCache = mAudioCacheService;
                            audioCache.queueDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback as for
                // download and delete.
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem trackItem = mPlaylist.getItem(index);
                    if (trackItem != null) {
                        AudioCacheService audioCache = mAudioCacheService;
                        audioCache.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_TRACK_2:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause only acts when the pressed row is the current track of the playlist the
                // service is playing; auto-play is turned off before the pause intent goes out.
                if (mAudioService != null && mPlaylist != null) {
                    if (mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(index)) {
                        mAudioService.playerType = PLAYER_TYPE_AUDIO;
                        mAudioService.setAutoPlay(false);
                        Intent intent = new Intent(mAudioService.getPauseAction(), null,
                                this, mAudioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                // Stop follows the same rule as pause: it acts only on the current row of the list
                // the service plays.
                if (mAudioService != null && mPlaylist != null) {
                    if (mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(index)) {
                        mAudioService.playerType = PLAYER_TYPE_AUDIO;
                        mAudioService.setAutoPlay(false);
                        Intent intent = new Intent(mAudioService.getStopAction(), null,
                                this, mAudioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_ALL:
                // For the current playing row, playback stops and the row's cache progress is
                // reset to 0; for any other row only the progress reset happens, which needs the
                // cache service. Rows are redrawn only after a change.
                if (mAudioService != null && mPlaylist != null) {
                    boolean needUpdate = false;

                    if (mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(index)) {
                        mAudioService.playerType = PLAYER_TYPE_AUDIO;
                        mAudioService.setAutoPlay(false);
                        mAudioService.stopPlayback();

                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getUri(index), 0);
                        }
                        needUpdate = true;
                    } else {
                        // Delete "cached" or streaming marking
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getUri(index), 0);
                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_DOWNLOADED:
                // Removes the cached file for the row, through the bound cache service or, when
                // unbound, a DELETE intent carrying the URI.
                if (mPlaylist != null) {
                    AudioItem trackItem = mPlaylist.getItem(index);
                    if (trackItem != null) {
                        if (mAudioCacheService == null) {
                            Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            AudioCacheService audioCache = mAudioCacheService;
                            audioCache.deleteCached(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true tells the framework the selection is consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // The info view is inflated once per managed dialog and kept in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach its children; OK and cancel both
            // clear showingTrackInfo.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout
                        .audio_track_info, null);
                AlertDialog dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                return dialog;
            case TRACK_INFO_PENDING_DIALOG:
                // Indeterminate progress shown while info is fetched; cancelling it stops the
                // task, clears trackInfoItem so it isn't saved, and removes the dialog so it isn't
                // restored.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PENDING_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every show of a managed dialog, including re-showing after recreation. The info
     * dialog is refilled from the trackInfo fields, and each of the artist, album, year, stream
     * and description sections shows its heading, divider and text only when its text is
     * non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PENDING_DIALOG) {
            // Starting the fetch here rather than in onContextItemSelected means a pending dialog
            // restored after recreation restarts its fetch from the restored trackInfoItem.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live streams get a network metadata query unless this URI was the last one to
                // come back empty; in that case empty info shows straight away.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata)
                    {
                        showTrackInfo(trackItem, metadata);
                    }
                };
                // Assets are read from the playlist's folder: folder "audio" and URI "a.mp3" open
                // "audio/a.mp3", and a null or empty folder opens "a.mp3". When opening fails,
                // empty info is shown through a handler post.
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = trackItem.uri;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(trackItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is handed to the stream info task by URI; its listener ends in
                // showTrackInfo like the others.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to fetch, the removal is posted so it runs after the current show has
            // finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_PENDING_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the system retains state across a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate picks the default station; the station name is the share text's last
     * fallback.
     */
    int stationIndex = -1;

    /**
     * True when Playlist.isExpandable reports the resource arrays need the manager; the list then
     * loads and saves through the manager in onCreate, onRestart and onStop. Kept in instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh launch that didn't come from a notification; track 0 then plays once both the
     * list and the service are ready, if the service is stopped or paused on another list. Cleared
     * after the first attempt.
     */
    private boolean autoPlayOnStart;

    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable on
     * creation and is kept in instance state.
     */
    private boolean refreshNeeded;

    /**
     * Refresh item whose action view is expanded as a spinner during expansion; null when the menu
     * hasn't been built or refresh was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu shows the
     * spinner then. Kept in instance state.
     */
    private boolean progressPending;

    /**
     * The list shown; manager loads replace it, and onServiceConnected can swap in the service's
     * own instance of the same playlist.
     */
    private Playlist mPlaylist;

    /**
     * Taken from the binder on connect; null until then and after onDestroy.
     */
    private AudioService mAudioService;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean mServiceBound;

    /**
     * Set when bindService is called and cleared only in onStop, so onStart doesn't bind twice
     * while a bind is pending.
     */
    private boolean serviceBinding;

    /**
     * Null while the cache service isn't connected; download, delete and cache-file checks then
     * fall back to intents or skip.
     */
    private AudioCacheService mAudioCacheService;

    private boolean mCacheServiceBound;

    private CacheRequest pendingDialog;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers register here in onStart and unregister in onStop, so they get only
     * in-process broadcasts while the screen is visible.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reconciliation task cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; the receivers compare
     * against it and it is saved in instance state.
     */
    private String statusText;

    private View trackInfoView;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // ------ Constants

    /**
     * Filename of the saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio77112_playlist.json";

    /**
     * Filename of this activity's audio cache.
     */
    private static final String CACHE_FILENAME = "Radio77112_cache.dat";

    /**
     * Preference keys in the getAudioPreferences file; values are enum constant names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, well within int range.
     */
    private static final int MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Written to the service's playerType and PLAYER_TYPE extras whenever this screen hands the
     * service a playlist or starts playback.
     */
    private static final int PLAYER_TYPE_AUDIO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the command constants 1 to 3 used as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; they are a separate id space from
     * the context-menu constants.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int TRACK_INFO_PENDING_DIALOG = 3;

    /**
     * Context-menu group ids; the menu item id holds the row index. The first three also serve as
     * runtime permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;

    private static final int CONTEXT_MENU_NOTIFICATION = 2;

    private static final int CONTEXT_MENU_ALARM = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_INFO_ID = 6;

    private static final int CONTEXT_MENU_PLAY_DOWNLOADED = 11;

    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY_TRACK = 14;

    private static final int CONTEXT_MENU_PLAY_TRACK_2 = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_DELETE_ALL = 18;

    private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 19;

    // ------ Widgets

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    // Themer

    private int textColor = 0xdfffffff;

    private int accentColor = 0xdfffffff;

    private int toolbarColor;

    /**
     * Flipped on each blinker tick to alternate the time text's visibility.
     */
    private boolean blinkVisible;

    /**
     * Created with the looper of the thread that constructs the activity; showTrackInfo and
     * onPrepareDialog post their UI work through it.
     */
    private final Handler handler = new Handler();

    private static boolean staticEnabled = true;

    // Survives changes

    private static AndromoActivity.ThemeHelper themeChecker =
            new AndromoActivity.ThemeHelper();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio77112_activity_title);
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
        // Delegates to the static theme helper with the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resources through the manager: an expander-built playlist with this
     * name, shuffle from preferences, repeat OFF and the owner class becomes the manager's current
     * playlist, and the intent passes the resource array ids and asks for a save afterwards. The
     * reply comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.gardario.Music70s.radio.Radio77112.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77112_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77112/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio77112_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array
                .Radio77112_track_files);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Radio77112_track_titles);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Radio77112_track_descriptions);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Radio77112_track_types);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until the EXPANDED or ERROR broadcast, or onStop, hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as row-click and context-menu listener,
     * and later only swaps its playlist. Then restores the scroll position and handles auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        final PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this, this,
                    mPlaylist, R.layout.audio_list_row_radio77112);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

        restoreScrollPosition();
        // Auto-play needs both the list and the service; until the service is bound,
        // onServiceConnected applies the same rules.
        if (mPlaylist == null || mAudioService == null)
            return;
        // A pending autoPlayTrack wins over autoPlayOnStart; the track plays only when the service
        // is stopped, or paused on another list. Both flags are cleared after the attempt even
        // when nothing played.
        if (autoPlayTrack >= 0) {
            boolean sameAsPlaying = mPlaylist.isSameAs(mAudioService.getPlaylist());
            if (mAudioService.isStopped() ||
                    mAudioService.isPaused() && !sameAsPlaying) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean sameAsPlaying = mPlaylist.isSameAs(mAudioService.getPlaylist());
            if (mAudioService.isStopped() ||
                    mAudioService.isPaused() && !sameAsPlaying) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayOnStart = false;
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named file rather than this activity's own preferences, so any code opening the same
        // name sees the same shuffle and repeat modes; mode 0 is MODE_PRIVATE.
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
    }

    /**
     * Resolution order: stored preference, then this list's mode, then the service's mode, then
     * SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, null);
            if (modeName != null)
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Attempt to determine shuffle mode from an existing playlist
        if (shuffleMode == null) {
            if (mPlaylist != null)
                shuffleMode = mPlaylist.shuffleMode;
            else if (mAudioService != null)
                shuffleMode = mAudioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs == null)
            return;
        // Reads the row index that savePlaybackState wrote to the activity's own preferences, 0
        // when none.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        // Uses the first fully visible row; NO_POSITION, for example with no row fully visible, is
        // saved as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        // The list position and playback state go to this activity's own preferences. Shuffle and
        // repeat modes go to the named file from getAudioPreferences.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", listIndex);

        if (mPlaylist != null) {
            // Also records the list's playback state name and current index next to the scroll
            // position.
            editor.putString("playerState", mPlaylist.playbackState.name());
            editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
        }

        editor.commit();
    }

    private boolean isPlayingThisPlaylist()
    {
        // The gate the receivers and UI updates use to ignore playback that belongs to another
        // playlist.
        return mAudioService != null && mPlaylist != null &&
               mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) write-settings access comes with installation, so only newer
        // versions need the settings screen.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
                : Settings.System.canWrite(this);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; that screen
     * returns no grant result, so onActivityResult checks canWriteSettings again.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType)
    {
        mPermissionRequestCode = requestCode;
        mPermissionRequestType = requestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.gardario.Music70s.radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestCode = -1;
                                mPermissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mPermissionRequestCode = -1;
                        mPermissionRequestType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes the chain with the storage permission step, using the stored command and
                // row.
                if (mPermissionRequestCode != -1 && mPermissionRequestType != -1)
                    ensureStorageAndSetRingtone(mPermissionRequestCode, mPermissionRequestType);
            } else {
                mPermissionRequestCode = -1;
                mPermissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes equal the command constants passed by ensureStorageAndSetRingtone; an
        // empty grantResults, as from an interrupted request, runs nothing. The pending command is
        // cleared after every result, including codes passed on to the base class.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(mPermissionRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(mPermissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(mPermissionRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPermissionRequestCode = -1;
        mPermissionRequestType = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only a device reporting PHONE_TYPE_NONE
        // gives false, which hides the ringtone entry and refuses ringtone requests.
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Toast toast;

    /**
     * One Toast is reused, so quick successive toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTimeText(String text)
    {
        // Looked up lazily because onStop doesn't clear this view but the receivers may run before
        // onCreate found it.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void applyToolbarTheme(int textColor)
    {
        // -1 asks for the toolbar theme's primary color; if the theme attribute doesn't resolve,
        // the previous textColor stays.
        if (textColor == -1) {
            // Determine text color from the toolbar theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;

        // The accent comes from the toolbar theme, with the text color passed as fallback; tinting
        // below uses the text color only.
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    this.textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.textColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.textColor);

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int fillColor, int textColor)
    {
        // A fill of -1 leaves the controls' background as it was; the text color is applied either
        // way.
        if (fillColor != -1) {
            toolbarColor = fillColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, on the seek bar when present and
     * otherwise on the time view; onStop removes it from both. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (mAudioService != null) {
                if (seekBar != null) {
                    int currentProgress = mAudioService.getPosition();
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setTimeText(TimeFormatter.format(currentProgress));
                    } else {
                        seekBar.setProgress(currentProgress);
                        setTimeText("0:00");
                    }
                    if (mAudioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int currentProgress = mAudioService.getPosition();
                    if (currentProgress != -1)
                        setTimeText(TimeFormatter.format(currentProgress));
                    else
                        setTimeText("0:00");
                    if (mAudioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reconciles cache entries with files on disk and with the service's current playback, off the
     * main thread; doInBackground reads activity directly, so it must be set before execute. A
     * true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio77112 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
                // A flagged or downloaded file counts as present only when NetworkState.isWifi()
                // is also true and the file exists.
                boolean storageReady = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.mAudioService != null) {
                    // Cache service is active and the playlist is available
                    boolean playingThis = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in. The later
                    // check also requires playingThis, so no row is marked as playing.
                    AudioItem nowPlaying = playingThis ? activity.mAudioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistTotal = activity.mPlaylist.size();

                    // The loop stops early once the task is cancelled; null rows are skipped.
                    for (int i = 0; i < playlistTotal && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String key = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlaying);

                        // Determine state of items currently in cache
                        if (activity.mAudioCacheService.isRegistered(key)) {
                            CacheItem item = activity.mAudioCacheService.getItem(key);

                            // A flagged entry loses its flag when its file isn't present; an
                            // unflagged DOWNLOADED entry becomes flagged when present and falls
                            // back to NONE otherwise. Example: DOWNLOADED, unflagged, isWifi true
                            // and file found gives flagged and updated.
                            if (item.flagged) {
                                if (!(storageReady && activity.cachedFileExists(item.fileName))) {
                                    // Flagged, but the file is gone
                                    activity.mAudioCacheService.setFlagged(key, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.cachedFileExists(item.fileName)) {
                                    activity.mAudioCacheService.setFlagged(key, true);
                                } else {
                                    activity.mAudioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // QUEUED entries are queued again while downloads are allowed, but
                            // only for downloadable items that aren't live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.mAudioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playingThis || !isNowPlaying)) {
                                // Marked as playing, but it isn't the track now playing
                                activity.mAudioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The row now playing gets STREAMING or PLAYING from the service, or
                        // PAUSED; in any other service state its entry is left and the loop moves
                        // on.
                        if (playingThis && isNowPlaying) {
                            CacheItem.CacheState status;
                            if (activity.mAudioService.isPlaying()) {
                                status = activity.mAudioService.isStreaming() ? CacheItem.CacheState
                                        .STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.mAudioService.isPaused())
                                    continue;
                                status = CacheItem.CacheState.PAUSED;
                            }
                            activity.mAudioCacheService.setStatus(key, status);
                            updated = true;
                        }
                    }
                } else {
                    // Audio service is not bound, only check the cached files
                    int playlistTotal = activity.mPlaylist.size();

                    for (int i = 0; i < playlistTotal && !isCancelled(); i++) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String key = audioItem.uri;
                        if (!activity.mAudioCacheService.isRegistered(key))
                            continue;

                        // Without the audio service only file checks run: a flagged entry with its
                        // file present, or an unflagged entry that isn't DOWNLOADED, is skipped,
                        // and every other registered entry is changed and counts as updated.
                        CacheItem item = activity.mAudioCacheService.getItem(key);
                        if (item.flagged) {
                            if (storageReady && activity.cachedFileExists(item.fileName))
                                continue;
                            activity.mAudioCacheService.setFlagged(key, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageReady && activity.cachedFileExists(item.fileName)) {
                                activity.mAudioCacheService.setFlagged(key, true);
                            } else {
                                activity.mAudioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task or missing result causes no redraw.
            if (isCancelled() || result == null)
                return;
            boolean updated = (Boolean) result;
            if (updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from a reference held by the binder; its get() may give null,
            // which the steps below check.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;
            updatePlaybackUi();
            if (mAudioService != null && isPlayingThisPlaylist()) {
                if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (mPlaylist == null || mAudioService == null)
                return;
            Playlist audioPlaylist = mAudioService.getPlaylist();
            // A service without a playlist, or with an empty one, takes this list without
            // auto-play. When it already plays this playlist, the activity adopts the service's
            // instance so both share index and state, and the adapter is rebound. A different,
            // non-empty list is left playing.
            if (audioPlaylist == null || audioPlaylist.size() == 0) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playerType = PLAYER_TYPE_AUDIO;
                mAudioService.setAutoPlay(false);
            } else if (mPlaylist.isSameAs(audioPlaylist)) {
                mPlaylist = audioPlaylist;
                mAudioService.playerType = PLAYER_TYPE_AUDIO;
                mAudioService.setAutoPlay(false);
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(audioPlaylist);
                }
            }
            // As in refreshList, the pending track plays only when the service is stopped, or
            // paused on another playlist.
            boolean sameAsPlaying = mPlaylist.isSameAs(mAudioService.getPlaylist());
            boolean mayAutoPlay = mAudioService.isStopped() ||
                    mAudioService.isPaused() && !sameAsPlaying;
            // autoPlayTrack wins over autoPlayOnStart, and both are cleared after the attempt
            // whether or not a track started.
            if (autoPlayTrack >= 0) {
                if (mayAutoPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                if (mayAutoPlay)
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; serviceBinding stays set, so onStart won't bind
            // again until onStop resets both.
            mServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // queued for merging.
            mAudioCacheService.setCurrentFile("audio_cache.dat");
            mAudioCacheService.queueMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mCacheServiceBound = false;
            pendingDialog = null;
        }
    };

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time text between visible and invisible; every place that stops
            // the blinker sets the text visible again so it can't stay hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void playTrack(int index)
    {
        // The local index moves even when nothing else happens: the item is looked up through the
        // adapter, so without an adapter, an item or a service the call stops here.
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
        if (trackItem == null)
            return;
        if (mAudioService == null) {
            return;
        }
        mAudioService.setPlaylist(mPlaylist);
        mAudioService.playerType = PLAYER_TYPE_AUDIO;
        mAudioService.setAutoPlay(false);

        Intent intent = new Intent(mAudioService.getPlayAction(), null,
                this, mAudioService.getClass());
        intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view lets updatePlaybackUi set the title again, since it sets the
        // title only while this field is null.
        trackTitleView = null;

        // When not yet bound, the play intent doubles as the bind intent; otherwise the UI is
        // refreshed at once.
        if (!mServiceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text)
    {
        // Recorded before the view lookup, so the text survives in statusText even when the view
        // isn't available.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony when the type is TYPE_RINGTONE. Each failure shows a toast; on success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem =
                mPlaylist.isValidIndex(index) ? mPlaylist
                        .getItem(index) : null;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony()
                       && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
            intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            // Item wasn't a Track
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type One of {@link RingtoneManager#TYPE_RINGTONE}
     *             , {@link RingtoneManager#TYPE_NOTIFICATION}, {@link RingtoneManager#TYPE_ALARM}
     */
    private String getRingtoneTypeName(int type)
    {
        // Any type other than the three constants throws IllegalArgumentException; the callers in
        // this activity pass only those three.
        int id = -1;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Whether the Share context-menu entry appears and is acted on.
     */
    private boolean shareEnabled = true;

    /**
     * Whether "Set as ringtone" context menu command appears.
     */
    private boolean ringtoneEnabled;

    /**
     * Whether "Set as notification sound" context menu command appears.
     */
    private boolean notificationSoundEnabled;

    /**
     * Whether "Set as alarm sound" context menu command appears.
     */
    private boolean alarmSoundEnabled;

    /**
     * Whether to show the "Share" menu item as an action.
     */
    private boolean showShareAction = true;

    /**
     * Rotation read in onCreate from the default display; -1 until then.
     */
    int displayRotation = -1;

    /**
     * Row to play once list and service are ready, read from the launch intent's "AutoPlayTrack"
     * extra on fresh creation only; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored; any other row tap plays that row.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses the command as group and the row index as item id, which
        // onContextItemSelected reads back. A null item gets the generic header and no Info entry,
        // but the other entries are still added; ringtone also needs telephony.
        if (mPlaylist != null) {
            if (mPlaylist.isValidIndex(index)) {
                AudioItem trackItem = mPlaylist.getItem(index);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(CONTEXT_INFO_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE,
                            index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, index,
                            Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, index, Menu
                            .NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, index,
                            Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout after the base class's own delayed ad step.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77112_activity_title);

        // The controls are inflated into the stub; NO_ID keeps the inflated root's own id, and a
        // null inflate result hides the stub.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);

            // With View.NO_ID the inflated root keeps the id set in radio_controls.
            v.setInflatedId(View.NO_ID);
            if (v.inflate() == null) {
                v.setVisibility(View.GONE);
            }
        }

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

        // Many methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1, so the default station is picked here.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);
        boolean doingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means an info fetch was in progress; the managed pending dialog is
            // restored, and onPrepareDialog restarts the fetch from this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            doingTrackInfo = trackInfoItem != null;

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;

        Intent clickedIntent = getIntent();
        if (clickedIntent != null) {
            // The AutoPlayTrack extra counts only on fresh creation, so recreation doesn't start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? clickedIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                    clickedIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 also only on fresh creation, and not for launches from the
        // notification, which return to current playback.
        autoPlayOnStart = savedInstanceState == null &&
                          !fromNotification;
        // When the manager is idle, an expandable list is loaded from its saved file and a plain
        // one is built from the resource arrays and shown at once. When the manager is busy, its
        // broadcasts deliver the list once onStart registers the receivers.
        if (!Radio77112_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio77112_track_types, R.array
                            .Radio77112_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || doingTrackInfo ? 0 :
                        MILLISECS_IN_DAY);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77112/radio_playlist_14";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array
                                .Radio77112_track_files,
                        R.array.Radio77112_track_titles,
                        R.array
                                .Radio77112_track_descriptions,
                        R.array
                                .Radio77112_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                mPlaylist = filled.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags stay; only a fresh creation computes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                refreshNeeded =
                        playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Radio77112_track_types, R.array
                                                .Radio77112_track_files);
            }
            if (Radio77112_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyToolbarTheme to take colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDestroy()
    {
        // Unbinding already happened in onStop; here the fetch is cancelled and the service
        // reference is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        mAudioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is shown as an always-visible action when showShareAction is set and removed
        // otherwise.
        if (this.showShareAction) {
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

        // The refresh item stays only while refreshNeeded; a spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position and playback state, then rebuilds the list from
            // resources through the manager.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(),
                            null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle items leave handled false, so the base class also receives them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String message = "";
                // While the service has a track, the text is "listening to" plus its now-playing
                // text, then a space and the URI for remote items, even when that track belongs to
                // another playlist. Otherwise this list's current item is used, and the station
                // name is the last fallback.
                if (mAudioService != null &&
                        mAudioService.hasTrack()) {
                    String nowPlaying = mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);

                    AudioItem trackItem = mAudioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (message.length() > 0)
                                message += " ";
                            message += trackItem.uri;
                        }
                    }
                } else if (mPlaylist != null) {
                    if (mPlaylist.getCurrentIndex() != -1) {
                        AudioItem trackItem = mPlaylist.getCurrentItem();
                        message = buildShareText(trackItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Example with title T, album A, artist R and year Y: "T (A, R, Y)". Artist only gives "T
     * (R)". Remote items add the URI after a space, and an item without a title uses its URI
     * alone. A non-empty result is wrapped in listening_to.
     */
    private String buildShareText(AudioItem trackItem)
    {

        // Starts empty, so a null item, or one with neither title nor URI, returns an empty string
        // and callers fall back to the station name.
        String message = "";
        if (trackItem != null) {
            if (trackItem.title != null &&
                    trackItem.title.length() > 0) {
                boolean hasAlbum = trackItem.album != null &&
                        trackItem.album.length() >
                                0;
                boolean hasArtist = trackItem.artist != null &&
                        trackItem.artist.length() >
                                0;
                boolean hasYear = trackItem.year != null &&
                        trackItem.year.length() >
                                0;

                message = trackItem.title;
                // Parentheses appear only when at least one of album, artist and year is
                // non-empty, joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += trackItem.album;
                        if (hasArtist)
                            message += ", " + trackItem.artist;
                        if (hasYear)
                            message += ", " + trackItem.year;
                    } else {
                        if (hasArtist) {
                            message += trackItem.artist;
                            if (hasYear)
                                message += ", " + trackItem.year;
                        } else if (hasYear) {
                            message += trackItem.year;
                        }
                    }
                    message += ")";
                }

                if (trackItem.isRemote()) {
                    if (message.length() > 0)
                        message += " ";
                    message += trackItem.uri;
                }
            } else {
                if (trackItem.uri != null &&
                        trackItem.uri.length() > 0)
                    message = trackItem.uri;
            }
        }

        if (message.length() > 0)
            message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onPause()
    {
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list the manager's last status decides: EXPANDED expands again, SAVED
        // reloads with a one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77112_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_IN_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main supplies the recycler, the controls stub and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending, which onCreate uses to detect a fetch to restart.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is captured only while the info dialog is showing;
        // otherwise the last value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Persist the expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable &&
                !Radio77112_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind in onStart is paired with this unbind, also while it is still pending.
        // Clearing serviceBinding lets the next onStart bind again.
        if (mServiceBound || serviceBinding) {
            unbindService(playerConnection);
            mServiceBound = false;
            serviceBinding = false;
        }

        // Unregistering stops all playback and manager updates until onStart registers fresh
        // receivers.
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
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Stops the once-a-second position updates, whichever view they were posted on.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Dropping the cached views makes the next title, seek bar and time updates look them up
        // again; a null seekBar also makes progressUpdater post on the time view.
        trackTitleView = null;
        seekBar = null;

        // Takes the refresh spinner down; it comes back through onRestart and expandPlaylist when
        // needed.
        hideRefreshAction();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!mServiceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so a repeated onStart without onStop doesn't
        // register them twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio77112.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
        }

        // Does nothing until the service is bound and plays this list; onServiceConnected repeats
        // the call.
        updatePlaybackUi();
    }

    private void hideRefreshAction()
    {
        // Collapses the spinner action view and clears any request still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void showRefreshAction()
    {
        // Expands the spinner when the menu item exists; otherwise onCreateOptionsMenu expands it
        // once the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Show it once the menu has been created
            progressPending = true;
        }
    }

    private void updatePlaybackUi()
    {
        // Only playback of this playlist drives the controls.
        if (mAudioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (mAudioService.hasTrack()) {
            // The title is set only when the cached view is null, after onStop or playTrack
            // cleared it, so it isn't rewritten on every call.
            if (trackTitleView == null)
                setTrackTitle(mAudioService.getNowPlayingText());

            int currentPosition = mAudioService.getPosition();
            if (currentPosition != -1)
                setTimeText(TimeFormatter.format(currentPosition));
            else
                setTimeText("0:00");
            // Starts the once-a-second updates on the time view while playing.
            if (mAudioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        // Called last so the buttons match the service's playing flag after the text updates.
        updatePlayPauseButtons(mAudioService.isPlaying());
    }

    /**
     * Writes the current playlist to its file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.gardario.Music70s.radio.Radio77112.PlaylistManager.action.SAVE", null,
                this, Radio77112_PlaylistManager.class);
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves its current playlist, so mPlaylist is installed there before the SAVE
        // intent is sent; the PLAYLIST_SAVED reply is ignored.
        Radio77112_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only or absent external storage gives false.
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }
}
