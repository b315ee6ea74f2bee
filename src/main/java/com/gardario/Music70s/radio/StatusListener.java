/*
 * Callback that receives a from string and the CacheItem.CacheState reported for it.
 */
package com.gardario.Music70s.radio;

public interface StatusListener {
    void onStatusChanged(String from, CacheItem.CacheState status);
}
