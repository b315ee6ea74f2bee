/*
 * Prints what the app shows under Robolectric: the home screen's title and visible text, then,
 * when -Dstation is set, the screen of that station opened by clicking its row. It binds a real
 * AudioService, gives each source a 180 s duration, and starts the radio server if its port is
 * free. It then runs the services the screen started, passing AudioService intents to the bound
 * instance and running playlist manager jobs synchronously through handle. print walks the decor
 * view depth-first and skips hidden views.
 */
package com.gardario.Music70s.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import radioserver.RadioServer;

/**
 * Starts the app under Robolectric, the Android host here, and prints what its screens show:
 * the home screen's station list, then, with -Dstation=NNNNN, that station's screen as if tapped.
 * It does the host's part only: binding and running the services the app starts, and media info for
 * Robolectric's MediaPlayer. The stations' tracks need the stand-in radio server (started here when
 * none answers on its port).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setupActivity takes the home screen through create, start and resume before anything is
        // printed.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + home.getTitle());
        print(home);
        String station = System.getProperty("station");
        // Without the property, only the home screen is printed.
        if (station == null)
            return;
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        try {
            // IOException means the port is already in use; the server found there is used
            // instead.
            RadioServer.start(RadioServer.DEFAULT_PORT);
        } catch (IOException alreadyRunning) {
        }
        // The ListView is the first child of the home screen's content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // A value that matches no entry of STATIONS clicks nothing, so intent below is null and
        // intentClass fails.
        for (int i = 0; i < MainActivity.STATIONS.length; i++)
            if (String.valueOf(MainActivity.STATIONS[i]).equals(station))
                list.performItemClick(null, i, i);
        // The click only records the intent; the screen is built here from that recorded intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Handles started services until none are queued, idling after each; services of any other
        // kind are skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName()))
                audio.onStartCommand(started, 0, 1);
            else if (started.getComponent().getClassName().endsWith("_PlaylistManager"))
                handle(started);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== " + screen.getTitle());
        print(screen);
    }

    // runs a playlist manager's job as the system's IntentService thread would
    private static void handle(Intent intent) throws Exception {
        // asSubclass throws ClassCastException for a class that is not an IntentService.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        // onHandleIntent is protected, so it is made accessible and invoked on this thread.
        Method job = type.getDeclaredMethod("onHandleIntent", Intent.class);
        job.setAccessible(true);
        job.invoke(Robolectric.buildService(type, intent).create().get(), intent);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wrapped so callers need not declare the checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A list prints its adapter items' toString values; its child views are not walked.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++)
                System.out.println("  " + list.getItemAtPosition(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }
}
