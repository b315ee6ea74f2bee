package com.gardario.Music70s.radio;

import android.content.Context;

/**
 * The name a screen shares when nothing else is known of what plays.
 */
public class StationNames {

    public static int getDefaultIndex(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
