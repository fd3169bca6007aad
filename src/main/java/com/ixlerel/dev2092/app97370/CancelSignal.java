package com.ixlerel.dev2092.app97370;

/**
 * A DownloadTask that only carries the request to stop: set on one thread, polled on another.
 */
public class CancelSignal implements DownloadTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
