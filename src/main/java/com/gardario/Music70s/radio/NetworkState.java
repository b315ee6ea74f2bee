package com.gardario.Music70s.radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, as the audio cache sees it.
 */
public final class NetworkState {
    /**
     * Set by AudioCacheService when it is created.
     */
    static Context context;

    private NetworkState() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Queued downloads start only on Wi-Fi.
     */
    public static boolean isDownloadAllowed() {
        return isWifi();
    }
}
