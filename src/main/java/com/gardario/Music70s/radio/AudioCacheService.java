/*
 * Runs an Android service that keeps one audio cache map active under a cache file name, and
 * drives download, save, load and merge work by starting helper services and listening for their
 * local broadcasts. Requests arrive as onStartCommand actions or as calls through the bound
 * service. Each download started here adds its URI to a pending set and raises an active count
 * that keeps a foreground notification up. Each matching downloader or updater result lowers the
 * count, and at zero the cache is saved and the notification is removed. Results are re-broadcast
 * locally under this service's own action names.
 */
package com.gardario.Music70s.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {
    /**
     * Prefix for the boolean SharedPreferences keys that mark a cache file as not found; file "x"
     * gives key "notfound_x". markNotFound writes these keys and queueMerge reads them to skip
     * such files.
     */
    private static final String NOT_FOUND_FILE_PREFERENCE_PREFIX = "notfound_";

    /**
     * Maps cache file names to cache maps, and being static it outlives any single service
     * instance in the process. It stays null until the first putCache, so every reader must handle
     * null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * File name of the loader in progress, or "" when idle; startLoader refuses to start a second
     * loader for this same name.
     */
    private String loadingFilename;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * File name of the save in progress, or "" when idle; saver results for any other name are
     * ignored and startSaver drops a repeat request for this name.
     */
    private String savingFilename;

    /**
     * File name that currentCache belongs to; "" means no file has been chosen yet, which
     * setCurrentFile treats as "merge into the next file" rather than "save first".
     */
    private String currentFilename = "";

    /**
     * Name of a load waiting for the current save to finish; each saver outcome starts it and
     * clears it, and startLoader clears it when it starts that name directly.
     */
    private String pendingFilename = "";

    /**
     * Time of the most recent change to the current cache; compared with lastSavedTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;

    /**
     * Start time of the last save that finished successfully, copied from saveStartTime when SAVED
     * arrives.
     */
    private long lastSavedTime;

    /**
     * Time at which the last saver was started; kept so a save is credited with the moment it
     * began rather than when it ended.
     */
    private long saveStartTime;

    /**
     * Optional extra listener; statusListener forwards every status change to it after
     * broadcasting, when it is non-null.
     */
    private StatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose downloads are counted in activeCount and not yet finished. Held as null rather
     * than an empty set: every removal that empties it sets it back to null, and addPending
     * recreates it.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;

    /**
     * Built lazily and reused so that progress updates change one notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads keeping the service in the foreground: each showForeground call adds
     * one, and each finished, cancelled or failed pending download subtracts one. It is clamped at
     * 0, and reaching 0 saves the cache and stops the foreground state.
     */
    private int activeCount;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Turns a cache map's delete results into broadcasts: DELETED with both names on success,
     * otherwise ERROR with a localized message naming the target path. It is attached to every map
     * that becomes current.
     */
    private final AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String from, String to, boolean success) {
                    if (success) {
                        broadcastDeleted(from, to);
                    } else {
                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                    }
                }
            };

    /**
     * The statusListener field is declared below this one, so it is still null when this
     * initializer runs; onCreate attaches it to this map afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Receives status changes from the current cache map, re-broadcasts them as STATUS_CHANGE with
     * the state's enum name and the item key, and then calls the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String from, CacheItem.CacheState status) {
            // Stamping the time first makes isChangedSinceSave true for this change, so the next
            // saveIfChanged writes it out.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gardario.Music70s.radio.extra.STATUS", status.name());
            intent.putExtra("com.gardario.Music70s.radio.extra.FILE", from);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };

    /**
     * Counts each call in activeCount. startForeground always uses the same notification id, so
     * repeated calls replace the one notification instead of stacking new ones.
     */
    private void showForeground(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers or unregisters a cache map under a file name; a null or empty name does nothing. A
     * null cache removes the entry, since ConcurrentHashMap cannot hold null values. The map is
     * created on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was ever registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap res = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                res = cacheMaps.get(filename);
            }
        }
        return res;
    }

    /**
     * Persists the not-found flag for a file so later queueMerge calls skip it; apply() writes
     * asynchronously. It is static and takes a context so the receivers can call it with
     * AudioCacheService.this. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean(NOT_FOUND_FILE_PREFERENCE_PREFIX + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for one file. Empty names, null caches and a second request for the file
     * already being saved are dropped. For example, two SAVE_CACHE requests for "a" before its
     * SAVED arrives start only one saver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null ||
                filename.equals(savingFilename)) {
            return;
        }

        Intent saver = new Intent(this, AudioCacheSaver.class);

        // The map is registered under the same name that the intent carries, because the intent
        // carries only the name.
        putCache(filename, cache);
        saver.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);

        savingFilename = filename;
        // The start time is recorded before the saver runs so that changes made while it runs stay
        // newer than lastSavedTime once SAVED sets it.
        saveStartTime = System.currentTimeMillis();

        // On newer Android versions a service started this way must call startForeground promptly.
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Makes the map for a file current. If no map is registered under the name, it creates an
     * empty one, registers it and starts a loader for the file. If a map is registered, it
     * attaches this service's listeners and, when merge is true, folds the previous current map
     * into it. currentFilename is updated last in both cases.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            // The constructor only takes the delete listener, so status changes must be wired up
            // separately for them to be broadcast and time-stamped.
            currentCache.statusListener = statusListener;
            putCache(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // Merging is skipped when the registered map already is the current one, so a map is
            // never merged into itself.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Starts a save of the current map only when a change is newer than the last completed save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent by download when the URI is already cached and its file exists, in place of a new
     * download.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();

        intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", from);
        intent.putExtra("com.gardario.Music70s.radio.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses a strict comparison: both values start at 0, so nothing is saved before a first change.
     * Example: a save starts at 500, a change is stamped at 600, and SAVED then sets lastSavedTime
     * to 500; 600 > 500, so the change still counts as unsaved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Uses the "audio_cache" channel id, the same id onCreate registers. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again, and setOngoing stops the user from dismissing
     * the notification while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever name is passed, which may differ from
     * currentFilename.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any status broadcast is sent, since
        // every helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the directory on the AudioCacheMap class itself, shared by every cache map, under
        // this app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        NetworkState.context = getApplicationContext();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Low importance, hidden on the lock screen,
        // no badge, no lights and no vibration make progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the EMPTY sentinel with a fresh map, so the statusListener line
        // below always has a real map to attach to.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // Attached here because the field initializer ran before statusListener was assigned.
        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only once per instance; onDestroy unregisters it
        // and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gardario.Music70s.radio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gardario.Music70s.radio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gardario.Music70s.radio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gardario.Music70s.radio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gardario.Music70s.radio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gardario.Music70s.radio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with "" means no save is in progress; real file names are never empty,
                // so "" never matches one.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gardario.Music70s.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gardario.Music70s.radio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gardario.Music70s.radio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting with "" means no load is in progress, so the first startLoader call is
                // not refused.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.gardario.Music70s.radio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gardario.Music70s.radio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gardario.Music70s.radio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the action. The intent and its action are used directly, so both must be
     * non-null. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.gardario.Music70s.radio.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.gardario.Music70s.radio.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save; without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.gardario.Music70s.radio.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged == false || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.gardario.Music70s.radio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        } else if (action.equals("com.gardario.Music70s.radio.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false. A missing FROM_URI makes download return
            // false without starting anything.
            download(intent.getStringExtra("com.gardario.Music70s.radio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.gardario.Music70s.radio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.gardario.Music70s.radio.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.gardario.Music70s.radio.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no late result can change state during teardown. The
     * save started below therefore reports to no receiver of this instance. The listeners are then
     * detached, since the map may still be held in the static cacheMaps after this service is
     * gone.
     */
    @Override
    public void onDestroy() {
        // Unregister local broadcast receivers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared, because saveIfChanged saves currentCache.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Starts a loader for a file unless the name is null, empty or already loading, and records it
     * in loadingFilename. If this name was waiting as pendingFilename, that wait is cleared so the
     * name is not loaded twice.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent newIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        newIntent.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(newIntent);

        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Handles saver results. Only results whose file name matches savingFilename are acted on.
     * Each of the three outcomes clears savingFilename and then starts any load that was waiting
     * for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.gardario.Music70s.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSavedTime is stamped with the time the save began, not when the result
                    // arrives. Any change stamped after the save began still counts as unsaved.
                    lastSavedTime = saveStartTime;

                    // Re-broadcast under this service's action so listeners only need to follow
                    // AudioCache broadcasts.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Cleared before starting the pending load so that a new save for this file is
                    // accepted again.
                    savingFilename = "";

                    // Load pending filename if one was set while saving
                    // the last one.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.gardario.Music70s.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Cancellation is reported with the file name; lastSavedTime is not advanced,
                    // so the changes still count as unsaved.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.gardario.Music70s.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Reported without a file name; lastSavedTime is not advanced, so the next
                    // saveIfChanged tries again.
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, set by queueMerge, the loaded
     * file is folded into the current cache and removed. Without it, a finished load becomes the
     * current map only if its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.gardario.Music70s.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode never sets or clears loadingFilename, because queueMerge starts
                    // these loaders without recording them, so they do not block normal loads.
                    if (intent.getBooleanExtra("com.gardario.Music70s.radio.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // Example: current file "a", merged file "b". The map loaded for "b"
                        // receives the current entries, becomes current and is stored under "a".
                        // The file "b" is then deleted, flagged not found, and dropped from
                        // cacheMaps.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {

                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;

                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }

                                    currentCache = cache;
                                    // Stored under the current name, not the merged name, because
                                    // the merged map now stands for the current file.
                                    putCache(currentFilename, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its result
                                // is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Ignore.
                                        }
                                    }
                                    ).execute(path);
                                }

                                // Flagging the file makes queueMerge skip it from now on, even if
                                // the delete above fails.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // The merged entries are new to the current file, so they are stamped
                            // as a change for the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Merge is true so entries recorded in the placeholder map while the load
                        // ran are folded into the loaded map and kept.
                        setCurrentCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Stamped as a change so the merged result is written out by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.gardario.Music70s.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Only the load in progress is reported; a cancel for any other name is
                    // ignored.
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if (
                    "com.gardario.Music70s.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
                // In merge mode a missing file is flagged so queueMerge never asks for it again;
                // in normal mode the current load is reported as failed.
                if (intent.getBooleanExtra("com.gardario.Music70s.radio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.gardario.Music70s.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gardario.Music70s.radio.extra.FILENAME");
                // Merge-mode errors set no not-found flag, so a later queueMerge may try the file
                // again.
                if (intent.getBooleanExtra("com.gardario.Music70s.radio.extra.MERGE_AND_DELETE", false)) {
                    // Ignore.
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A download counts as belonging to the current cache when its
     * AUDIO_CACHE_FILENAME equals currentFilename. Otherwise it is acted on only if the current
     * map has the URI registered. Downloads for other cache files are passed to AudioCacheUpdater
     * when they finish.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String fileFilename = intent.getStringExtra("com.gardario.Music70s.radio.extra.AUDIO_CACHE_FILENAME");
            final boolean fileIsRegistered = fileFilename != null &&
                    fileFilename.equals(currentFilename);

            if ("com.gardario.Music70s.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.gardario.Music70s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (fileIsRegistered || currentCache.isRegistered(from))) {
                    String to = intent.getStringExtra("com.gardario.Music70s.radio.extra.TO_PATH");
                    currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI pending so that its finishing broadcast decrements
                    // activeCount.
                    addPending(from);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", from);
                    broadcast.putExtra("com.gardario.Music70s.radio.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.gardario.Music70s.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.gardario.Music70s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (fileIsRegistered || currentCache.isRegistered(from)) {
                        String to = intent.getStringExtra("com.gardario.Music70s.radio.extra.TO_PATH");
                        boolean decrementActiveCount = false;
                        // Flagged before the status changes, so a listener reacting to DOWNLOADED
                        // already sees the flag set.
                        currentCache.setFlagged(from, true);
                        currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT");
                            // The autoplay target may have been cancelled meanwhile; that is
                            // ignored so the result is still recorded.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }
                        // If audio-cache matches the active file, then this file is part of the
                        // active cache.
                        if (fileIsRegistered) {
                            decrementActiveCount = true;
                        } else if (isPending(from)) {
                            // Pending items also count as active downloads.
                            decrementActiveCount = true;
                        }
                        // Removal comes after the isPending check above, because the decision to
                        // decrement depends on the URI still being in the set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Example: two downloads running gives activeCount 2; the first DOWNLOADED
                        // leaves 1, and the second leaves 0, which saves the cache and removes the
                        // foreground notification.
                        if (decrementActiveCount) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                // Save the cache once all downloads are done.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also tracks the URI. The original extras are
                    // forwarded, plus KEY and PATH, so AudioCacheUpdater can update the other
                    // file's cache; its results come back through AudioCacheUpdaterReceiver.
                    if (!fileIsRegistered) {
                        String to = intent.getStringExtra("com.gardario.Music70s.radio.extra.TO_PATH");
                        if (fileFilename != null && fileFilename.length() > 0 &&
                                from != null && from.length() > 0 &&
                                to != null && to.length() > 0) {
                            Intent commandIntent = new Intent(
                                    "com.gardario.Music70s.radio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                commandIntent.putExtras(intent.getExtras());
                            }

                            commandIntent.putExtra("com.gardario.Music70s.radio.extra.AUDIO_CACHE_FILENAME",
                                    fileFilename);
                            commandIntent.putExtra("com.gardario.Music70s.radio.extra.KEY", from);
                            commandIntent.putExtra("com.gardario.Music70s.radio.extra.PATH", to);

                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    commandIntent);
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.gardario.Music70s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (fileIsRegistered || currentCache.isRegistered(from))) {
                    long progress = intent.getLongExtra("com.gardario.Music70s.radio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.gardario.Music70s.radio.extra.TOTAL_BYTES", 0);

                    String to = intent.getStringExtra("com.gardario.Music70s.radio.extra.TO_PATH");
                    if (to == null) {
                        to = "";
                    } else {
                        int lastIndex = to.lastIndexOf('/');
                        if (lastIndex < 0) {
                            lastIndex = to.lastIndexOf('\\');
                        }

                        if (lastIndex >= 0) {
                            to = to.substring(lastIndex + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(to)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gardario.Music70s.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled downloads count down like finished ones. Here pendingDownloads is only
                // cleaned inside the decrement branch, since a URI that is not pending has nothing
                // to remove.
                String from = intent.getStringExtra("com.gardario.Music70s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (fileIsRegistered || currentCache.isRegistered(from))) {
                    currentCache.setStatus(from, CacheItem.CacheState.CANCELLED);
                    boolean decrementActiveCount = false;
                    if (fileIsRegistered) {
                        decrementActiveCount = true;
                    } else if (isPending(from)) {
                        decrementActiveCount = true;
                    }
                    if (decrementActiveCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // Save the cache once all downloads are done.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.gardario.Music70s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (fileIsRegistered || currentCache.isRegistered(from))) {
                    currentCache.setStatus(from, CacheItem.CacheState.ERROR);
                    // A downloader message is passed on with the URI; without one, a generic ERROR
                    // with an empty FILE is sent.
                    String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.gardario.Music70s.radio.extra.FILE", from);
                        broadcast.putExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE", error);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    boolean decrementActiveCount = false;
                    if (fileIsRegistered) {
                        decrementActiveCount = true;
                    } else if (isPending(from)) {
                        decrementActiveCount = true;
                    }
                    if (decrementActiveCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // Save the cache once all downloads are done.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads for cache files other than the
     * current one. Saved, cancelled and failed keys that are pending count down activeCount in the
     * same way as direct downloader results.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.gardario.Music70s.radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.gardario.Music70s.radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.gardario.Music70s.radio.extra.PATH");

                    // Autoplay is triggered here as well, so a download handed to the updater can
                    // still start playback.
                    if (intent.getBooleanExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending key also counts
                    // down activeCount.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, to);

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // Save the cache once all downloads are done.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, to);
                    }
                }
            } else if ("com.gardario.Music70s.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.gardario.Music70s.radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // Save the cache once all downloads are done.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gardario.Music70s.radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.gardario.Music70s.radio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            // Save the cache once all downloads are done.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate; package-private so code in this package can send through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Tells listeners that a URI's file is now stored at the given path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();

        intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", from);
        intent.putExtra("com.gardario.Music70s.radio.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load is applied and after a merge completes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the cache map's delete listener and by deleteCached when a file is removed.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();

        intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", from);
        intent.putExtra("com.gardario.Music70s.radio.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, which share the FILENAME extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with an empty FILE, so listeners cannot tie it to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardario.Music70s.radio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but carries the item key and a message.
     */
    final void broadcastErrorMessage(String from, String error) {
        Intent intent = new Intent();
        intent.setAction("com.gardario.Music70s.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.gardario.Music70s.radio.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns "" after onDestroy, when no current map exists.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * The name must be non-null. An empty name, or the name already current, does nothing. With a
     * current name, its map is registered and saved before switching. With no current name,
     * entries recorded before any file was chosen are merged into the new file's map. For example,
     * "" then "a" merges, and "a" then "b" saves "a" and switches without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            boolean willSave = false;
            boolean merge = false;

            if (currentCache != null) {
                // This file is already active. Do nothing.
                if (filename.equals(currentFilename)) {
                    return;
                }

                // Save the current file before switching; with no current file, merge instead.
                if (currentFilename != null && currentFilename.length() > 0) {
                    willSave = true;
                } else {
                    merge = true;
                }
            }

            if (willSave) {
                // Keeps the old map registered so that switching back finds it through getCache
                // instead of starting a new load.
                putCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }

            setCurrentCache(filename, merge);
        }
    }

    /**
     * Like the setters below, this does nothing after onDestroy has cleared currentCache.
     */
    public final void setStatus(String from, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(from, status);
        }
    }

    public final void setProgress(String from, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(from, progress);
        }
    }

    public final void setProgressStatus(String from, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(from, progress, status);
        }
    }

    public final void setFlagged(String from, boolean flagged) {
        if (currentCache != null) {
            currentCache.setFlagged(from, flagged);
        }
    }

    /**
     * Asks for another cache file to be folded into the current one. Files flagged not found and
     * the current file are skipped. The loader runs in MERGE_AND_DELETE mode and loadingFilename
     * is not recorded, so repeated calls start repeated loaders. AudioCacheLoaderReceiver
     * completes the merge.
     */
    public final void queueMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sp != null) {

                    notFound = sp.getBoolean(NOT_FOUND_FILE_PREFERENCE_PREFIX + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent newIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                newIntent.putExtra("com.gardario.Music70s.radio.extra.FILENAME", filename);
                newIntent.putExtra("com.gardario.Music70s.radio.extra.MERGE_AND_DELETE", true);
                startService(newIntent);
            }
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean isRegistered(String from) {
        return currentCache != null ? currentCache.isRegistered(from) : false;
    }

    public final boolean isCached(String from) {
        return currentCache != null ? currentCache.isCached(from) : false;
    }

    public final String getFilePath(String from) {
        return currentCache != null ? currentCache.getFilePath(from) : "";
    }

    public final String getPartialPath(String from) {
        return currentCache != null ? currentCache.getPartialPath(from) : "";
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * started. Returns false with no current map, an empty URI, or no network. A started download
     * raises activeCount and marks the URI pending.
     */
    public final boolean download(
            String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Already pending?
        if (isPending(uri)) {
            return true;
        }

        if (currentCache != null && uri != null && uri.length() > 0) {
            // If not overwriting and already downloaded, then update status if necessary.
            if (overwrite == false && currentCache.isCached(uri)) {
                String out = currentCache.getFilePath(uri);

                // Confirm the file itself exists. If not, then re-download.
                File f = new File(out);
                if (f.exists()) {
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, out);
                    return true;
                }
            }

            // Only download when online.
            if (NetworkState.isOnline()) {
                // QUEUED lets cancelDownload act before the downloader reports DOWNLOADING.
                currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);

                File f = new File(currentCache.getDirectory());
                // The result is not checked; mkdirs also returns false when the directory already
                // exists.
                f.mkdirs();

                // Assign a new partial path for this download.
                String partialOut = currentCache.newPartialPath(uri);
                currentCache.setPartialPath(uri, partialOut);

                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", uri);
                // The final file path is read after the new partial path is set, from the same
                // map.
                downloader.putExtra("com.gardario.Music70s.radio.extra.TO_PATH", currentCache.getFilePath(uri));
                downloader.putExtra("com.gardario.Music70s.radio.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", autoplay);
                // The downloader echoes this back, which is how FileDownloaderReceiver tells
                // whether a result belongs to the current file.
                downloader.putExtra("com.gardario.Music70s.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.gardario.Music70s.radio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Overwrite an existing file only when the caller asked for it.
                downloader.putExtra("com.gardario.Music70s.radio.extra.OVERWRITE", overwrite);

                // Responses of type text/html are listed as unacceptable for an audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.gardario.Music70s.radio.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // The foreground state is raised before the downloader starts, so the service is
                // already in the foreground when the first progress arrives.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(downloader);

                // Marked pending so that its result decrements activeCount and a repeat request
                // returns early.
                addPending(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Downloads without overwriting or autoplay.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The status and activeCount change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState itemState = currentCache.getStatus(uri);
            if (itemState == CacheItem.CacheState.QUEUED ||
                    itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.gardario.Music70s.radio.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.gardario.Music70s.radio.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.gardario.Music70s.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    /**
     * A null URI or an empty, null set counts as not pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null &&
                pendingDownloads.contains(uri);
    }

    /**
     * A set makes adding the same URI twice harmless.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns true once a cached entry is found while online, even though the file delete runs
     * asynchronously and may fail later. Offline, uncached or empty input returns false. On
     * success, or when the file is already missing, the entry is unflagged and set back to READY.
     */
    public final boolean deleteCached(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            // Only delete when online.
            if (NetworkState.isOnline()) {
                if (currentCache.isCached(uri)) {
                    final String path = currentCache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        // Delete file if it exists.
                        File f = new File(path);
                        if (f.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Success resets the entry and broadcasts DELETED; failure
                                    // leaves the entry unchanged and sends an error naming the
                                    // path.
                                    if (success) {
                                        currentCache.setFlagged(uri, false);
                                        currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                            ).execute(path);
                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            currentCache.setFlagged(uri, false);
                            currentCache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }
}
