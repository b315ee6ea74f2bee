/*
 * Exercises a station screen's jobs on screen 77115 through the StationScreenTestCase host: its
 * track list, playback controls and timer, track info for the live stream and for the file,
 * sharing, repeat and shuffle modes, refresh, and going to the current track. Each test opens the
 * screen by clicking its row in the launcher, and calls settle after an action so the services and
 * background work that action started have run before the assertions. The two loop tests open many
 * screens in one test, and each pass destroys its screen and clears controller so that tearDown
 * does not destroy it again.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * The jobs of a station screen, started from the launcher as a user would, through screen 77115 (whose
 * track info goes through its own helpers, Radio77115ResultListener … Radio77115ErrorRunnable); then every
 * screen of this part (77098 … 77117) opened from the launcher and playing its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPart1Test extends StationScreenTestCase {
    /**
     * The screens of this part; 77103 and 77108 are opened by MissingStationScreensTest.
     */
    private static final int[] STATIONS = {77098, 77099, 77100, 77101, 77102, 77104, 77105, 77106, 77107,
            77109, 77110, 77111, 77112, 77113, 77114, 77115, 77116, 77117};

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Activity screen = open(77115);
        assertEquals("Radio 77115", screen.getTitle().toString());
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, tracks.getAdapter().getItemCount());
        // The first row of the list shows the live stream.
        assertEquals("Radio 77115 live", ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsPausesAndStopsATrackShowingTimeAndState() throws Exception {
        Activity screen = open(77115);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        settle();
        assertEquals("Radio 77115 song", text(screen, R.id.track_title));
        // Advancing the main looper's clock by 3 s moves the 10 s track's timer to 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.isPlaying());
        assertEquals("0:03", text(screen, R.id.time_current));
        // While playing, only the pause button is shown.
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));

        screen.findViewById(R.id.stop).performClick();
        settle();
        assertTrue(audio.isStopped());
        // Stopping resets the timer.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void showsTrackInfoOfALiveStream() throws Exception {
        Activity screen = open(77115);
        // Position 0 is the live stream; trackInfo settles up to 50 times until the info dialog
        // shows.
        trackInfo(screen, 0);
        assertTrue(dialogText(R.id.title_text).startsWith("Radio 77115 live"));
        assertTrue(dialogText(R.id.title_text).contains("Band 77115 - Song "));
        // The stream status line is compared against the string resource, not a literal.
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void showsTrackInfoOfAFileTrack() throws Exception {
        // The host's part: Robolectric reads no tags itself; these are the ones song.mp3 carries.
        String song = "http://localhost:8765/77115/song.mp3";
        // The tags are registered for the exact URL the screen reads them from.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band 77115");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 77115");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        Activity screen = open(77115);
        trackInfo(screen, 2);
        assertEquals("Radio 77115 song", dialogText(R.id.title_text));
        assertEquals("Band 77115", dialogText(R.id.artist_text));
        assertEquals("Album 77115", dialogText(R.id.album_text));
        assertEquals("1975", dialogText(R.id.year_text));
        // A file has no stream status, so that section is gone rather than empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheNowPlayingText() throws Exception {
        Activity screen = open(77115);
        // clickMenuItem passes the item to the screen's options handler.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is listening_to formatted with the now-playing title, followed by the stream
        // URL.
        assertEquals(app.getString(R.string.listening_to, "Radio 77115 live") + " http://localhost:8765/77115/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleModesAreSwitchedAndRemembered() throws Exception {
        Activity screen = open(77115);
        // Single repeat maps to ONE_TRACK and is applied to the service's playlist.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Saved under the AudioActivity class name, with keys REPEAT_MODE and PLAYLIST_MODE
        // holding the enum names.
        SharedPreferences prefs = app.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Activity screen = open(77115);
        // Cleared so that refresh cannot reuse the cached list and must expand it again.
        Radio77115_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the intent queued, so settle below still runs it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertNotNull(expand);
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertEquals(3, Radio77115_PlaylistManager.getCurrentPlaylist().size());
        // The expand intent asks for a save after expanding.
        assertEquals(PlaylistStatus.SAVED, Radio77115_PlaylistManager.readStatus(app));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        Activity screen = open(77115);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The toast text is compared against the string resource.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnlyOnceNotAgainAfterTheScreenIsRecreated() throws Exception {
        // Stations from outside this part's list are checked here as well.
        for (int station : new int[] {77098, 77107, 77114, 77117, 207168, 266605}) {
            // AutoPlayTrack 2 picks the third track, the station's song.
            Activity screen = open(station, new Intent().putExtra("AutoPlayTrack", 2));
            assertEquals(station + " plays the track asked for", "Radio " + station + " song", audio.getNowPlayingText());
            screen.findViewById(R.id.stop).performClick();
            settle();
            // A rotation: the screen is made again from its saved state, with the same launch intent.
            controller.recreate();
            settle();
            assertTrue(station + " stays stopped", audio.isStopped());
            // Destroyed here and controller cleared, so tearDown skips it.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void everyScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        // Each pass relies on the screen's own autoplay of the first track; no row is clicked.
        for (int station : STATIONS) {
            Activity screen = open(station);
            assertEquals("Radio " + station, screen.getTitle().toString());
            assertTrue(station + " plays", audio.isPlaying());
            assertEquals("Radio " + station + " live", audio.getNowPlayingText());
            // The service holds the screen's expanded playlist.
            assertFalse(audio.getPlaylist().size() == 0);
            // Stopped, so the next screen's autoplay finds the service idle.
            screen.findViewById(R.id.stop).performClick();
            settle();
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
