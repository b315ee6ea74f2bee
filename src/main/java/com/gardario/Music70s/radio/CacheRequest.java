package com.gardario.Music70s.radio;

/**
 * Marks the audio cache service as the holder of cache requests.
 */
public interface CacheRequest {
}
