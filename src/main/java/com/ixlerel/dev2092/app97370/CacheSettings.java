package com.ixlerel.dev2092.app97370;

/**
 * Switches of the audio cache. They are read on worker threads without a Context, so they are
 * static and volatile; all are on by default.
 */
public final class CacheSettings {
    private static volatile boolean downloadAllowed = true;
    private static volatile boolean cacheEnabled = true;
    private static volatile boolean retryEnabled = true;

    private CacheSettings() {
    }

    /** Whether tracks may be downloaded into, or deleted from, the cache. */
    public static boolean canDownload() {
        return downloadAllowed;
    }

    /** Whether cached files count as cached at all. */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Whether downloads left QUEUED are started again. */
    public static boolean isRetryEnabled() {
        return retryEnabled;
    }
}
