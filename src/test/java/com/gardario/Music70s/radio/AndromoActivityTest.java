/*
 * Robolectric test that walks from the home list to a station screen, then back up again. The
 * AudioService is bound first, so the screen's bind request finds a running service. The test taps
 * the first list row and starts the activity from the Intent the home screen fired. It then checks
 * the action bar title and the up affordance, and that pressing home starts MainActivity with
 * CLEAR_TOP while the station screen finishes.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void stationScreenShowsItsTitleAndGoesUpToTheHomeScreen() {
        // the host's part: binding reaches a running AudioService
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.setupService(AudioService.class);
        // Any bindService call for this component now receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The list is the first child of the content frame, so it is found without a view id.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Row 0 is expected to open Radio77098, the screen built next from the captured Intent.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        // setup() carries the activity through create, start and resume, so its action bar is
        // configured by the time it is read.
        ActivityController<Radio77098> controller = Robolectric.buildActivity(Radio77098.class, open).setup();
        AppCompatActivity screen = controller.get();

        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Radio 77098", bar.getTitle().toString());
        // The up arrow shows only when this bit is set in the display options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The menu item id android.R.id.home is the id the up arrow sends.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        // Pausing, stopping and destroying the screen releases whatever it set up on resume, such
        // as a service binding.
        controller.pause().stop().destroy();
    }
}
