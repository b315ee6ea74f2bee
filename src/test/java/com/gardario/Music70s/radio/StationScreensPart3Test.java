/*
 * Robolectric tests that open station screens the way the launcher would and drive them through
 * list rows and menu items. After each step they check the screen's views, the playback service
 * held in audio, the saved preferences and the static state of the station's playlist manager. The
 * live-stream titles, file tags and stream URLs they expect match what RadioServer produces for
 * station N on port 8765. The restart test tears the screen down, clears the static playlist and
 * binds a new service before it opens the screen a second time. The last test opens every station
 * in STATIONS in turn.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a station screen, started from the launcher as a user would, through screen 77140 (whose
 * track info shows a file's own tags); then every screen of this part (77139 … 102828) opened from the
 * launcher and playing its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPart3Test extends StationScreenTestCase {
    /**
     * The 18 stations checked by the last test; 77140 is the one the other tests use in detail.
     */
    private static final int[] STATIONS = {77139, 77140, 77141, 77142, 77143, 77144, 81499, 81500, 81501,
            81502, 81503, 81504, 81505, 81506, 81507, 81508, 85925, 102828};

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Activity screen = open(77140);
        assertEquals("Radio 77140", screen.getTitle().toString());
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // Three rows are expected: row 0 is the live stream, and row 2 is the file track that
        // later tests click.
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Radio 77140 live", ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsPausesAndStopsATrackShowingTimeAndState() throws Exception {
        Activity screen = open(77140);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        settle();
        // Clicking row 2 and settling loads the file track, and its listed title becomes the
        // current track title.
        assertEquals("Radio 77140 song", text(screen, R.id.track_title));
        // Moving the main looper's clock on by 3 s lets the position updates run, so the elapsed
        // time reads 0:03 while pause is shown and play is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.isPlaying());
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        screen.findViewById(R.id.pause).performClick();
        settle();
        // Pausing swaps the two buttons back, and the service reports paused rather than stopped.
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));

        screen.findViewById(R.id.stop).performClick();
        settle();
        assertTrue(audio.isStopped());
        // Stopping resets the elapsed time to 0:00 and shows play again.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void showsTrackInfoOfALiveStream() throws Exception {
        Activity screen = open(77140);
        trackInfo(screen, 0);
        // The live title is built like RadioServer.songTitle, "Band 77140 - Song k, Side A|B". k
        // grows with the time since the server started, so only the fixed prefix is checked.
        assertTrue(dialogText(R.id.title_text).startsWith("Radio 77140 live"));
        assertTrue(dialogText(R.id.title_text).contains("Band 77140 - Song "));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void showsTrackInfoOfAFileTrack() throws Exception {
        // The host's part: Robolectric reads no tags itself; these are the ones song.mp3 carries.
        String song = "http://localhost:8765/77140/song.mp3";
        // The year follows the server's rule for song.mp3: 1970 + 77140 % 10 = 1970 + 0 = 1970.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song 77140");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band 77140");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 77140");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");
        Activity screen = open(77140);
        trackInfo(screen, 2);
        assertEquals("Song 77140", dialogText(R.id.title_text));
        assertEquals("Band 77140", dialogText(R.id.artist_text));
        assertEquals("Album 77140", dialogText(R.id.album_text));
        assertEquals("1970", dialogText(R.id.year_text));
        // For a file track the stream-status line is hidden, not just left empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheNowPlayingText() throws Exception {
        Activity screen = open(77140);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string filled with the now-playing title, then a
        // space and the station's stream URL.
        assertEquals(app.getString(R.string.listening_to, "Radio 77140 live") + " http://localhost:8765/77140/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleModesAreSwitchedAndRemembered() throws Exception {
        Activity screen = open(77140);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // The modes are saved under the enum names, in the preferences file named after
        // AudioActivity, with keys REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void theSavedShuffleModeComesBackOnTheNextStart() throws Exception {
        Activity screen = open(81504);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // By the time the screen opens again, the playlist is cleared and the service is new, so
        // SHUFFLE on the new service can only come from what was saved here.
        controller.pause().stop().destroy();
        // The next start finds no playlist in memory and a new playback service.
        Radio81504_PlaylistManager.setCurrentPlaylist(null);
        audio.onDestroy();
        audio = Robolectric.setupService(AudioService.class);
        // Bind requests for AudioService now get the new instance's binder, so the reopened screen
        // talks to it and not to the destroyed one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        open(81504);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Activity screen = open(77140);
        // The static playlist is cleared first, so the three tracks counted after settling can
        // only come from the EXPAND run that refresh starts.
        Radio77140_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Peeking reads the started-service intent without taking it off the queue.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertNotNull(expand);
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertEquals(3, Radio77140_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Radio77140_PlaylistManager.getStatus(app));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        Activity screen = open(77140);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Right after opening, the menu item only raises a toast with the no_current_track text.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        for (int station : STATIONS) {
            Activity screen = open(station);
            assertEquals("Radio " + station, screen.getTitle().toString());
            if (station == 81500) { // its onCreate asks for auto-play only through the AutoPlayTrack extra
                ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
                settle();
            }
            // The message names the failing station, because the loop checks all of them in one
            // test.
            assertTrue(station + " plays", audio.isPlaying());
            assertEquals("Radio " + station + " live", audio.getNowPlayingText());
            assertFalse(audio.getPlaylist().size() == 0);
            // Stopped, so the next screen's autoplay finds the service idle.
            screen.findViewById(R.id.stop).performClick();
            settle();
            // The screen goes through pause, stop and destroy, and controller is cleared before
            // the next station opens.
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
