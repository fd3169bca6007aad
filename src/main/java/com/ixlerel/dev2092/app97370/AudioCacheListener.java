package com.ixlerel.dev2092.app97370;

/**
 * What a screen or the player asks of the audio cache.
 */
public interface AudioCacheListener {
    void setItemSize(String uri, int sizeInBytes);

    void setItemSizeAndState(String uri, int sizeInBytes, CacheItem.CacheState state);

    void setItemState(String uri, CacheItem.CacheState state);

    void setItemFlag(String uri, boolean flag);

    boolean downloadFile(String url);

    void loadAndMerge(String filename);

    void cancelDownload(String url);
}
