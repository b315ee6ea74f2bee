package com.gardario.Music70s.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, the Android host here, and prints what its screens show:
 * the home screen's station list, then, with -Dstation=NNNNN, that station's screen as if tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + home.getTitle());
        print(home);
        String station = System.getProperty("station");
        if (station == null)
            return;
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < MainActivity.STATIONS.length; i++)
            if (String.valueOf(MainActivity.STATIONS[i]).equals(station))
                list.performItemClick(null, i, i);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + screen.getTitle());
        print(screen);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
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
