/*
 * Exercises a station screen's jobs on screen 77132 through the StationScreenTestCase host: its
 * track list, playback and timer, track info, sharing, repeat and shuffle modes, refresh, and
 * going to the current track. It then opens every screen of this part from the launcher and checks
 * that each one plays its live stream. Actions are followed by settle, so the services and
 * background work they started have finished before the assertions. Track info for the file is
 * asked for on a second, freshly opened screen, and a refreshed playlist is checked to keep the
 * chosen shuffle mode.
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
 * The jobs of a station screen, started from the launcher as a user would, through screen 77132; then
 * every screen of this part (77118 … 77137) opened from the launcher and playing its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensPart2Test extends StationScreenTestCase {
    /**
     * The screens of this part; 77122 is opened by MissingStationScreensTest.
     */
    private static final int[] STATIONS = {77118, 77119, 77120, 77121, 77123, 77124, 77125, 77126, 77128,
            77129, 77130, 77131, 77132, 77133, 77134, 77135, 77136, 77137};

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Activity screen = open(77132);
        assertEquals("Radio 77132", screen.getTitle().toString());
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, tracks.getAdapter().getItemCount());
        // The first row of the list is the live stream.
        View first = tracks.getChildAt(0);
        assertEquals("Radio 77132 live", ((TextView) first.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsPausesAndStopsATrackShowingTimeAndState() throws Exception {
        Activity screen = open(77132);
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // The third row is the station's song file.
        tracks.getChildAt(2).performClick();
        settle();
        assertEquals("Radio 77132 song", text(screen, R.id.track_title));
        // Three seconds on the main looper's clock move the 10 s track's timer to 0:03.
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
        // Stop resets the timer and shows the play button again.
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void showsTrackInfoOfALiveStreamAndOfAFile() throws Exception {
        Activity screen = open(77132);
        // Position 0, the live stream, gets the server's song and stream status.
        trackInfo(screen, 0);
        assertTrue(dialogText(R.id.title_text).contains("Band 77132 - Song "));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
        // Dismissed before the screen is closed.
        ShadowDialog.getLatestDialog().dismiss();

        // Robolectric prepares a managed dialog only when it first creates it, so the file's info is
        // asked for on a fresh screen.
        controller.pause().stop().destroy();
        // Opens a new home screen and station screen; controller now refers to this one.
        screen = open(77132);
        // The host's part: the tags Android's metadata reader finds in the station's song file.
        String song = "http://localhost:8765/77132/song.mp3";
        // Registered after opening and before the dialog asks for tags, because the tags are read
        // only when the info is requested.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band 77132");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 77132");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1972");
        trackInfo(screen, 2);
        // The title line of a file shows only the track name.
        assertEquals("Radio 77132 song", dialogText(R.id.title_text));
        assertEquals("Band 77132", dialogText(R.id.artist_text));
        assertEquals("Album 77132", dialogText(R.id.album_text));
        assertEquals("1972", dialogText(R.id.year_text));
    }

    @Test
    public void sharesTheNowPlayingText() throws Exception {
        Activity screen = open(77132);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Radio 77132 live") + " http://localhost:8765/77132/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatAndShuffleModesAreSwitchedAndRemembered() throws Exception {
        Activity screen = open(77132);
        // All-tracks repeat maps to ALL_TRACKS on the service's playlist.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Saved under the AudioActivity class name, with the enum names as values.
        SharedPreferences prefs = app.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // A playlist expanded again keeps the shuffle mode.
        Radio77132_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        settle();
        // The mode survives the new list, so it is not reset to the default.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Activity screen = open(77132);
        Radio77132_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the expand intent queued for settle to run.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertNotNull(expand);
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertEquals(3, Radio77132_PlaylistManager.getCurrentPlaylist().size());
        // Expansion saves afterwards, so the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio77132_PlaylistManager.readStatus(app));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        Activity screen = open(77132);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The toast is compared against the string resource.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        // Each pass relies on autoplay of the first track; no row is clicked.
        for (int station : STATIONS) {
            Activity screen = open(station);
            assertEquals("Radio " + station, screen.getTitle().toString());
            assertTrue(station + " plays", audio.isPlaying());
            assertEquals("Radio " + station + " live", audio.getNowPlayingText());
            // The service holds the screen's expanded playlist.
            assertFalse(audio.getPlaylist().size() == 0);
            // Stopped, so that the next screen, finding the service idle, plays its own first track.
            screen.findViewById(R.id.stop).performClick();
            settle();
            // Destroyed here and controller cleared, so tearDown skips it.
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
