package com.ixlerel.dev2092.app97370;

/**
 * A long job on a worker thread that another thread may ask to stop.
 */
public interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
