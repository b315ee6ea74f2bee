/*
 * Handles each request on the IntentService worker thread. If the named file exists, it is read
 * into a new map of the default capacity, which is then published. A local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR returns the file name and the request's MERGE_AND_DELETE
 * flag, which is false when absent.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and publishes its map with
 * AudioCacheService.putCache before broadcasting LOADED.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // There is no delete listener, so entries evicted while the file is read delete
                // their files without any notice.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                cache.read(openFileInput(filename));
                // The map is published only after a complete read, so a failed read registers
                // nothing.
                AudioCacheService.putCache(filename, cache);
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.gardario.Music70s.radio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);
        broadcast.putExtra("com.gardario.Music70s.radio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.gardario.Music70s.radio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
