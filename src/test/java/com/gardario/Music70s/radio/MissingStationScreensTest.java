/*
 * Opens each of five station screens under Robolectric from an intent that names the screen class
 * explicitly. It then checks the screen's title, its three-track list, that playback started, and
 * that the track info dialog fills in. The test hosts AudioService itself: it binds a fresh
 * instance for every station, passes that service's start intents to onStartCommand, and runs
 * playlist manager jobs synchronously through reflection. Each pass closes its screen and destroys
 * its service before the next one begins. A radio server started here is stopped in the finally
 * block even when an assertion fails.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import radioserver.RadioServer;

/**
 * The five screens written for the stations that had only a playlist manager: each opens from an
 * explicit intent as the launcher sends it, lists its tracks, plays the first and shows its info.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingStationScreensTest {
    /**
     * The Robolectric application, whose shadow records every started service and answers binds to
     * AudioService.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each station pass so that one screen's playback state does not carry into the
     * next; runStartedServices delivers intents to whichever instance is current.
     */
    private AudioService audio;

    /** Runs what the screen started: the playlist manager's jobs and the player's requests. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Takes queued service intents one at a time; a handled intent may queue more, which the
        // same loop picks up, and the loop ends only when the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            // AudioService intents go to the bound instance, so the screen and the assertions see
            // the same player; intents for any other service that is not a playlist manager are
            // dropped.
            if (c == AudioService.class)
                audio.onStartCommand(i, 0, 1);
            else if (c.getName().endsWith("_PlaylistManager")) {
                // onHandleIntent is protected, hence the reflective call; the job runs on the test
                // thread, not on a worker thread.
                Method job = c.getDeclaredMethod("onHandleIntent", Intent.class);
                job.setAccessible(true);
                job.invoke(Robolectric.buildService(c, i).create().get(), i);
            }
            // Idling after each intent delivers the broadcasts and posted callbacks that job
            // produced before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachOpensListsPlaysAndShowsTrackInfo() throws Exception {
        // Every source reports a 10000 ms duration, so the shadow player can prepare and start
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        RadioServer server = null;
        try {
            // If the port is taken, start throws IOException and server stays null, so the finally
            // block does not stop a server this test did not start.
            server = RadioServer.start(RadioServer.DEFAULT_PORT);
        } catch (IOException e) {
            // a stand-in server already answers on the stations' port
        }
        try {
            // These screens are not looked up in the launcher's list; each is built from an
            // explicit class-name intent.
            for (int n : new int[] {77103, 77108, 77122, 77138, 102830}) {
                audio = Robolectric.setupService(AudioService.class);
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, AudioService.class), audio.onBind(null));
                Intent open = new Intent().setClassName(app, "com.gardario.Music70s.radio.Radio" + n);
                // The class is resolved at run time, so a screen class that cannot be found fails
                // with ClassNotFoundException.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
                Activity screen = controller.get();
                // Runs the work posted during setup first, which queues the service starts that
                // runStartedServices then handles.
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();

                assertEquals("Radio " + n, screen.getTitle().toString());
                assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
                assertTrue(audio.isPlaying());
                // The live stream is the first track, which the screen plays on its own once the
                // playlist is ready.
                assertEquals("Radio " + n + " live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

                // Item id 0 is the track position and group 6 is the group that
                // onContextItemSelected answers with the info dialog.
                RoboMenuItem trackInfo = new RoboMenuItem(0);
                trackInfo.setGroupId(6);
                screen.onContextItemSelected(trackInfo);
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The shoutcast text is filled only after the stream status comes back, so this
                // polls up to 500 times 10 ms (about 5 s), idling the looper and re-reading the
                // latest dialog, which may have been replaced.
                for (int wait = 0; wait < 500 && dialog.findViewById(R.id.shoutcast_text) == null; wait++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                    dialog = ShadowDialog.getLatestDialog();
                }
                String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
                // The title is the track name, a blank line, then the song the server reports,
                // whose number is not fixed.
                assertTrue(title, title.startsWith("Radio " + n + " live\n\nBand " + n + " - Song "));
                String shoutcast = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
                assertTrue(shoutcast, shoutcast.startsWith("Stream is online\n") && shoutcast.endsWith("Bitrate: 128 kbps"));
                // Closed, so that its receivers leave LocalBroadcastManager's app-wide singleton.
                controller.pause().stop().destroy();
                audio.onDestroy();
            }
        } finally {
            // Only a server started by this test is stopped here.
            if (server != null)
                server.stop();
        }
    }
}
