/*
 * Robolectric tests of the two track-info lookups, run against a RadioServer on a free local port.
 * ShoutcastInfoTask is checked for a live status page, a 404 error page and a port with no server,
 * through a listener that records every callback in order. StreamInfoTask is checked on a
 * temporary copy of a server song file, with its tags registered on Robolectric's metadata reader.
 * Each lookup waits for the task's background work and then idles the main looper before the
 * results are read.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * One server serves every test in the class; it is started before the first test and stopped
     * after the last.
     */
    private static RadioServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 makes the system pick a free port, so the tests build their URLs from getPort().
        server = RadioServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** What a stream-info helper is told, in order. */
    static final class Heard implements ShoutcastInfoTask.ResultListener {
        /**
         * Each callback appends one entry, so comparing the whole string checks which callbacks
         * came, how many, and in what order.
         */
        final StringBuilder calls = new StringBuilder();
        TrackMetadata metadata;

        @Override
        public void onResult(TrackMetadata metadata) {
            calls.append("result;");
            this.metadata = metadata;
        }

        @Override
        public void onError(String url, int code) {
            calls.append("error ").append(url).append(' ').append(code).append(';');
        }
    }

    /**
     * Waits up to 30 s for the task, then idles the main looper so callbacks posted there reach
     * the listener before it is returned.
     */
    private static Heard lookUp(String streamUrl) throws Exception {
        Heard heard = new Heard();
        ShoutcastInfoTask task = new ShoutcastInfoTask(heard);
        task.execute(streamUrl);
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void readsTheStatusPageNextToTheStream() throws Exception {
        String stream = "http://localhost:" + server.getPort() + "/77112/stream";
        // Holding the stream open makes this test one listener, so the server counts one current
        // and one unique client.
        try (InputStream listener = new URL(stream).openStream()) {
            Heard heard = lookUp(stream);

            assertEquals("result;", heard.calls.toString());
            TrackMetadata m = heard.metadata;
            // Current, peak and unique are 1 from the single open stream. Status is always 1 in
            // the server's status line, and max and bitrate are its constants 100 and 128.
            assertEquals(1, m.currentListeners);
            assertEquals(1, m.status);
            assertEquals(1, m.peakListeners);
            assertEquals(RadioServer.MAX_LISTENERS, m.maxListeners);
            assertEquals(1, m.uniqueListeners);
            assertEquals(RadioServer.BITRATE, m.bitrate);
            assertEquals(server.songTitle(77112), m.getSongTitle()); // the title holds a comma
        }
    }

    @Test
    public void anErrorPageGivesMinus3ThenTheEmptyResult() throws Exception {
        // The path segment "none" does not match the server's path pattern, so the status request
        // gets a 404 HTML page.
        String stream = "http://localhost:" + server.getPort() + "/77112/none/stream";

        Heard heard = lookUp(stream);

        // The error is reported with code -3 before the result, and the result is the shared empty
        // metadata instance.
        assertEquals("error " + stream + " -3;result;", heard.calls.toString());
        assertSame(TrackMetadata.empty(), heard.metadata);
    }

    @Test
    public void aDeadPortGivesTheIoCode() throws Exception {
        int port;
        // The socket is bound to a free port and closed again, so nothing listens on that port
        // when the lookup connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String stream = "http://localhost:" + port + "/77112/stream";

        // A failed connection is reported with code -2, and the result callback still follows.
        assertEquals("error " + stream + " -2;result;", lookUp(stream).calls.toString());
    }

    @Test
    public void readsTheTagsOfAFile() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        song.deleteOnExit();
        // The file holds station 7's song bytes, whose own tag names year 1970 + 7 % 10 = 1977,
        // matching the registered value.
        Files.write(song.toPath(), RadioServer.songFile(7));
        // Robolectric's retriever reads no file: it answers what is registered for the path.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band 7");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 7");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        final TrackInfo[] got = new TrackInfo[1];
        StreamInfoTask task = new StreamInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                got[0] = info;
            }
        });

        // The task is given the file path, the same key the tags are registered under.
        task.execute(song.getPath());
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        // Only artist, album and year are registered and checked; no title is set for this file.
        assertEquals("Band 7", got[0].artist);
        assertEquals("Album 7", got[0].album);
        assertEquals("1977", got[0].year);
    }
}
