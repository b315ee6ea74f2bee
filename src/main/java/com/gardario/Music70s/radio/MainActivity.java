/*
 * Shows a plain list of station titles and, on a tap, starts that station's screen. Each number in
 * STATIONS names both a title string resource and an activity class, and titles keep the array's
 * order, so a list position maps straight to its array entry.
 */
package com.gardario.Music70s.radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen (activity_000_classes): lists the station screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    static final int[] STATIONS = {
            77098, 77099, 77100, 77101, 77102, 77103, 77104, 77105, 77106, 77107, 77108, 77109, 77110, 77111, 77112, 77113,
            77114, 77115, 77116, 77117, 77118, 77119, 77120, 77121, 77122, 77123, 77124, 77125, 77126, 77128, 77129,
            77130, 77131, 77132, 77133, 77134, 77135, 77136, 77137, 77138, 77139, 77140, 77141, 77142, 77143, 77144,
            81499, 81500, 81501, 81502, 81503, 81504, 81505, 81506, 81507, 81508, 85925, 102828, 102829, 102830,
            102831, 165781, 165787, 165788, 165789, 165790, 207167, 207168, 207169, 207170, 252476, 252477,
            252478, 252479, 266604, 266605
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        String[] titles = new String[STATIONS.length];
        // For 77098 this looks up the string Radio77098_activity_title; if none exists
        // getIdentifier returns 0 and getString throws, so every number needs that resource.
        for (int i = 0; i < STATIONS.length; i++)
            titles[i] = getString(getResources().getIdentifier(
                    "Radio" + STATIONS[i] + "_activity_title", "string", getPackageName()));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The class is named by string, so 77098 opens
                // com.gardario.Music70s.radio.Radio77098; startActivity throws if no such activity
                // is declared.
                startActivity(new Intent().setClassName(MainActivity.this,
                        "com.gardario.Music70s.radio.Radio" + STATIONS[position]));
            }
        });
        setContentView(list);
    }
}
