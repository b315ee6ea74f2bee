package com.gardario.Music70s.radio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ads, and keeps the ad container hidden.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
