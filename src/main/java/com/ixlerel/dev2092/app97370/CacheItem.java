package com.ixlerel.dev2092.app97370;

/**
 * The record of one url in an AudioCacheMap: whether its file is cached, the file's absolute
 * path, its download or play state and its size in bytes.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    String tempPath = "";
    public CacheState state = CacheState.NONE;
    public int size;

    /** A blank record, for a url that has none. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.tempPath = tempPath;
        item.state = state;
        item.size = size;
        return item;
    }
}
