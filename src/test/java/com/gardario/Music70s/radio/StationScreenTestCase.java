package com.gardario.Music70s.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import radioserver.RadioServer;

/**
 * The host of the station screen tests: it starts the stand-in radio server, binds the screens to a real
 * AudioService, opens a screen from the launcher as a user would and runs the services the screen starts
 * (AudioService, the playlist managers) with Robolectric's media shadows given media info.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationScreenTestCase {
    protected Application app;
    protected AudioService audio;
    protected RadioServer server;
    protected ActivityController<? extends Activity> controller;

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
        audio.onDestroy();
        if (server != null)
            server.stop();
    }

    /** Taps the station in the launcher's list and opens the screen it starts. */
    protected Activity open(int station) throws Exception {
        return open(station, new Intent());
    }

    /** As {@link #open(int)}, with these launch extras added to the screen's intent. */
    @SuppressWarnings("unchecked")
    protected Activity open(int station, Intent extras) throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < MainActivity.STATIONS.length; i++)
            if (MainActivity.STATIONS[i] == station)
                list.performItemClick(null, i, i);
        Intent intent = shadowOf(home).getNextStartedActivity().putExtras(extras);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs what the screen asks of the services and of its background tasks until all is quiet. */
    protected void settle() throws Exception {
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
                ServiceController<? extends IntentService> run = Robolectric.buildService(manager, intent).create();
                handle.invoke(run.get(), intent);
                // As the platform does once the intent is handled: the manager stops, and its worker thread ends.
                run.destroy();
            }
        }
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    protected void trackInfo(Activity screen, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        for (int i = 0; i < 50 && !isInfoDialog(); i++)
            settle();
    }

    protected boolean isInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }
}
