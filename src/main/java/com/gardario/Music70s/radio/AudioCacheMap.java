/*
 * Maps each URI to its CacheItem in a LinkedHashMap kept in access order, so reads count as use as
 * well as writes. On overflow the least recently used entry is dropped and its file deleted.
 * Changes go through register, which creates an entry with a derived file name on first use.
 * Partial download paths live in a separate map that eviction never touches. read and write share
 * one binary format.
 */
package com.gardario.Music70s.radio;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URI. Used from the main thread and from the
 * screens' background sync tasks, so every access holds the map's lock. Past its capacity the
 * least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, each put is evicted at once, so this map never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String from, String to, boolean success);
    }

    /**
     * Folder of the cached files, set by AudioCacheService when it is created.
     */
    static String directory = "";

    StatusListener statusListener;

    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    private final Map<String, String> partialPaths = new HashMap<String, String>();

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access. For example, with capacity 2: put A,
        // put B, get A, then put C evicts B, not A.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().fileName);
                // A missing file is not reported, but the entry is dropped either way.
                if (file.exists()) {
                    boolean success = file.delete();
                    // The listener field is read here at eviction time, so a listener set after
                    // construction is still called.
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
                return true;
            }
        };
    }

    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map is copied under its own lock and merged under this one, so two locks
            // are never held at once. The same CacheItem objects end up in both maps, and merged
            // entries become the most recent here and can evict older ones.
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and is not registered.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isRegistered(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).flagged;
    }

    /**
     * The entry of a new key gets a file name made from its URI, unique per URI.
     */
    private CacheItem register(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null));
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            register(key).state = state;
        }
        // The listener is read once and called after the lock is released.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        register(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    public synchronized void setFlagged(String key, boolean flagged) {
        register(key).flagged = flagged;
    }

    /**
     * A registered key gives its entry's file; anything else is taken as a file name in the
     * cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A registered key maps to its generated name. An unregistered "song.mp3" gives
        // directory/song.mp3.
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    public synchronized String getPartialPath(String key) {
        String path = partialPaths.get(key);
        // Returns "" when no path was set.
        return path != null ? path : "";
    }

    /**
     * The file a download writes before it is complete (see HttpDownloads.download).
     */
    public String newPartialPath(String key) {
        // This does not register the key, so for an unregistered key the path is the key itself
        // plus ".part".
        return getFilePath(key) + ".part";
    }

    public synchronized void setPartialPath(String key, String path) {
        partialPaths.put(key, path);
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        try {
            // The format is an entry count, then for each entry the key, state name, flagged, file
            // name and progress, the same order write uses.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem("");
                String key = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.flagged = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // These puts also pass through eviction, so a file with more entries than the
                // capacity loses its oldest entries and their files.
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeInt(items.size());
            // Iterating does not count as access, so entries are written least recently used
            // first, and reading them back restores that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().flagged);
                out.writeUTF(entry.getValue().fileName);
                out.writeInt(entry.getValue().progress);
            }
        } finally {
            out.close();
        }
    }
}
