/*
 * Robolectric tests of AudioCacheService's download, delete and cache-file jobs, driven only by
 * intents and observed through local broadcasts. Action, extra and broadcast names are all built
 * from the APP prefix. send() hands an intent to the service, then runs every service that work
 * starts, one after another on the test thread, until none is left. last() reads the newest
 * recorded broadcast of an action. One RadioServer is shared by every test in the class, and each
 * test builds its URLs from that server's port.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import radioserver.RadioServer;

/**
 * The audio cache jobs, through AudioCacheService's intents, with the stand-in radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are APP + "AudioCache.action." + name, broadcasts APP + "AudioCache.broadcast." +
     * name and extras APP + "extra." + name; for example DOWNLOAD becomes
     * com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD.
     */
    private static final String APP = "com.gardario.Music70s.radio.";
    private static RadioServer server;
    private Context context;
    private AudioCacheService service;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list, filled in
     * delivery order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Tests never hard-code a port; they read it back with getPort when building URIs.
        server = RadioServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction(APP + "AudioCache.broadcast." + action);
        // A filter rejects an intent that carries a category the filter lacks, so without DEFAULT
        // any broadcast tagged with that category would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // FileDeleteTask runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Only create() runs; send() calls onStartCommand itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Drops the registration made in setUp so this test's receiver is not left registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void downloadsFileTrackIntoCacheAndCacheFile() throws Exception {
        // The 3 in the path matches RadioServer.songFile(3), the bytes the cached file is compared
        // with below.
        String uri = "http://localhost:" + server.getPort() + "/3/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);

        // The last status change must name the DOWNLOADED state as a string.
        assertEquals(CacheItem.CacheState.DOWNLOADED.name(),
                last("STATUS_CHANGE").getStringExtra(APP + "extra.STATUS"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(APP + "extra.FROM_URI"));
        // The file at the service's path for this URI must equal the served song byte for byte.
        assertArrayEquals(RadioServer.songFile(3), Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));

        // Saved to the cache file and read back from it.
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // Clearing the in-memory entry means the map checked after LOAD_CACHE can only come from
        // the file that SAVE_CACHE wrote.
        AudioCacheService.putCache("audio_cache.dat", null);
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        AudioCacheMap saved = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
    }

    @Test
    public void failedDownloadIsReportedWithItsUriAndLeavesNoFile() throws Exception {
        // This path is expected to fail to download, so the test checks the ERROR path.
        String uri = "http://localhost:" + server.getPort() + "/3/none.mp3";
        send("DOWNLOAD", "FROM_URI", uri);

        Intent error = last("ERROR");
        // The ERROR broadcast names the URI under extra.FILE, not under extra.FROM_URI as
        // DOWNLOADED and DELETED do.
        assertEquals(uri, error.getStringExtra(APP + "extra.FILE"));
        assertNotNull(error.getStringExtra(APP + "extra.ERROR_MESSAGE"));
        // The failure is recorded in the item's state, and no partial file may remain on disk.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = "http://localhost:" + server.getPort() + "/4/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(service.getFilePath(uri));
        // The download must have produced the file, or the deletion below would prove nothing.
        assertTrue(file.exists());

        // The deletion finishes through FileDeleteTask, whose result send() lets through by idling
        // the main looper.
        send("DELETE", "FROM_URI", uri);
        assertEquals(uri, last("DELETED").getStringExtra(APP + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds or returns the app's Glide instance with its configured options; the
        // test requires ARGB_8888 decoding.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }

    /**
     * Sends an AudioCache action to the service, then runs the services it starts, one intent at
     * a time on this thread as Android would on theirs, until none is left.
     */
    private void send(String action, String extra, String value) throws Exception {
        // Flags 0 and start id 1 are those of a first, ordinary start.
        service.onStartCommand(new Intent(APP + "AudioCache.action." + action)
                .putExtra(APP + "extra." + extra, value), 0, 1);
        // Taking the method from IntentService and invoking it on a subclass instance still runs
        // that subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Each pass first idles the main looper, so posted results and startService calls run,
        // then handles one started service. Any services that one starts are picked up on a later
        // pass; the loop ends when none is queued.
        for (Intent next; ; ) {
            ShadowLooper.idleMainLooper();
            if ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null)
                break;
            ServiceController<? extends Service> started = Robolectric.buildService(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create();
            onHandleIntent.invoke(started.get(), next);
            // Each service is destroyed after its single intent, as an IntentService stops once
            // its queue is empty.
            started.destroy();
        }
    }

    private Intent last(String action) {
        // Searching from the end returns the most recent broadcast of the action.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(APP + "AudioCache.broadcast." + action))
                return broadcasts.get(i);
        // A missing broadcast fails the test with the action's name, instead of a null pointer
        // later.
        throw new AssertionError("no " + action + " broadcast");
    }
}
