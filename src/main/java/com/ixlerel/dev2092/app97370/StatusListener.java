package com.ixlerel.dev2092.app97370;

/**
 * Told each time the state of a cached url changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
