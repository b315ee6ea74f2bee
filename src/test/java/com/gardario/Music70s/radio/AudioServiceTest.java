/*
 * Robolectric tests of AudioService playback driven by PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents. Each test runs against a three-track playlist and checks the service's getters, the
 * broadcasts a local receiver records and the playlist's current index. The main looper is paused:
 * send() idles it after each intent, and playFor() moves its clock forward so track ends and
 * position updates happen. The tests cover pause and resume positions, the repeat and shuffle
 * modes, an unopenable track, and a PLAY for a list the service has not loaded yet.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions are ACTION + name, extras EXTRA + name and broadcasts BROADCAST + name.
     */
    private static final String ACTION = "com.gardario.Music70s.radio.audio.action.";
    private static final String EXTRA = "com.gardario.Music70s.radio.extra.";
    private static final String BROADCAST = "com.gardario.Music70s.radio.broadcast.";
    private static final String SONG = "http://localhost:8765/%d/song.mp3";
    /**
     * The station screen's class name, used to check the notification intent and to name the
     * playlist manager service.
     */
    private static final String STATION = "com.gardario.Music70s.radio.Radio252476";

    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: every source is a 10 s track that is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        // Listens as the screens do: the five actions in the DEFAULT category.
        IntentFilter filter = new IntentFilter();
        // The five playback broadcasts the screens listen for.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Three tracks titled One, Two and Three at indexes 0 to 2, each of type file, with an
        // empty string in the third array.
        playlist = new Playlist.PlaylistExpander(STATION, "Radio252476/radio_playlist_0")
                .expand(new String[] {String.format(SONG, 1), String.format(SONG, 2), String.format(SONG, 3)},
                        new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                        new String[] {"file", "file", "file"})
                .build();
        service = Robolectric.setupService(AudioService.class);
        // The playlist is set directly, so PLAY intents need only a TRACK_INDEX.
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Flags 0 and start id 1 are those of a first start.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        // Runs whatever onStartCommand posted, such as preparing and starting the player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int seconds) {
        // Moves the paused looper's clock, so delayed work falls due; playFor(11) passes the end
        // of a 10 s track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Only STATE_CHANGED broadcasts are kept, in the order they were sent, as their STATE extra
     * values.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED"))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    @Test
    public void playsPausesResumesAndStopsATrack() {
        send("PLAY", 1);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming());
        // The now-playing text is broadcast before the first state change.
        assertEquals(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", broadcasts.get(0).getAction());

        // The notification reopens the station screen, telling it where it comes from.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent is the one the notification's content PendingIntent would send.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(STATION, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        playFor(2);
        send("PAUSE", 0);
        int paused = service.getPosition();
        playFor(2);
        // Two seconds after the pause, the position has not moved.
        assertEquals(paused, service.getPosition());

        send("PLAY", 1);
        playFor(1);
        // Playback resumes from the paused position, so one second later it is 1000 ms further on.
        assertEquals(paused + 1000, service.getPosition());

        send("STOP", 0);
        // After STOP the position is -1, while the playlist keeps index 1 as its current track.
        assertEquals(-1, service.getPosition());
        assertEquals(1, playlist.getCurrentIndex());
        // Each transition is broadcast once: preparing, playing, paused, playing again, stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        send("PLAY", 0);
        // From index 0, NEXT goes to 1 ("Two") and PREVIOUS goes back to 0 ("One").
        send("NEXT", 0);
        assertEquals("Two", service.getNowPlayingText());
        send("PREVIOUS", 0);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void withoutRepeatTheListPlaysOnAndStopsAfterTheLastTrack() {
        send("PLAY", 1);
        // Track 1 ends after 10 s, and playback moves on to index 2, "Three".
        playFor(11);
        assertEquals("Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // The last track ends with no repeat, so the service stops and the index stays at 2.
        playFor(11);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // With ONE_TRACK, the end of "Two" starts "Two" again.
        playFor(11);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAllTracksGoesFromTheLastToTheFirst() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // With ALL_TRACKS, the end of index 2 wraps around to index 0, "One".
        playFor(11);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysAnotherTrackAfterTheLast() {
        // The mode is set on the playlist field directly, not through the service.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("PLAY", 2);
        playFor(11);
        // Only "not index 2" is checked, since the next pick is random.
        assertNotEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndPlaybackStops() {
        // Opening the source of track 0 throws, so PLAY 0 cannot prepare it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(String.format(SONG, 1)), new IOException());
        send("PLAY", 0);
        // The ERROR broadcast is expected just before the final broadcast, with the failing URL in
        // its message.
        Intent error = broadcasts.get(broadcasts.size() - 2);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(String.format(SONG, 1)));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherListLoadsItAndPlaysWhenTheManagerHasLoadedIt() throws Exception {
        // With no playlist set, the PLAY below has to ask for its list to be loaded.
        service.setPlaylist(null);
        Context context = RuntimeEnvironment.getApplication();
        // The PendingIntent targets STATION + "_PlaylistManager" with action "load", so the
        // started service can be told apart by that action.
        Intent load = new Intent("load").setClassName(context, STATION + "_PlaylistManager");
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service sends the load intent instead of playing at once.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Reporting the loaded list lets the queued PLAY go ahead: the service takes the playlist
        // and plays index 2, "Three".
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals("Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
