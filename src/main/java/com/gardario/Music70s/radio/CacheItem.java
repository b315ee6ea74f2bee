package com.gardario.Music70s.radio;

/**
 * One entry of an AudioCacheMap: the download/playback state of a URI and its cached file.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public CacheState state = CacheState.NONE;

    /**
     * True while a downloaded file is present.
     */
    public boolean flagged;

    /**
     * Name of the cached file inside the cache directory.
     */
    public String fileName;

    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
