/*
 * Robolectric test of the home screen's station list. It checks that there is one row for each
 * entry of MainActivity.STATIONS, and that the row at position 1 shows "Radio 77099". Tapping that
 * row must start the Radio77099 activity.
 */
package com.gardario.Music70s.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheStationsAndOpensTheOneTapped() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The list is the first child of the content frame, so it is found without a view id.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.STATIONS.length, list.getCount());
        assertEquals("Radio 77099", list.getItemAtPosition(1));

        // Position and id 1 select the second row; only the started Intent's component is checked.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.gardario.Music70s.radio.Radio77099", started.getComponent().getClassName());
    }
}
