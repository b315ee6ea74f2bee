/*
 * Runs Radio77101_PlaylistManager's save, load, expand and cancel jobs by calling onHandleIntent
 * on the test thread, and reads each outcome from the broadcasts it sends through
 * LocalBroadcastManager. setUp registers one receiver for every result action and clears the
 * manager's static current playlist, which every job reads or writes and which would otherwise
 * carry over between tests. run builds the service for one intent, handles it, idles the main
 * looper so the broadcast is delivered, and returns the last action without its prefix. The
 * expanding tests start the radio server, and tearDown stops it when it was started here.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radioserver.RadioServer;

/**
 * The playlist jobs (save, load, expand, cancel) through a station's playlist manager service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts; "action." or "broadcast." plus a name
     * follows it.
     */
    private static final String MGR = "com.gardario.Music70s.radio.Radio77101.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads from its intents or puts in its broadcasts.
     */
    private static final String EXTRA = "com.gardario.Music70s.radio.PlaylistManager.extra.";
    private static final String FILE = "Radio77101_playlist.json";
    private Context context;
    private RadioServer server;
    /**
     * Every broadcast in arrival order; tests read the first for an intermediate result and the
     * last for the final one.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MGR + "broadcast." + b);
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // broadcasts carrying the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Cleared so that no test starts with a playlist left by another.
        Radio77101_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /** The list a screen hands to EXPAND: no tracks yet. */
    private Playlist screenList() {
        // Built without track arrays, so the list has no items until EXPAND fills it from the
        // station's resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Radio77101/radio_playlist_3";
        expander.ownerClassName = "com.gardario.Music70s.radio.Radio77101";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander.build();
    }

    private Intent intent(String action) {
        // Every job names the same file, so what SAVE writes is what LOAD reads.
        return new Intent(MGR + "action." + action, null, context, Radio77101_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // Four parallel resource arrays; because SAVE_AFTER_EXPANDING is set, one job sends two
        // broadcasts, EXPANDED and then SAVED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio77101_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio77101_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio77101_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio77101_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String run(Intent intent) {
        Radio77101_PlaylistManager manager = Robolectric.buildService(Radio77101_PlaylistManager.class, intent).create().get();
        // Called directly, so the job finishes before the next line rather than on IntentService's
        // worker thread.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // For example, ".../Radio77101.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
        // "broadcast.PLAYLIST_SAVED"; with no broadcast at all, get(-1) throws.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(MGR.length());
    }

    private void startServer() {
        try {
            server = RadioServer.start(RadioServer.DEFAULT_PORT);
        } catch (IOException e) {
            // a stand-in server already answers on the stations' port
        }
    }

    @Test
    public void expandTurnsThePlaylistTrackIntoItsStreamsAndSaves() {
        startServer();
        Radio77101_PlaylistManager.setCurrentPlaylist(screenList());

        assertEquals("broadcast.PLAYLIST_SAVED", run(expandIntent()));
        // The first broadcast is the expansion result that comes before the save.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(MGR.length()));
        Playlist p = Radio77101_PlaylistManager.getCurrentPlaylist();
        // The expanded list takes its owner's class name as its id.
        assertEquals("com.gardario.Music70s.radio.Radio77101", p.id);
        assertEquals(3, p.size());
        AudioItem entry = p.getItem(1);
        // The stream track's address is resolved from the station's resources to the radio
        // server's stream URL.
        assertEquals("http://localhost:8765/77101/stream", entry.uri);
        assertTrue(entry.type.isLiveStream());
        assertTrue(p.getItem(2).isDownloadable());
        // The status persists where readStatus finds it, apart from any broadcast.
        assertEquals(PlaylistStatus.SAVED, Radio77101_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void plsEntriesAreExpandedToo() throws Exception {
        startServer();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // One-element parallel arrays; the .pls entry is replaced by the stream address the
        // playlist file lists.
        Playlist p = expander.expand(new String[]{"http://localhost:8765/4/playlist.pls"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}).build();
        assertEquals("http://localhost:8765/4/stream", p.getUri(0));
    }

    @Test
    public void savedListIsLoadedFreshThenStale() throws Exception {
        Playlist saved = screenList();
        Radio77101_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("broadcast.PLAYLIST_SAVED", run(intent("SAVE")));
        // Cleared so that LOAD has to read the file.
        Radio77101_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("broadcast.PLAYLIST_LOADED", run(intent("LOAD")));
        Playlist loaded = Radio77101_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.name, loaded.name);

        // Waits 5 ms so the file is older than the 1 ms maximum age given below, which makes it
        // stale.
        Thread.sleep(5);
        Radio77101_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // A stale file is not taken as the current playlist.
        assertNull(Radio77101_PlaylistManager.getCurrentPlaylist());
        // createLoadIntent accepts any age
        assertEquals("broadcast.PLAYLIST_LOADED", run(Radio77101_PlaylistManager.createLoadIntent(context, FILE)));
    }

    @Test
    public void missingFileIsNotFound() {
        // Nothing was saved in this test's application, so LOAD finds no file.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", run(intent("LOAD")));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheNextExpand() {
        Radio77101_PlaylistManager.setCurrentPlaylist(screenList());
        Intent cancel = intent("CANCEL");
        // CANCEL goes through startCommand, as the platform delivers it; the expand handled next
        // on the same instance stops at once.
        Radio77101_PlaylistManager manager = Robolectric.buildService(Radio77101_PlaylistManager.class, cancel)
                .create().startCommand(0, 1).get();
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Only the cancellation broadcast arrives: neither EXPANDED nor SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio77101_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
