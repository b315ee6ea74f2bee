package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import radioserver.RadioServer;

/**
 * The jobs of a station screen, started from the launcher as a user would, through screen 102829; then
 * every screen of this part (102829 … 266605) opened from the launcher and playing its first track.
 * The test is the host: it runs the services the screens start (AudioService, the playlist managers).
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPart4Test {
    private static final int[] STATIONS = {102829, 102831, 165781, 165787, 165788, 165789, 165790, 207167,
            207168, 207169, 207170, 252476, 252477, 252478, 252479, 266604, 266605};

    private Application app;
    private AudioService audio;
    private RadioServer server;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws IOException {
        // The host's part: every source is a 10 s track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        try {
            server = RadioServer.start(RadioServer.DEFAULT_PORT);
        } catch (IOException e) {
            // a stand-in server already answers on the stations' port
        }
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        if (server != null)
            server.stop();
    }

    /** Taps the station in the launcher's list and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    private Activity open(int station) throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < MainActivity.STATIONS.length; i++)
            if (MainActivity.STATIONS[i] == station)
                list.performItemClick(null, i, i);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs what the screen asks of the services and of its background tasks until all is quiet. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 15; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.endsWith("_PlaylistManager")) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(service);
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
            }
        }
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void trackInfo(Activity screen, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        for (int i = 0; i < 50 && !isInfoDialog(); i++)
            settle();
    }

    private boolean isInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Activity screen = open(102829);
        assertEquals("Radio 102829", screen.getTitle().toString());
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, tracks.getAdapter().getItemCount());
        View first = tracks.getChildAt(0);
        assertEquals("Radio 102829 live", ((TextView) first.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsPausesAndStopsATrackShowingTimeAndState() throws Exception {
        Activity screen = open(102829);
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        tracks.getChildAt(2).performClick();
        settle();
        assertEquals("Radio 102829 song", text(screen, R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.isPlaying());
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));

        screen.findViewById(R.id.stop).performClick();
        settle();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void showsTrackInfoOfALiveStreamAndOfAFile() throws Exception {
        Activity screen = open(102829);
        trackInfo(screen, 0);
        assertTrue(dialogText(R.id.title_text).contains("Band 102829 - Song "));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Robolectric prepares a managed dialog only when it creates it (Android does on every show).
        screen.removeDialog(2);

        // The host's part: the tags Android's metadata reader finds in the station's song file.
        String song = "http://localhost:8765/102829/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band 102829");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 102829");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        trackInfo(screen, 2);
        assertEquals("Radio 102829 song", dialogText(R.id.title_text));
        assertEquals("Band 102829", dialogText(R.id.artist_text));
        assertEquals("Album 102829", dialogText(R.id.album_text));
        assertEquals("1979", dialogText(R.id.year_text));
    }

    @Test
    public void sharesTheNowPlayingText() throws Exception {
        Activity screen = open(102829);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Radio 102829 live") + " http://localhost:8765/102829/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleModesAreSwitchedAndRemembered() throws Exception {
        Activity screen = open(102829);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        SharedPreferences prefs = app.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Activity screen = open(102829);
        Radio102829_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertNotNull(expand);
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertEquals(3, Radio102829_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Radio102829_PlaylistManager.readStatus(app));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        Activity screen = open(102829);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        for (int station : STATIONS) {
            Activity screen = open(station);
            assertEquals("Radio " + station, screen.getTitle().toString());
            assertTrue(station + " plays", audio.isPlaying());
            assertEquals("Radio " + station + " live", audio.getNowPlayingText());
            assertFalse(audio.getPlaylist().size() == 0);
            // Stopped before leaving: a screen does not interrupt another station's playback.
            screen.findViewById(R.id.stop).performClick();
            settle();
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
