package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: flags KEY as
 * DOWNLOADED in that file's map and saves the file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.gardario.Music70s.radio.extra.KEY");
        String result = "SAVED";
        try {
            // The file's map is still in memory if it was current before; otherwise it is read.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                if (getFileStreamPath(filename).exists()) {
                    cache.read(openFileInput(filename));
                }
            }
            cache.setFlagged(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(openFileOutput(filename, Context.MODE_PRIVATE));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the request's other extras.
        Intent broadcast = new Intent("com.gardario.Music70s.radio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
