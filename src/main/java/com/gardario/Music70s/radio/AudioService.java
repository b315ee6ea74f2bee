package com.gardario.Music70s.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist, streams and files, with a MediaPlayer. The screens bind to it,
 * send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and hear its state from local
 * broadcasts. The playlist is the screen's own object: its current index, shuffle and repeat modes
 * are shared, and read at each advance.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.gardario.Music70s.radio.audio.action.";
    private static final String EXTRA = "com.gardario.Music70s.radio.extra.";
    private static final String BROADCAST = "com.gardario.Music70s.radio.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Written by the screens (always 3). Every track is played the same way.
     */
    public int playerType;

    /**
     * The list a playlist manager loaded last, and the running service. The managers call the
     * static hooks on their worker threads, often while no service exists.
     */
    private static volatile Playlist loadedPlaylist;
    private static volatile AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;

    // Also read by the screens' cache sync tasks on their background threads.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    /**
     * Whether a prepared track starts by itself. A PLAY sets it, and a pause while the track is
     * still preparing, or the screens' setAutoPlay(false), clears it.
     */
    private boolean autoPlay = true;

    /**
     * A PLAY for a playlist the service does not hold waits here until that list arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (autoPlay) {
                mp.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            prepareNext();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(currentItem);
            return true;
        }
    };

    /**
     * A playlist manager has loaded a saved list. It is kept for a PLAY that waits for its id.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a list. The managers pass the list as it was before
     * expansion, so a loaded list of that id is out of date now.
     */
    public static void onPlaylistExpanded(Playlist source) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(source)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only has to create the service.
        String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            prepare(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            prepare(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A PLAY intent may arrive here too: it is also started, so the action is ignored.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the caller's object, so that screen and service share its index and modes. A PLAY
     * that waits for this list's id starts now.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id)) {
            pendingPlaylistId = null;
            autoPlay = true;
            prepare(pendingIndex);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the current track is played from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the current track in milliseconds, -1 when there is none.
     */
    public int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return (list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Stops the current track and forgets its position. The playlist and its index stay.
     */
    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        Playlist list = playlist;

        // The play of a freshly cached track may come when the screen is gone: its playlist is
        // then taken from the manager, or loaded by the intent that came along.
        if (id != null && (list == null || !id.equals(list.id))) {
            pendingPlaylistId = id;
            pendingIndex = (index == -1 ? 0 : index);
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                nowPlayingText = title;
            }
            Playlist loaded = loadedPlaylist;
            if (loaded != null && id.equals(loaded.id)) {
                setPlaylist(loaded);
            } else {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            }
            return;
        }

        autoPlay = true;
        // With no current track (-1) the list plays from its first one.
        if (index == -1) {
            index = 0;
        }
        AudioItem item = (list != null && list.isValidIndex(index) ? list.getItem(index) : null);
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            // The track is loaded already: a paused one resumes, a preparing one starts when ready.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            prepare(index);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
        } else if (state == PlaybackState.Preparing) {
            autoPlay = false;
        }
    }

    /**
     * Makes the track at index current and prepares it. It starts once prepared if autoPlay is set.
     */
    private void prepare(int index) {
        Playlist list = playlist;
        if (list == null || !list.isValidIndex(index)) {
            stopPlayback();
            return;
        }

        AudioItem item = list.getItem(index);
        list.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();
        nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = list.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail(item);
        }
    }

    /**
     * After a track has ended: the same track again under ONE_TRACK, else the playlist's next one.
     * Without repeat, playing in order stops after the last track.
     */
    private void prepareNext() {
        Playlist list = playlist;
        if (list == null) {
            stopPlayback();
            return;
        }
        int index = list.getCurrentIndex();
        if (list.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            if (list.repeatMode == Playlist.RepeatMode.OFF && list.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    && index >= list.size() - 1) {
                stopPlayback();
                return;
            }
            list.next(Playlist.AdvanceReason.MANUAL);
            index = list.getCurrentIndex();
        }
        prepare(index);
    }

    private void fail(AudioItem item) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_open_music_file, item.uri)));
        stopPlayback();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state, and shows the notification while a track is loaded.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The playback notification: a tap opens the playlist's station screen, told that it comes
     * from the notification, and its buttons send the service's actions.
     */
    private Notification buildNotification() {
        Playlist list = playlist;
        boolean playing = (state != PlaybackState.Paused);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous),
                        actionIntent(getPreviousAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.pause : R.string.play),
                        actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop),
                        actionIntent(getStopAction()));
        // A playlist's id is the class name of the screen that owns it.
        if (list != null && list.id != null) {
            Intent open = new Intent().setClassName(this, list.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        Playlist list = playlist;
        Intent intent = new Intent(action, null, this, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", (list != null ? list.getCurrentIndex() : 0));
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
