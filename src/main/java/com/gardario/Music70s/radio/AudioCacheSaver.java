/*
 * Enters the foreground in onCreate, then writes a published cache map to its file on the
 * IntentService worker thread. A local broadcast whose action ends in SAVED or ERROR returns the
 * file name.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under a cache file name to that file.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays unless the write succeeds, so a file name with no published map also reports
        // ERROR.
        String result = "ERROR";
        if (cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file, and write closes the
                // stream itself.
                cache.write(openFileOutput(filename, Context.MODE_PRIVATE));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.gardario.Music70s.radio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
